package com.telratro.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.telratro.app.show.ShowFile

/** Centres and fits the content for the active mode: floor plan frames the *visible*
 *  (type-filtered) fixtures; 3D turns the orbit front-on (yaw 0, pitch 0) and fits
 *  the camera to all fixtures. */
internal fun fitCameraToPlot(
    plano: Boolean,
    show: ShowFile,
    w: Float,
    h: Float,
    fixturePx: Float,
    plot: MapPlot,
    typeFilter: MutableState<String?>,
    zoom: MutableFloatState,
    pan: MutableState<Offset>,
    yaw: MutableFloatState,
    pitch: MutableFloatState,
    zoom3: MutableFloatState,
    pan3: MutableState<Offset>
) {
    if (plano) {
        // The filter is read once per fit. Changing it later does not refit by itself.
        val vis = show.visibleFixtures(typeFilter.value)
        val (fz, fp) = fitMapCamera(
            vis.map { it.x }, vis.map { it.y }, w, h, fixturePx, plot = plot
        )
        zoom.floatValue = fz
        pan.value = fp
    } else {
        // The 3D fit ignores typeFilter, so hidden fixtures still shape the frame. Pan3 is
        // replaced, not offset.
        val (fz, fp) = fitStageCamera(show.fixtures, w, h)
        yaw.floatValue = 0f
        pitch.floatValue = 0f
        zoom3.floatValue = fz
        pan3.value = fp
    }
}
