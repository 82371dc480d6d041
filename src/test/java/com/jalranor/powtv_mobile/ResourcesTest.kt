/*
 * Checks string resources under Robolectric: the core and TV R classes must give the same id and
 * text for a shared string, and values-en must have every default key with the same format
 * placeholders.
 */
package com.jalranor.powtv_mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.w3c.dom.Element
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pinnedCoreIdsAndTvRResolveToTheSameStrings() {
        // Pins the core id to a fixed value, so a resource change that shifts it fails here.
        assertEquals(0x7f10001b, com.jalranor.powtv_mobile.core.R.string.about)
        assertEquals(com.jalranor.powtv_mobile.core.R.string.about, com.jalranor.powtv_mobile.tv.R.string.about)
        assertEquals("À propos", context.getString(com.jalranor.powtv_mobile.core.R.string.about))
    }

    /** values-en : chaque texte de values/ (le français par défaut) y a son entrée, avec les mêmes arguments. */
    @Test
    fun everyDefaultStringHasAnEnglishEntryWithTheSameFormatArguments() {
        // Reads strings.xml from a path relative to the test's working directory, mapping each
        // name to its raw text.
        fun textes(dossier: String) = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("../src/main/res/$dossier/strings.xml")).getElementsByTagName("string")
            .let { l -> (0 until l.length).map { l.item(it) as Element }.associate { it.getAttribute("name") to it.textContent } }
        // Matches Java format specifiers such as %1$s, %d or %%.
        val format = Regex("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]")
        // Sorting ignores the order of arguments in the text. A missing English entry gives null,
        // which never equals a list, so that key is reported.
        fun arguments(texte: String?) = texte?.let { format.findAll(it).map { m -> m.value }.sorted().toList() }
        val anglais = textes("values-en")
        assertEquals(emptySet<String>(), textes("values").filter { (nom, texte) -> arguments(anglais[nom]) != arguments(texte) }.keys)
    }
}
