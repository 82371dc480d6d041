package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val BgDeep = Color(0xFF000000)

// Poster-kort, 2:3.
internal val PortraitCardWidth = 110.dp

// Lasteplassholder for hjemskjermen: hero-blokk med shimmer-bokser, deretter to rader.
@Composable
private fun HomeSkeleton(heroMinH: Dp, laneLogoW: Dp) {
    // One phase is passed to every placeholder box and to both rows, so all of them animate from
    // the same value.
    val phase = rememberShimmerPhase()
    Column(Modifier.fillMaxSize().background(BgDeep)) {
        // hero: metadata-blokk nederst til venstre
        Box(Modifier.fillMaxWidth().height(heroMinH)) {
            // Anchored to the bottom-left, this column needs about 235dp: 213dp of boxes and gaps
            // plus 22dp bottom padding. If heroMinH is smaller, it reaches past the top of the
            // hero box.
            Column(
                Modifier.align(Alignment.BottomStart).padding(start = 56.dp, bottom = 22.dp),
            ) {
                // PÅ NÅ-chip
                Box(Modifier.padding(bottom = 10.dp).size(width = 90.dp, height = 22.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // logo-plassholder under chipen
                Box(Modifier.padding(bottom = 12.dp).size(width = 260.dp, height = 52.dp)
                    .shimmer(phase, RoundedCornerShape(8.dp)))
                // episode-titel
                Box(Modifier.padding(bottom = 10.dp).size(width = 150.dp, height = 15.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // synopsis-linjer
                Box(Modifier.padding(bottom = 6.dp).size(width = 480.dp, height = 12.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // The second synopsis line is shorter (400dp against 480dp) and has a larger gap
                // (16dp) before the button.
                Box(Modifier.padding(bottom = 16.dp).size(width = 400.dp, height = 12.dp)
                    .shimmer(phase, RoundedCornerShape(4.dp)))
                // Se nå -knapp
                Box(Modifier.size(width = 150.dp, height = 46.dp)
                    .shimmer(phase, RoundedCornerShape(23.dp)))
            }
        }
        // lane 1: poster-kort
        TvRowSkeleton(PortraitCardWidth, 2f / 3f, 10, 4.dp, phase = phase)
        // lane 2: bredformat-kort
        TvRowSkeleton(laneLogoW, 16f / 9f, 5, 18.dp, 12.dp, phase)
    }
}
