/*
 * Pins how playlist failures are classed. Technical exceptions map to a cause by looking through
 * their cause chain, and being offline turns network causes into no internet while keeping causes
 * the server gave. Xtream account fields and HTTP codes each map to a cause, and a message is
 * classed into an error type.
 */
package com.jalranor.powtv_mobile.util

import com.google.gson.JsonSyntaxException
import com.jalranor.powtv_mobile.core.R
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EchecPlaylistTest {
    @Test
    fun technicalErrorsAreClassedThroughTheCauseChain() {
        assertEquals(CauseEchecPlaylist.SERVEUR_INTROUVABLE, classerEchecPlaylist(RuntimeException(UnknownHostException("x"))))
        assertEquals(CauseEchecPlaylist.SERVEUR_MUET, classerEchecPlaylist(SocketTimeoutException()))
        assertEquals(CauseEchecPlaylist.PAS_UNE_PLAYLIST, classerEchecPlaylist(JsonSyntaxException("bad")))
        assertEquals(CauseEchecPlaylist.ADRESSE_INVALIDE, classerEchecPlaylist(IllegalArgumentException("unexpected url: x")))
        assertEquals(CauseEchecPlaylist.SERVEUR_MUET, classerEchecPlaylist(IOException("reset")))
    }

    @Test
    fun offlineTurnsNetworkCausesIntoNoInternetButKeepsServerAnswers() {
        assertEquals(CauseEchecPlaylist.PAS_INTERNET, classerEchecPlaylist(UnknownHostException(), internetDisponible = false))
        val refuse = EchecPlaylistException(CauseEchecPlaylist.IDENTIFIANTS_REFUSES)
        assertEquals(CauseEchecPlaylist.IDENTIFIANTS_REFUSES, classerEchecPlaylist(refuse, internetDisponible = false))
        assertEquals(R.string.echec_playlist_identifiants, texteEchecPlaylist(refuse))
    }

    @Test
    fun xtreamAccountAndHttpCodes() {
        // The status is trimmed and a value of 0 wins over an expired status; the expired check
        // ignores case.
        assertEquals(CauseEchecPlaylist.IDENTIFIANTS_REFUSES, causeDepuisCompteXtream(" 0 ", "Expired"))
        assertEquals(CauseEchecPlaylist.ABONNEMENT_EXPIRE, causeDepuisCompteXtream("1", "EXPIRED"))
        assertNull(causeDepuisCompteXtream("1", "Active"))
        assertEquals(CauseEchecPlaylist.IDENTIFIANTS_REFUSES, causeDepuisCodeHttp(403))
        assertEquals(CauseEchecPlaylist.SERVEUR_MUET, causeDepuisCodeHttp(502))
        // Two active connections out of a maximum of two give the pair back, while a maximum of 0
        // gives null even with three active.
        assertEquals(2 to 2, connexionsSaturees("2", "2"))
        assertNull(connexionsSaturees("3", "0"))
    }

    @Test
    fun messagesAreClassedNetworkFirst() {
        // Network wording wins when a message also mentions credentials; a JSON body is generic
        // and free text is shown as it is.
        assertEquals(TypeErreur.RESEAU, classerMessageErreur("Unable to resolve host: invalid credentials"))
        assertEquals(TypeErreur.IDENTIFIANTS, classerMessageErreur("Invalid login credentials"))
        assertEquals(TypeErreur.GENERIQUE, classerMessageErreur("{\"error\":1}"))
        assertEquals(TypeErreur.TEL_QUEL, classerMessageErreur("Compte plein"))
    }
}
