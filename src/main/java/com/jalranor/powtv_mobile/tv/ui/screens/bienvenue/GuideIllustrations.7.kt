package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.jalranor.powtv_mobile.data.model.AvatarsPowtv
import kotlinx.coroutines.delay

// Row of avatar circles that pop in one after another under the "who is watching" heading;
// the middle one is shown as selected with a pulsing ring.
@Composable
private fun IllusProfils(teinte: Color, guide: LibellesGuide, actif: Boolean) {
    val profils = listOf("heros/titan", "enfants/licorne", "heros/vesper")
    val visibles = remember { mutableIntStateOf(0) }
    LaunchedEffect(actif) {
        // Resetting to zero before the actif check hides every avatar when the guide goes
        // inactive, so reactivation replays the pop-in from the first one. A change of actif
        // cancels the previous run.
        visibles.intValue = 0
        if (!actif) return@LaunchedEffect
        // Avatars appear at 260, 520 and 780 ms. The count 3 must match profils.size, or later
        // avatars never show.
        repeat(3) { i -> delay(260); visibles.intValue = i + 1 }
    }
    // The ring's alpha goes from 0.35 to 1 in 900 ms and back, a full pulse every 1.8 s.
    val halo = rememberInfiniteTransition(label = "choix").animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "halo",
    )
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        BasicText(guide.quiRegarde, style = TextStyle(Color.White, 18.sp, FontWeight.Bold))
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            profils.forEachIndexed { i, cle ->
                val choisi = i == 1
                // The box keeps its size while the avatar is hidden, so the row does not shift as
                // avatars pop in.
                Box(Modifier.size(if (choisi) 84.dp else 68.dp), contentAlignment = Alignment.Center) {
                    // Avatar i becomes visible once the counter passes i.
                    AnimatedVisibility(
                        visible = visibles.intValue > i,
                        enter = scaleIn(spring(dampingRatio = 0.45f, stiffness = 400f)) + fadeIn(),
                        exit = scaleOut() + fadeOut(),
                    ) {
                        // The border comes before padding and clip, so the ring stays outside the
                        // clipped circle with a 5 dp gap.
                        Box(
                            Modifier.fillMaxSize()
                                .then(if (choisi) Modifier.border(3.dp, guideRouge.copy(alpha = halo.value), CircleShape) else Modifier)
                                .padding(if (choisi) 5.dp else 0.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(teinte, Color(0xFF1A1A22)))),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            AsyncImage(
                                model = AvatarsPowtv.url("powtv:$cle"),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }
}
