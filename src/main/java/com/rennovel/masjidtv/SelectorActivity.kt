/*
 * Shows a full-screen background image and places two invisible, focusable tap zones over the
 * buttons drawn in it: one launches the remote activity and the other the TV display.
 * SelectorScreen chooses portrait or landscape artwork by comparing width to height. It computes
 * the scale and crop that ContentScale.Crop applies and passes them to ResponsiveHitArea, which
 * maps rectangles given in source-image pixels to screen dp. Focus starts on the remote zone so a
 * D-pad can act at once. Each zone shows a faint border when focused, and a brighter fill and
 * border while pressed and during a short delay before its callback runs.
 */
package com.rennovel.masjidtv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Pixel sizes of the two background drawables; every hit-area coordinate below is in these units,
 * so they must change together with the artwork.
 */
private const val PORTRAIT_SOURCE_WIDTH = 941f
private const val PORTRAIT_SOURCE_HEIGHT = 1671f
private const val LANDSCAPE_SOURCE_WIDTH = 1672f
private const val LANDSCAPE_SOURCE_HEIGHT = 941f

// Launcher screen: the person picks whether this device runs as the phone remote or the TV display.
class SelectorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SelectorScreen(
                onRemote = { startActivity(Intent(this, com.rennovel.masjidremote.MainActivity::class.java)) },
                onTv = { startActivity(Intent(this, TvDisplayActivity::class.java)) },
            )
        }
    }
}

@Composable
fun SelectorScreen(onRemote: () -> Unit, onTv: () -> Unit) {
    val remoteFocusRequester = remember { FocusRequester() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // A square container counts as landscape.
        val landscape = maxWidth >= maxHeight
        val density = LocalDensity.current
        val containerWidth = with(density) { maxWidth.toPx() }
        val containerHeight = with(density) { maxHeight.toPx() }
        val sourceWidth = if (landscape) LANDSCAPE_SOURCE_WIDTH else PORTRAIT_SOURCE_WIDTH
        val sourceHeight = if (landscape) LANDSCAPE_SOURCE_HEIGHT else PORTRAIT_SOURCE_HEIGHT
        // Same scale and centered crop as ContentScale.Crop, so hit areas line up with the image
        val imageScale = max(containerWidth / sourceWidth, containerHeight / sourceHeight)
        // Half of the scaled overflow is cut from each side. For example, a 1080x2400 px portrait
        // container gives scale max(1.148, 1.436) = 1.436, a scaled width of about 1351, so cropX
        // is about 136 and cropY is 0.
        val cropX = ((sourceWidth * imageScale) - containerWidth) / 2f
        val cropY = ((sourceHeight * imageScale) - containerHeight) / 2f

        Image(
            painterResource(
                if (landscape) R.drawable.selector_background_landscape
                else R.drawable.selector_background_portrait,
            ),
            contentDescription = "TV Display Masjid",
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        if (landscape) {
            // Arguments are left, top, right and bottom in source pixels. Only the remote zone
            // gets the focus requester, since it is the initial focus target.
            ResponsiveHitArea(432f, 507f, 807f, 803f, imageScale, cropX, cropY, Modifier.focusRequester(remoteFocusRequester), onRemote)
            ResponsiveHitArea(865f, 507f, 1240f, 803f, imageScale, cropX, cropY, onClick = onTv)
        } else {
            ResponsiveHitArea(227f, 715f, 716f, 1020f, imageScale, cropX, cropY, Modifier.focusRequester(remoteFocusRequester), onRemote)
            ResponsiveHitArea(227f, 1045f, 716f, 1338f, imageScale, cropX, cropY, onClick = onTv)
        }
    }
    // Keyed on Unit, so this runs once after the first composition, when the requester is already
    // attached; an orientation change during the same composition does not move focus again.
    LaunchedEffect(Unit) { remoteFocusRequester.requestFocus() }
}

@Composable
private fun ResponsiveHitArea(
    sourceLeft: Float,
    sourceTop: Float,
    sourceRight: Float,
    sourceBottom: Float,
    imageScale: Float,
    cropX: Float,
    cropY: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // Shared with clickable so that pressed reflects touch and key presses, while indication =
    // null suppresses the default ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var focused by remember { mutableStateOf(false) }
    var activating by remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()

    // A source point is scaled and then shifted by the crop. With the portrait example above, left
    // 227 becomes 227 × 1.436 − 136 ≈ 190 px before conversion to dp.
    val leftDp = with(density) { (sourceLeft * imageScale - cropX).toDp() }
    val topDp = with(density) { (sourceTop * imageScale - cropY).toDp() }
    val widthDp = with(density) { ((sourceRight - sourceLeft) * imageScale).toDp() }
    val heightDp = with(density) { ((sourceBottom - sourceTop) * imageScale).toDp() }
    // The corner radius and border widths also scale with the image, so they stay in proportion to
    // the artwork on any screen.
    val shape = RoundedCornerShape(with(density) { (34f * imageScale).toDp() })
    val focusBorder = with(density) { (2f * imageScale).toDp() }
    val idleBorder = with(density) { (1.5f * imageScale).toDp() }

    // The activating flag ignores repeat clicks until the callback has fired. The 180 ms delay
    // lets the highlight show before the next activity opens, and activating resets only after
    // onClick returns. The lambda is rebuilt when onClick or the scope changes.
    val handleClick = remember(coroutineScope, onClick) {
        {
            if (!activating) {
                activating = true
                coroutineScope.launch {
                    delay(180L)
                    onClick()
                    activating = false
                }
            }
        }
    }

    Box(
        modifier
            .offset(leftDp, topDp)
            .size(widthDp, heightDp)
            .clip(shape)
            .focusable()
            .onFocusChanged { focused = it.isFocused }
            .then(
                if (pressed || activating) Modifier.background(Color.White.copy(alpha = .1f), shape)
                else Modifier
            )
            .then(
                if (pressed || activating || focused) {
                    // The border is thicker and brighter while pressed or activating; focus alone
                    // gets only the thin, faint border.
                    Modifier.border(
                        if (pressed || activating) focusBorder else idleBorder,
                        Color.White.copy(alpha = if (pressed || activating) .35f else .18f),
                        shape,
                    )
                } else Modifier
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = handleClick),
    )
}
