package com.telratro.app

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Breakpoint móvil: por debajo de este ancho mínimo (en dp) se usa el diseño de teléfono.
 */
const val TABLET_SMALLEST_WIDTH_DP = 600

/**
 * Fija la orientación según el dispositivo:
 * - Tablet: landscape según el sensor.
 * - Teléfono: vertical según el sensor.
 */
fun Activity.lockConsoleOrientation() {
    // smallestScreenWidthDp is the shorter side whatever the rotation, so the choice doesn't flip
    // when the device turns.
    val tablet = resources.configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP
    requestedOrientation = if (tablet) {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    } else {
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
}

/** Paddings, espaciados y alturas de toque adaptados al tipo de dispositivo. */
data class ConsoleMetrics(
    val phone: Boolean,
    val screenPad: Dp,
    val gap: Dp,
    val columnWidth: Dp,
    val sidebarWidth: Dp,
    val controlMin: Dp,
    val hitHeight: Dp,
    val presetsPerRow: Int,
    val macrosPerRow: Int,
    val infoWidth: Dp,
    val iconBox: Dp,
    val iconSize: Dp,
    val knobSize: Dp,
    val xyPadSize: Dp,
)

val LocalPhone = staticCompositionLocalOf { false }

/**
 * Fallback when no ProvideConsoleUi is above. It mirrors the tablet values, so a missing provider
 * stays consistent with LocalPhone's false default.
 */
val LocalMetrics = staticCompositionLocalOf {
    ConsoleMetrics(
        phone = false,
        screenPad = 12.dp, gap = 8.dp, columnWidth = 72.dp, sidebarWidth = 64.dp,
        controlMin = 72.dp, hitHeight = 104.dp, presetsPerRow = 10, macrosPerRow = 12,
        infoWidth = 100.dp, iconBox = 32.dp, iconSize = 56.dp, knobSize = 40.dp, xyPadSize = 248.dp,
    )
}

@Composable
fun rememberConsoleMetrics(): ConsoleMetrics {
    // Reading the configuration here recomposes with fresh metrics when it changes.
    val config = LocalConfiguration.current
    // Same test as lockConsoleOrientation, so exactly 600 dp counts as tablet in both places.
    val phone = config.smallestScreenWidthDp < TABLET_SMALLEST_WIDTH_DP
    return if (phone) {
        ConsoleMetrics(
            phone = true,
            screenPad = 6.dp, gap = 6.dp, columnWidth = 48.dp, sidebarWidth = 44.dp,
            controlMin = 48.dp, hitHeight = 72.dp, presetsPerRow = 5, macrosPerRow = 6,
            infoWidth = 64.dp, iconBox = 22.dp, iconSize = 40.dp, knobSize = 32.dp, xyPadSize = 168.dp,
        )
    } else {
        ConsoleMetrics(
            phone = false,
            screenPad = 12.dp, gap = 8.dp, columnWidth = 72.dp, sidebarWidth = 64.dp,
            controlMin = 72.dp, hitHeight = 104.dp, presetsPerRow = 10, macrosPerRow = 12,
            infoWidth = 100.dp, iconBox = 32.dp, iconSize = 56.dp, knobSize = 40.dp, xyPadSize = 248.dp,
        )
    }
}

/** Envoltura raíz de la consola: provee [LocalPhone] y [LocalMetrics]. */
@Composable
fun ProvideConsoleUi(content: @Composable () -> Unit) {
    val metrics = rememberConsoleMetrics()
    // Both locals come from one metrics value, which keeps LocalPhone equal to metrics.phone.
    CompositionLocalProvider(
        LocalPhone provides metrics.phone,
        LocalMetrics provides metrics,
        content = content,
    )
}

/** Ámbito de [AdaptiveStack]: reenvía `weight` al Row o Column que aloja el contenido. */
interface AdaptiveStackScope {
    fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier
}

/**
 * Apila [content] en una fila (tablet) o columna (teléfono). Dentro del apilado se usa
 * `Modifier.weight(...)` igual que en un Row/Column nativo: en columna el peso es vertical.
 */
@Composable
fun AdaptiveStack(
    modifier: Modifier = Modifier,
    gap: Dp = LocalMetrics.current.gap,
    content: @Composable AdaptiveStackScope.() -> Unit,
) {
    // LocalPhone defaults to false, so without ProvideConsoleUi above it this always lays out as a
    // Row.
    if (LocalPhone.current) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            val host = this
            // Delegates to the host Column's own weight. `this@weight` is the receiver modifier,
            // not the scope, so inside a Column the weight splits height rather than width.
            val scope = object : AdaptiveStackScope {
                override fun Modifier.weight(weight: Float, fill: Boolean): Modifier =
                    with(host) { this@weight.weight(weight, fill) }
            }
            scope.content()
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top,
        ) {
            val host = this
            // Same delegation to the host Row, where the weight splits width.
            val scope = object : AdaptiveStackScope {
                override fun Modifier.weight(weight: Float, fill: Boolean): Modifier =
                    with(host) { this@weight.weight(weight, fill) }
            }
            scope.content()
        }
    }
}
