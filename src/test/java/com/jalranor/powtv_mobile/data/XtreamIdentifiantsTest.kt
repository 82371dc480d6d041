/*
 * Checks the URL helpers that pull Xtream panel credentials from links. A get.php link splits into
 * the panel root and the decoded username and password, while other paths or incomplete
 * credentials give null. A Profile with no Xtream credentials of its own falls back to its M3U
 * link, and the base-URL and XMLTV builders normalise their input.
 */
package com.jalranor.powtv_mobile.data

import com.jalranor.powtv_mobile.data.model.IdentifiantsXtream
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.identifiantsXtreamDepuisGetPhp
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.util.buildXtreamXmltvUrl
import com.jalranor.powtv_mobile.util.normalizeXtreamBaseUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class XtreamIdentifiantsTest {
    @Test
    fun getPhpUrlGivesPanelRootAndCredentials() {
        // %40 and %26 decode to @ and &, the port stays on the root, and the extra type parameter
        // is ignored.
        assertEquals(
            IdentifiantsXtream("http://panel.local:8080", "jean", "p@ss&1"),
            identifiantsXtreamDepuisGetPhp("http://panel.local:8080/get.php?username=jean&password=p%40ss%261&type=m3u_plus"),
        )
    }

    @Test
    fun otherUrlsOrMissingCredentialsGiveNull() {
        assertNull(identifiantsXtreamDepuisGetPhp("http://panel.local/liste.m3u?username=a&password=b"))
        // An empty password counts as missing.
        assertNull(identifiantsXtreamDepuisGetPhp("http://panel.local/get.php?username=a&password="))
        assertNull(identifiantsXtreamDepuisGetPhp("http://panel.local/get.php"))
    }

    @Test
    fun profileFallsBackToItsM3uUrlWhenCredentialsAreIncomplete() {
        // The profile is built without Xtream credentials of its own; only the M3U link carries
        // any.
        val profil = Profile(
            id = "p1", name = "Salon", color = 0, loginType = LoginType.M3U,
            m3uUrl = "http://panel.local/get.php?username=a&password=b", xtreamBaseUrl = "http://autre",
        )
        assertEquals(IdentifiantsXtream("http://panel.local", "a", "b"), profil.identifiantsXtream())
    }

    @Test
    fun baseUrlAndXmltvUrl() {
        assertEquals("http://panel.local:8080", normalizeXtreamBaseUrl("panel.local:8080/get.php?username=a"))
        // A scheme other than http gives null.
        assertNull(normalizeXtreamBaseUrl("ftp://panel.local"))
        // The trailing slash on the base is not doubled, and the space in the username is
        // form-encoded as +.
        assertEquals(
            "http://panel.local/xmltv.php?username=a+b&password=c",
            buildXtreamXmltvUrl("http://panel.local/", "a b", "c"),
        )
        // With no password, no XMLTV URL is built.
        assertNull(buildXtreamXmltvUrl("http://panel.local", "a", null))
    }
}
