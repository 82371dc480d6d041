// Stand-in for androidx.tv:tv-material (not served by any registry reachable here): the modal
// navigation drawer as the app calls it, built on Compose foundation. The drawer lies over the
// content at its start edge; it opens when the focus enters it and closes when the focus leaves.
package androidx.tv.material3

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush

enum class DrawerValue { Closed, Open }

class DrawerState(initialValue: DrawerValue) {
    var currentValue by mutableStateOf(initialValue)
        internal set

    suspend fun setValue(drawerValue: DrawerValue) {
        currentValue = drawerValue
    }
}

@Composable
fun rememberDrawerState(initialValue: DrawerValue): DrawerState = remember { DrawerState(initialValue) }

@Composable
fun ModalNavigationDrawer(
    drawerContent: @Composable (DrawerValue) -> Unit,
    drawerState: DrawerState,
    scrimBrush: Brush,
    content: @Composable () -> Unit,
) {
    Box {
        content()
        if (drawerState.currentValue == DrawerValue.Open) {
            Box(Modifier.matchParentSize().background(scrimBrush))
        }
        Box(
            Modifier
                .fillMaxHeight()
                .onFocusChanged { drawerState.currentValue = if (it.hasFocus) DrawerValue.Open else DrawerValue.Closed }
                .focusGroup(),
        ) {
            drawerContent(drawerState.currentValue)
        }
    }
}
