/*
 * Holds the smaller pieces of the TV details screen: source cards, cross-profile buttons, the
 * information block, similar-title cards and episode cards. It also holds titreEpisode, which
 * strips series names and episode codes from raw titles. Colors and SectionTitle come from
 * TvDetailsScreen in the same package, and the cards delegate artwork, badge and progress bar to
 * TvPosterCard or TvLandscapePosterCard.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.TvLandscapePosterCard
import com.jalranor.powtv_mobile.tv.ui.components.TvPosterCard
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel

/** Une source du titre : nom, catégorie ou source, conteneur ; la source affichée est marquée. */
@Composable
internal fun SourceCard(item: PlaylistItem, isActive: Boolean, onClick: () -> Unit) {
    // At rest the active source has a tinted fill and an accent border. On focus every card gets
    // the same dark fill and white 2 dp border, so the active mark shows only while the card is
    // unfocused.
    Card(
        onClick = onClick,
        modifier = Modifier.width(300.dp),
        shape = CardDefaults.shape(RoundedCornerShape(12.dp)),
        colors = CardDefaults.colors(
            containerColor = if (isActive) AccentRed.copy(alpha = 0.25f) else BgGlass,
            focusedContainerColor = Surface0,
        ),
        scale = CardDefaults.scale(focusedScale = 1.05f),
        border = CardDefaults.border(
            border = Border(BorderStroke(1.dp, if (isActive) AccentRed else SurfaceBorder)),
            focusedBorder = Border(BorderStroke(2.dp, TextPrimary)),
        ),
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(item.name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The query is cut, then the last path segment is taken, then the text after its last
            // dot, so ".../12.mkv?t=1" gives "mkv". A segment without a dot gives an empty string.
            val conteneur = item.streamUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
            // Only 2 to 4 character extensions are shown, upper-cased. sourceTag takes precedence
            // over groupTitle, and if both are null and no extension qualifies, the line is empty.
            Text(
                listOfNotNull(item.sourceTag ?: item.groupTitle, conteneur.takeIf { it.length in 2..4 }?.uppercase()).joinToString(" · "),
                color = TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/** Le même titre dans les autres profils : un bouton par profil, qui ouvre cette source. */
@Composable
internal fun CrossProfileSection(
    alternates: State<List<DetailsViewModel.CrossProfileAlternate>>,
    viewModel: DetailsViewModel,
) {
    SectionTitle(stringResource(R.string.other_sources))
    Spacer(Modifier.height(18.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 64.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items are keyed by localId, and lazy keys must be unique, so duplicate ids in the list
        // would throw. A click hands that localId to selectSource instead of navigating.
        items(alternates.value, key = { it.item.localId }) { alt ->
            Button(
                onClick = { viewModel.selectSource(alt.item.localId) },
                modifier = Modifier.width(380.dp),
                colors = ButtonDefaults.colors(
                    containerColor = BgGlass,
                    contentColor = TextPrimary,
                    focusedContainerColor = Surface0,
                    focusedContentColor = TextPrimary,
                ),
            ) {
                AlternateProfileButtonContent(alt)()
            }
        }
    }
    Spacer(Modifier.height(44.dp))
}

/** Fiche technique : genre, réalisation, distribution, date, durée, catégorie. */
@Composable
internal fun ItemInfoSection(currentItem: PlaylistItem) {
    // Director and cast get a localized prefix; the other fields are shown raw. Nulls are skipped
    // by listOfNotNull and blank strings by the filter.
    val lignes = listOfNotNull(
        currentItem.genre,
        currentItem.director?.let { "${stringResource(R.string.director)} : $it" },
        currentItem.cast?.let { "${stringResource(R.string.cast)} : $it" },
        currentItem.releaseDate,
        currentItem.duration,
        currentItem.groupTitle,
    ).filter { it.isNotBlank() }
    // With nothing to show the function returns before drawing the title or any spacing.
    if (lignes.isEmpty()) return
    SectionTitle(stringResource(R.string.more_info))
    Spacer(Modifier.height(12.dp))
    // Focalisable pour que la télécommande descende jusqu'en bas de la fiche.
    Column(Modifier.padding(horizontal = 64.dp).focusable(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        lignes.forEach { Text(it, color = TextSecondary, fontSize = 14.sp) }
    }
    Spacer(Modifier.height(24.dp))
}

/** Vignette « dans la même veine » : fond, titre, année ; les films de la même saga sont marqués. */
@Composable
internal fun SimilarCard(title: String, backdropUrl: String?, annee: Int?, saga: Boolean, onClick: () -> Unit) {
    // The year fills the subtitle slot and the saga label fills the badge slot. A null year leaves
    // the subtitle line out.
    TvLandscapePosterCard(
        title = title,
        backdropUrl = backdropUrl,
        cardWidth = 260f,
        onClick = onClick,
        episodeLabel = if (saga) stringResource(R.string.similar_saga) else null,
        episodeTitle = annee?.toString(),
    )
}

/**
 * Carte d'un épisode : vignette, barre de progression, « S1 · É2 » et titre. OK lance l'épisode,
 * la touche menu ouvre ses actions ([onContext]).
 */
@Composable
internal fun EpisodeCard(
    index: Int,
    title: String,
    season: Int,
    imageUrl: String?,
    watched: Boolean,
    progress: Float?,
    modifier: Modifier,
    onPlay: () -> Unit,
    onContext: () -> Unit,
) {
    Column(Modifier.width(280.dp)) {
        // The caller's modifier goes to the poster, not the outer column, so what it attaches acts
        // on the clickable card. The key handler consumes only the Menu key-up, calling onContext
        // once per press. All other keys, including Menu key-down, pass through.
        TvPosterCard(
            title = title,
            imageUrl = imageUrl,
            modifier = modifier.onPreviewKeyEvent { e ->
                (e.key == Key.Menu && e.type == KeyEventType.KeyUp).also { if (it) onContext() }
            },
            aspectRatio = 16f / 9f,
            progress = progress,
            badge = stringResource(R.string.cw_episode, season, index),
            onClick = onPlay,
        )
        Row(Modifier.padding(top = 8.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (watched) {
                Icon(Icons.Default.Check, null, Modifier.size(14.dp), tint = TextSecondary)
                Spacer(Modifier.width(4.dp))
            }
            Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// Code d'épisode en tête (« Série - S01E02 - ») et titres génériques (« Episode 3 »).
private val CODE_EPISODE = Regex("""^.*?\b[Ss]\d{1,2}\s*[Ee]\d{1,3}\b\s*[-–:|.]*\s*""")
/**
 * CODE_EPISODE removes everything up to the first SxxEyy code and its trailing separators, so
 * "Show - S01E02 - Pilot" becomes "Pilot". TITRE_GENERIQUE must match the whole remainder, so
 * "Episode 3" yields an empty string while "Episode 3: Return" is kept.
 */
private val TITRE_GENERIQUE = Regex("""(?i)[ée]pisode\s*\d*""")

/** Titre d'épisode sans le nom de la série ni le code SxxEyy ; vide s'il ne reste qu'un titre générique. */
internal fun titreEpisode(title: String): String =
    title.replace(CODE_EPISODE, "").trim().takeUnless { it.matches(TITRE_GENERIQUE) }.orEmpty()
