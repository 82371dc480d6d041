package com.jalranor.powtv_mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pinnedCoreIdsAndTvRResolveToTheSameStrings() {
        assertEquals(0x7f10001b, com.jalranor.powtv_mobile.core.R.string.about)
        assertEquals(com.jalranor.powtv_mobile.core.R.string.about, com.jalranor.powtv_mobile.tv.R.string.about)
        assertEquals("À propos", context.getString(com.jalranor.powtv_mobile.core.R.string.about))
    }
}
