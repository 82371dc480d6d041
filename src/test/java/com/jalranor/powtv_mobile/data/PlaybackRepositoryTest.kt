/*
 * Checks that `PlaybackRepository` keeps viewing progress per profile. It uses two DataStore files
 * in a temporary folder, on a scope owned by a `Job` that is cancelled after the test. Switching
 * the active playlist profile, and then setting a user profile directly in the session store,
 * changes what `recents` returns.
 */
package com.jalranor.powtv_mobile.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.playback.PlaybackRepository
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackRepositoryTest {
    @get:Rule
    val dossier = TemporaryFolder()
    private val job = Job()

    @After
    fun fin() = job.cancel()

    @Test
    fun progressIsKeptPerProfile() = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO + job)
        val sessionStore = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "session.preferences_pb") }
        val playbackStore = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "playback.preferences_pb") }
        val session = SessionRepository(sessionStore)
        val lecture = PlaybackRepository(playbackStore, sessionStore, session)
        session.addProfile(Profile("a", "A", 1, LoginType.M3U), setActive = true)
        session.addProfile(Profile("b", "B", 2, LoginType.M3U))

        // 950 of 1000 is later reported as `watched`; the series id containing `;` must come back
        // unchanged.
        lecture.upsertProgress(1, 950, 1000, 10, seriesId = "s;1", episodeId = 4)
        session.setActiveProfile("b")
        // Profile `b` must not see the entry recorded under `a`.
        assertTrue(lecture.recents.first().isEmpty())
        lecture.upsertProgress(2, 100, 1000, 20)

        session.setActiveProfile("a")
        val recents = lecture.recents.first()
        assertEquals(listOf(1), recents.map { it.localId })
        assertEquals("s;1", recents[0].seriesId)
        assertTrue(recents[0].watched)

        // Le profil « qui regarde » prime sur le profil de playlist.
        sessionStore.edit { it[stringPreferencesKey("active_user_profile_id")] = "u1" }
        assertTrue(lecture.recents.first().isEmpty())
        assertEquals(listOf(2), lecture.entrees("b").map { it.localId })
    }
}
