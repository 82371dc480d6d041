/*
 * Checks that settings written through one SettingsRepository are read back by a new one opened on
 * the same files. Stores opens the "settings" and "session" DataStores on disk under one job; the
 * test writes through a first Stores, closes it with fermer, then reads through a second. Because
 * SettingsRepository also receives the session store, it can return the profile chosen through
 * SessionRepository and a raw profile id written directly into that store.
 */
package com.jalranor.powtv_mobile.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.jalranor.powtv_mobile.data.model.M3uSource
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    @get:Rule
    val dossier = TemporaryFolder()

    /** Stores "settings" et "session" sur disque, comme l'application les ouvre. */
    private inner class Stores {
        // Own job for each Stores, so one instance can be closed before the next opens the same
        // files.
        private val job = Job()
        private val scope = CoroutineScope(Dispatchers.IO + job)
        val session = PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "session.preferences_pb") }
        val settings = SettingsRepository(
            PreferenceDataStoreFactory.create(scope = scope) { File(dossier.root, "settings.preferences_pb") },
            session,
        )
        // cancelAndJoin waits until the scope's coroutines have ended; DataStore refuses two
        // active instances on the same file in one process, so this must finish before the second
        // Stores is built.
        suspend fun fermer() = job.cancelAndJoin()
    }

    @Test
    fun settingsAndChosenProfileSurviveANewInstance() = runBlocking {
        val profil = Profile(
            id = "p1", name = "Salon", color = 1, loginType = LoginType.XTREAM,
            xtreamBaseUrl = "http://panel.local", extraM3uSources = listOf(M3uSource("http://liste.local/a.m3u", "A")),
        )
        val avant = Stores()
        // Defaults on a fresh install: language not chosen, and the welcome guide counted as seen.
        assertFalse(avant.settings.isLanguageChosen())
        assertTrue(avant.settings.isGuideSeen())
        avant.settings.setLanguageChosen(true)
        avant.settings.setGuideAccueilAMontrer(true)
        avant.settings.setHiddenCategories(StreamType.LIVE, "p1", setOf("Adultes"))
        // ETag stored per profile id.
        avant.settings.setLastImportEtag("p1", "etag-1")
        // The profile is written through SessionRepository onto the session store that the
        // settings also read.
        SessionRepository(avant.session).addProfile(profil, setActive = true)
        // Writes the raw "active_user_profile_id" key, which chosenProfileId must read back as
        // "u1".
        avant.session.edit { it[stringPreferencesKey("active_user_profile_id")] = "u1" }
        avant.fermer()

        // New instance reading the files the first one wrote.
        val apres = Stores().settings
        assertTrue(apres.isLanguageChosen())
        // Langue choisie : le guide d'accueil reste à montrer jusqu'à ce qu'il soit terminé.
        assertFalse(apres.isGuideSeen())
        // Hidden categories are kept per stream type and profile; a type with none set gives an
        // empty set.
        assertEquals(setOf("Adultes"), apres.hiddenCategories(StreamType.LIVE, "p1").first())
        assertEquals(emptySet<String>(), apres.hiddenCategories(StreamType.MOVIE, "p1").first())
        assertEquals("etag-1", apres.getLastImportEtag("p1"))
        // The whole profile returns intact, its extra M3U sources included.
        assertEquals(profil, apres.getChosenProfile())
        assertEquals("u1", apres.chosenProfileId())

        // Passing null removes the stored ETag.
        apres.setLastImportEtag("p1", null)
        assertNull(apres.getLastImportEtag("p1"))
    }
}
