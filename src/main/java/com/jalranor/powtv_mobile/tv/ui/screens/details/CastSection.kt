/*
 * Renders the cast block of the details screen as a title, a horizontal lazy row and a bottom gap,
 * in that order. It is an extension on LazyItemScope, so it is placed inside one item of a parent
 * lazy list. The cast list is read from the State inside the row's content, so a new list value
 * recomposes the row. The deduplication string and the item key are the same expression, which
 * keeps every key in the row unique.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Icon
import coil.compose.AsyncImage
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.PersonUi

/**
 * Cast row of the details screen: a horizontal row of circular avatar cards, each with the
 * person's name and, if present, their role below. Clicking a card calls [onActeurClick].
 * Entries with the same name and role are shown only once.
 */
@Composable
internal fun LazyItemScope.CastSection(
    tmdbCast: State<List<PersonUi>>,
    onActeurClick: (PersonUi) -> Unit,
) {
    SectionTitle(stringResource(R.string.cast))
    Spacer(Modifier.height(18.dp))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 64.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // distinctBy keeps the first entry for each name and role pair. A null role becomes an
        // empty string, so "Ann" with a null role and "Ann" with an empty role count as one entry.
        // Lazy layouts reject duplicate keys, so this step must stay in line with the key below.
        val castList = tmdbCast.value
            .distinctBy { "${it.name}|${it.role.orEmpty()}" }
        // The key uses the same string as the filter above, so each card's state follows its
        // person when the list reorders.
        items(
            castList,
            key = { "${it.name}|${it.role.orEmpty()}" },
        ) { actor ->
            Column(
                modifier = Modifier.width(110.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 90 dp card sits in a 110 dp column, so at the 1.1 focus scale it grows to 99
                // dp and still fits within the column.
                Card(
                    onClick = { onActeurClick(actor) },
                    modifier = Modifier.size(90.dp),
                    shape = CardDefaults.shape(shape = CircleShape),
                    scale = CardDefaults.scale(focusedScale = 1.1f),
                    // Red glow when focused.
                    glow = CardDefaults.glow(
                        focusedGlow = Glow(
                            elevationColor = AccentRed.copy(alpha = 0.45f),
                            elevation = 14.dp,
                        ),
                    ),
                    border = CardDefaults.border(
                        border = Border(border = BorderStroke(1.dp, SurfaceBorder)),
                        focusedBorder = Border(border = BorderStroke(2.dp, TextPrimary)),
                    ),
                ) {
                    // Clipping to a circle before the background keeps the fill and the image
                    // inside the round card.
                    Box(
                        modifier = Modifier.fillMaxSize().clip(CircleShape).background(Surface0),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null, empty or whitespace-only URL skips the image load and shows the
                        // fallback icon instead.
                        if (!actor.imageUrl.isNullOrBlank()) {
                            // Crop fills the whole circle without empty bands, and the faint
                            // border outlines the portrait.
                            AsyncImage(
                                model = actor.imageUrl,
                                contentDescription = actor.name,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .border(1.dp, TextPrimary.copy(alpha = 0.25f), CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            // No portrait: a person icon; the name is shown below the card.
                            Icon(
                                imageVector = Icons.Default.Person,
                                contentDescription = actor.name,
                                tint = TextSecondary,
                                modifier = Modifier.size(34.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // A single line with an ellipsis means a long name is cut off instead of wrapping
                // onto a second line.
                Text(
                    text = actor.name, color = TextPrimary, fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, softWrap = false,
                )
                // Copying the role into a local val lets the compiler treat it as a non-null
                // String after the check below.
                val role = actor.role
                // With no role or a blank role, both the spacer and the text are left out, so that
                // card is shorter.
                if (!role.isNullOrBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = role, color = TextMuted, fontSize = 11.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                    )
                }
            }
        }
    }

    // Gap between this section and whatever follows it in the parent list.
    Spacer(Modifier.height(44.dp))
}
