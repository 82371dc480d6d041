/*
 * Shows the TV splash screen: it asks the view model once for a destination, sends the user to the
 * matching navigation callback, and in the meantime shows an animated "powtv." logo. The first
 * LaunchedEffect starts the animations and requests the decision. The resulting destination state
 * drives a second LaunchedEffect that calls the callback, while null keeps the splash on screen.
 * Each ScanText stacks a plain text with a glowing copy that a moving gradient masks, so a light
 * band sweeps across the logo on the shared scan progress.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.splash

import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.ui.viewmodel.SplashDestination
import com.jalranor.powtv_mobile.ui.viewmodel.SplashViewModel

/**
 * Splash Screen adapté pour la TV.
 */
@Composable
fun TvSplashScreen(
    onNavigateToLogin: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToMain: () -> Unit,
    onNavigateToExpired: () -> Unit,
    onNavigateToAuthError: () -> Unit,
    onNavigateToLanguage: () -> Unit,
    onNavigateToGuideAccueil: () -> Unit,
    viewModel: SplashViewModel = hiltViewModel()
) {
    // Collected with the lifecycle, so emissions are not delivered while the screen is stopped.
    val destination by viewModel.destination.collectAsStateWithLifecycle()
    var startAnimation by remember { mutableStateOf(false) }

    // The Unit key runs this once when the screen enters composition; setting startAnimation
    // changes the targets of the scale and alpha animations below, which starts them.
    LaunchedEffect(Unit) {
        startAnimation = true
        viewModel.decideDestination(showSplash = true)
    }

    // Re-runs only when destination changes, so a repeated equal value does not call a callback
    // twice.
    LaunchedEffect(destination) {
        when (destination) {
            // Two destinations share the login route, and two others share the profile route
            // below.
            SplashDestination.WelcomeAuth, SplashDestination.Login -> onNavigateToLogin()
            SplashDestination.Main -> onNavigateToMain()
            SplashDestination.ProfileSelection, SplashDestination.WhoIsWatching -> onNavigateToProfile()
            SplashDestination.Expired -> onNavigateToExpired()
            SplashDestination.LanguageSelect -> onNavigateToLanguage()
            SplashDestination.GuideAccueil -> onNavigateToGuideAccueil()
            SplashDestination.AuthError -> onNavigateToAuthError()
            null -> { /* Reste sur le splash */ }
        }
    }

    val infiniteTransition = rememberInfiniteTransition(label = "scan")
    // Runs from -0.2 to 1.2 so the band begins and ends beyond the text edges: with bandWidth 0
    // and progress -0.2, the band centre sits at -0.2 × width, left of the text. Restart then
    // jumps back to the start.
    val scanProgress by infiniteTransition.animateFloat(
        initialValue = -0.2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "scanProgress"
    )

    // Grows from 0.9 to 1.05 over 2500 ms, while alpha fades in over the first 1000 ms.
    val scale by animateFloatAsState(
        targetValue = if (startAnimation) 1.05f else 0.9f,
        animationSpec = tween(2500, easing = LinearOutSlowInEasing),
        label = "scaleAnim"
    )

    val alphaAnim by animateFloatAsState(
        targetValue = if (startAnimation) 1f else 0f,
        animationSpec = tween(1000, easing = EaseIn),
        label = "alphaAnim"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFF141414), Color.Black),
                    radius = 800f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Scale and alpha are applied in the graphics layer, so the animation changes drawing only
        // and never the layout.
        Row(
            modifier = Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                alpha = alphaAnim
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // fontSize is passed on as letterSpacing, so -2.sp tightens the letters rather than
            // setting the glyph size.
            ScanText(
                text = "powtv",
                progress = scanProgress,
                color = Color(0xFF404040),
                shadowColor = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = (-2).sp,
                shadowRadius = 15f
            )

            // bandWidth shifts the band left by 0.8333 of the dot's own width, so the dot's band
            // centre reaches x = 0 only when progress is 0.8333.
            ScanText(
                text = ".",
                progress = scanProgress,
                color = Color(0xFF6B0409),
                shadowColor = Color(0xFFE50914),
                fontWeight = FontWeight.Black,
                fontSize = 0.sp,
                bandWidth = 0.8333333f,
                shadowRadius = 25f
            )
        }
    }
}

/**
 * Effet de lumière scannant sur un texte.
 * Utilise le dessin offscreen pour appliquer un masque de gradient mobile.
 */
@androidx.compose.runtime.Composable
internal fun ScanText(
    text: String,
    progress: Float,
    color: Color,
    shadowColor: Color,
    fontWeight: FontWeight,
    fontSize: androidx.compose.ui.unit.TextUnit,
    bandWidth: Float = 0f,
    shadowRadius: Float = 0f,
    style: androidx.compose.ui.text.TextStyle = MaterialTheme.typography.displayLarge
) {
    // TopStart puts both texts at the same origin, so the masked glow lines up exactly over the
    // base text.
    Box(contentAlignment = Alignment.TopStart) {
        // Base layer, always fully visible under the glow.
        Text(
            text = text,
            color = color,
            style = style.copy(
                fontWeight = fontWeight,
                letterSpacing = fontSize
            )
        )

        // Offscreen compositing keeps the DstIn mask inside this layer; without it the mask would
        // also erase the base text drawn beneath.
        Text(
            text = text,
            modifier = Modifier
                .graphicsLayer { compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Centre de la bande lumineuse, décalé de bandWidth
                    val startX = (progress - bandWidth) * size.width
                    // The gradient spans startX ± 0.4 × width (0.8 × width in total). Its stops
                    // from 0.4 to 0.6 cover ±0.08 × width around startX, so only a narrow strip
                    // peaking at startX stays opaque.
                    val bandSize = size.width * 0.4f
                    
                    val brush = Brush.linearGradient(
                        colorStops = arrayOf(
                            0.0f to Color.Transparent,
                            0.4f to Color.Transparent,
                            0.5f to Color.Black,
                            0.6f to Color.Transparent,
                            1.0f to Color.Transparent
                        ),
                        start = androidx.compose.ui.geometry.Offset(startX - bandSize, 0f),
                        end = androidx.compose.ui.geometry.Offset(startX + bandSize, 0f)
                    )
                    
                    // Glyphs are drawn first, then DstIn keeps them only where the mask has alpha,
                    // so black at the centre stop reveals the glow and transparent stops hide it.
                    drawContent()
                    drawRect(
                        brush = brush,
                        blendMode = androidx.compose.ui.graphics.BlendMode.DstIn
                    )
                },
            color = shadowColor,
            style = style.copy(
                fontWeight = fontWeight,
                letterSpacing = fontSize,
                shadow = androidx.compose.ui.graphics.Shadow(
                    color = shadowColor.copy(alpha = 0.6f),
                    offset = androidx.compose.ui.geometry.Offset.Zero,
                    blurRadius = shadowRadius
                )
            )
        )
    }
}
