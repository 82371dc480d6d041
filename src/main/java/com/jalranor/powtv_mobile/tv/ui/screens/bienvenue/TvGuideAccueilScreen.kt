/*
 * Shows a TV welcome guide as a series of pages taken from PAGES_TV, driven by one saveable page
 * index. That index selects the background tint, the sliding page content, the progress dots and
 * the labels and actions of the buttons. The primary button moves to the next page, or finishes
 * the guide on the last page. Skip, Back on page 0 and the final primary press all go through the
 * same finish lambda, which hands onTermine to the view model. Each change of index reruns an
 * effect that moves focus back to the primary button.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.ui.viewmodel.GuideAccueilViewModel

import kotlinx.coroutines.yield

/**
 * Guide d'accueil, version TV : une suite de pages animées, navigables au pavé directionnel.
 *
 * Back revient à la page précédente ; en page 0, il termine le guide.
 */
@Composable
fun TvGuideAccueilScreen(
    onTermine: () -> Unit,
    model: GuideAccueilViewModel = hiltViewModel(),
) {
    // Local alias for the fixed list of five pages, so every index check and bound below reads
    // from the same list.
    val pages = PAGES_TV
    // rememberSaveable keeps the current index when the activity is recreated, so the user returns
    // to the same page instead of page 0.
    val page = rememberSaveable { mutableIntStateOf(0) }
    // True only when the index equals lastIndex, which is 4 with five pages; it hides the skip
    // button and turns the primary button into the finish action.
    val derniere = page.intValue == pages.lastIndex

    // The modulo cycles through the palette, so the guide may have more pages than GuideTeintes
    // has colours. For example, with 3 colours, page 4 reuses the second colour.
    val teinte by animateColorAsState(
        GuideTeintes[page.intValue % GuideTeintes.size],
        tween(600),
        label = "teinte",
    )
    // Single finish path shared by Back on page 0, the skip button and the primary button on the
    // last page; the view model receives onTermine rather than the screen calling it directly.
    val terminer = { model.terminer(onTermine) }
    // remember keeps one FocusRequester across recompositions, so the effect below and the
    // modifier on the primary button refer to the same object.
    val focusSuivant = remember { FocusRequester() }

    // Labels are resolved here from string resources, and the same set goes to whichever
    // illustration is on screen.
    val libelles = LibellesGuide(
        google = stringResource(R.string.guide_mock_google),
        quiRegarde = stringResource(R.string.guide_mock_qui),
        nouvellePlaylist = stringResource(R.string.guide_mock_playlist),
        ajouter = stringResource(R.string.guide_mock_ajouter),
        connecte = stringResource(R.string.guide_mock_connecte),
    )

    // Back remonte d'une page à la précédente ; en page 0, il termine le guide.
    BackHandler { if (page.intValue > 0) page.intValue -= 1 else terminer() }

    // À chaque changement de page, le focus revient au bouton d'action principal.
    LaunchedEffect(page.intValue) {
        // Suspends once before asking for focus, giving the recomposition for the new page a
        // chance to lay out the primary button before the request.
        yield()
        // requestFocus throws if the requester is not attached to a laid-out node; runCatching
        // drops that failure, so a missed focus request does not crash the screen.
        runCatching { focusSuivant.requestFocus() }
    }

    // Layers the tinted background under the content column, both filling the screen.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Gets the animated tint, so the background fades over 600 ms to the colour of the new
        // page.
        FondGuide(teinte)

        // Marque en haut, page courante au milieu, navigation en bas.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 64.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Marque discrète en haut à gauche.
            MotPowtvGuide(fontSize = 30)

            // Les pages glissent dans le sens de la navigation.
            AnimatedContent(
                targetState = page.intValue,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                transitionSpec = {
                    val sens = if (targetState > initialState) 1 else -1
                    (slideInHorizontally(tween(450)) { it / 4 * sens } + fadeIn(tween(450))) togetherWith
                        (slideOutHorizontally(tween(350)) { -it / 4 * sens } + fadeOut(tween(250)))
                },
                label = "pages",
            ) { saPage ->
                val t = pages[saPage]
                // Illustration à gauche, texte à droite.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(56.dp),
                ) {
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The colour comes from saPage rather than the current index, so while an
                        // outgoing page slides away it keeps its own colour instead of switching
                        // to the incoming one.
                        IllustrationGuideAnimee(
                            type = t.illustration,
                            color = GuideTeintes[saPage % GuideTeintes.size],
                            actif = true,
                            libelles = libelles,
                            modifier = Modifier.height(280.dp),
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1.1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Ni la page de bienvenue ni celle de fin ne sont numérotées.
                        if (saPage in 1 until pages.lastIndex) {
                            // Steps are numbered with the page index and pages.size - 2. With five
                            // pages, indexes 1, 2 and 3 receive the arguments (1, 3), (2, 3) and
                            // (3, 3). The formatted text is then upper-cased.
                            Text(
                                text = stringResource(R.string.guide_etape, saPage, pages.size - 2).uppercase(),
                                color = GuideTeintes[saPage % GuideTeintes.size],
                                fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                        }
                        Text(
                            text = stringResource(t.titre),
                            color = Color.White,
                            fontSize = 40.sp, fontWeight = FontWeight.Black, lineHeight = 44.sp,
                        )
                        Spacer(Modifier.height(16.dp))
                        // Caps the body text at 520 dp, so long descriptions wrap inside the text
                        // column and do not run across it.
                        Text(
                            text = stringResource(t.texte),
                            modifier = Modifier.widthIn(max = 520.dp),
                            color = Color.White.copy(alpha = 0.75f),
                            fontSize = 19.sp, lineHeight = 27.sp,
                        )
                        // The note is optional. In PAGES_TV only the playlist page passes a fourth
                        // argument, so the extra spacer and dimmed line appear on that page alone.
                        t.note?.let {
                            Spacer(Modifier.height(12.dp))
                            Text(stringResource(it), color = Color.White.copy(alpha = 0.45f), fontSize = 14.sp)
                        }
                    }
                }
            }

            // Pastilles de progression à gauche, actions à droite.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Draws one dot per page. The current dot animates its width from 9 dp to 30
                    // dp and takes the animated tint. The other dots shrink back to 9 dp in
                    // translucent white.
                    pages.indices.forEach { i ->
                        val largeur by animateDpAsState(
                            if (i == page.intValue) 30.dp else 9.dp,
                            label = "point$i",
                        )
                        Box(
                            Modifier
                                .size(width = largeur, height = 9.dp)
                                .clip(RoundedCornerShape(50))
                                .background(
                                    if (i == page.intValue) teinte else Color.White.copy(alpha = 0.25f)
                                ),
                        )
                    }
                }

                // A weighted spacer takes all free width, pushing the buttons to the right edge
                // while the dots stay on the left.
                Spacer(Modifier.weight(1f))

                // On the last page the primary button already finishes the guide, so the skip
                // button and its trailing 16 dp gap are not composed.
                if (!derniere) {
                    // Bouton pour passer directement à la fin du guide.
                    Button(
                        onClick = { terminer() },
                        colors = ButtonDefaults.colors(
                            containerColor = Color.White.copy(alpha = 0.08f),
                            contentColor = Color.White,
                            focusedContainerColor = Color.White,
                            focusedContentColor = Color.Black,
                        ),
                    ) {
                        Text(stringResource(R.string.guide_passer))
                    }
                    Spacer(Modifier.width(16.dp))
                }

                // Increments the index only while derniere is false, so it never goes past
                // lastIndex. On the last page the same press calls terminer instead. This is also
                // the button that receives focus after every page change.
                Button(
                    onClick = { if (derniere) terminer() else page.intValue += 1 },
                    modifier = Modifier.focusRequester(focusSuivant),
                    colors = ButtonDefaults.colors(
                        containerColor = GuideRouge,
                        contentColor = Color.White,
                        focusedContainerColor = Color(0xFFFF1A25),
                        focusedContentColor = Color.White,
                    ),
                ) {
                    // The label follows derniere: it shows the next-page text on every page except
                    // the last, where it shows the start text.
                    Text(
                        text = stringResource(if (derniere) R.string.guide_commencer else R.string.guide_suivant),
                        modifier = Modifier.padding(horizontal = 18.dp),
                        fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Pages du guide côté TV.
 */
private val PAGES_TV = listOf(
    PageGuideTv(
        IllustrationGuide.Bienvenue,
        R.string.guide_bienvenue_titre,
        R.string.guide_bienvenue_texte,
    ),
    PageGuideTv(
        IllustrationGuide.Qr, R.string.guide_tv_qr_titre, R.string.guide_tv_qr_texte
    ),
    PageGuideTv(
        IllustrationGuide.Profils,
        R.string.guide_profil_titre,
        R.string.guide_profil_texte,
    ),
    PageGuideTv(
        IllustrationGuide.Playlist,
        R.string.guide_tv_playlist_titre,
        R.string.guide_tv_playlist_texte,
        R.string.guide_aucun_contenu,
    ),
    PageGuideTv(
        IllustrationGuide.Pret,
        R.string.guide_pret_titre,
        R.string.guide_tv_pret_texte,
    ),
)
