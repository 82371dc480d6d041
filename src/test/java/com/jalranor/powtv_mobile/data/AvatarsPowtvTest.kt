/*
 * Checks that AvatarsPowtv builds URLs only from well-formed keys and that its catalogue reader
 * drops bad entries.
 */
package com.jalranor.powtv_mobile.data

import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvatarsPowtvTest {
    @Test
    fun onlyWellFormedKeysGiveAnUrl() {
        assertTrue(AvatarsPowtv.url("powtv:heros/magma")!!.endsWith("/heros/magma.webp"))
        // A key needs exactly one category and one name, both lowercase, and the powtv: prefix;
        // anything else gives null.
        assertNull(AvatarsPowtv.url("powtv:heros"))
        assertNull(AvatarsPowtv.url("powtv:a/b/c"))
        assertNull(AvatarsPowtv.url("powtv:Heros/magma"))
        assertNull(AvatarsPowtv.url("https://x/y.png"))
    }

    @Test
    fun catalogueKeepsValidCategoriesOnly() {
        // "Bad Id" is dropped, and a category whose avatars are all invalid disappears. A
        // non-array categories field makes lire return null.
        val lu = AvatarsPowtv.lire("""{"categories":[{"id":"sport","avatars":["foot","Bad Id"]},{"id":"vide","avatars":["!"]}]}""")
        assertEquals(listOf(AvatarsPowtv.Categorie("sport", listOf("foot"))), lu)
        assertNull(AvatarsPowtv.lire("""{"categories":"x"}"""))
    }
}
