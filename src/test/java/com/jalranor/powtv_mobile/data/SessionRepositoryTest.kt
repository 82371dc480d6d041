/*
 * Checks that SessionRepository keeps the active profile and its saved session consistent while
 * profiles are added, replaced and deleted. It uses a real Preferences DataStore file in a
 * temporary folder, on a scope whose job fin cancels after the test. The single test walks one
 * sequence: two profiles added with only the first made active, both updated under the same ids,
 * then the active one deleted.
 */
package com.jalranor.powtv_mobile.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SavedSession
import com.jalranor.powtv_mobile.data.session.SessionRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRepositoryTest {
    @get:Rule
    val dossier = TemporaryFolder()
    /**
     * Parent of the DataStore scope; cancelled in fin so the store's coroutines end with the test.
     */
    private val job = Job()

    @After
    fun fin() = job.cancel()

    @Test
    fun activeProfileFollowsAddUpdateAndDelete() = runBlocking {
        val store = PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
            File(dossier.root, "session.preferences_pb")
        }
        val session = SessionRepository(store)
        // Xtream profile with color 7; its login fields, name and color are what the saved session
        // must echo.
        val xtream = Profile("a", "Salon", 7, LoginType.XTREAM, xtreamBaseUrl = "http://panel.local",
            xtreamUsername = "jean", xtreamPassword = "pw")
        val m3u = Profile("b", "Cuisine", 3, LoginType.M3U, m3uUrl = "http://liste.local/l.m3u")

        session.addProfile(xtream, setActive = true)
        // Added without setActive, so "a" stays the active profile.
        session.addProfile(m3u, remoteProvisioned = false)
        assertEquals("a", session.getActiveProfileId().first())
        // The saved session is built from the active profile: its id, login type, Xtream URL,
        // user, password, name and color 7.
        assertEquals(
            SavedSession("a", LoginType.XTREAM, null, "http://panel.local", "jean", "pw", "Salon", 7),
            session.getSavedSession(),
        )

        // Un profil déjà connu est remplacé, pas dupliqué.
        session.updateProfile(xtream.copy(name = "Salon 2"))
        // addProfile with an id that already exists replaces that profile in place, like
        // updateProfile.
        session.addProfile(m3u.copy(name = "Cuisine 2"))
        // Still two profiles, in their original order, with the new names.
        assertEquals(listOf("Salon 2", "Cuisine 2"), session.profiles.first().map { it.name })
        assertEquals("Salon 2", session.activeProfile.first()?.name)

        // Deletes the active profile, which must leave no profile active.
        session.deleteProfile("a")
        assertNull(session.activeProfile.first())
        assertNull(session.getSavedSession())
        // With nothing active the session flow emits an all-null SavedSession rather than nothing.
        assertEquals(SavedSession(null, null, null, null, null, null), session.getSession().first())
        // The other profile survives the deletion.
        assertEquals(listOf("b"), session.getProfiles().first().map { it.id })
    }
}
