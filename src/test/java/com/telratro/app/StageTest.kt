/*
 * Robolectric UI tests for the 3D stage page. rig() builds and selects the rig and opens the page.
 * onMap and fixtureOnMap turn floor or fixture positions into map pixels by rebuilding the fitted
 * camera with fitStageCamera and projecting through Projector, so gestures start on the intended
 * spot. Edit tests pick a mode with Editar and a mode button, then drag. Changes are checked on
 * the model and, for Salvar and floor edges, on show.json as decoded by saved(). The remaining
 * tests cover the follow-spot drag and selecting or locating by tap.
 */
package com.telratro.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.ShowCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StageTest {
    @get:Rule val console = consoleRule()

    private val model get() = console.model
    private fun fixture(id: String) = model.show.value.fixtures.first { it.id == id }
    /**
     * Decodes filesDir/show.json, so assertions against it check what was written to disk.
     */
    private fun saved() = ShowCodec.decode(
        File(ApplicationProvider.getApplicationContext<android.app.Application>().filesDir, "show.json").readText()
    )

    /** Two moving washes, the first selected, the 3D page open. */
    private fun rig(): String {
        console.pastSplash()
        console.runOnUiThread {
            model.addFixture("Wash", model.show.value.types.first { it.name == "Moving wash" }.id, 1, 1, 2, false)
            model.toggleSelected(model.show.value.fixtures.first().id)
        }
        console.tap("3D")
        return model.show.value.fixtures.first().id
    }

    /** Where a floor point lands on the 3D map, with the camera the page fitted. */
    private fun onMap(x: Float, y: Float): Offset {
        val size = console.onNodeWithTag("map").fetchSemanticsNode().size
        // Recomputes the camera from the current fixtures and the map node's pixel size rather
        // than reading it from the page.
        val (zoom, pan) = fitStageCamera(model.show.value.fixtures, size.width.toFloat(), size.height.toFloat())
        return Projector(size.width.toFloat(), size.height.toFloat(), 0f, 0f, zoom, pan).of(floorPoint(x, y))
    }

    private fun dragMap(from: Offset, by: Offset) {
        console.onNodeWithTag("map").performTouchInput {
            down(from)
            // Moves in three equal steps: a drag by (0, -120) goes up 40 px three times before the
            // release.
            moveBy(by / 3f); moveBy(by / 3f); moveBy(by / 3f)
            up()
        }
        console.waitForIdle()
    }

    @Test
    fun aLiftDragChangesThePoseAndSaveKeepsIt() {
        val id = rig()
        val before = fixture(id).lift
        console.tap("Editar")
        console.tap("Mover para Cima/Baixo")
        // An upward drag from the floor centre must raise lift, and Salvar must write that same
        // value to show.json.
        dragMap(onMap(0.5f, 0.5f), Offset(0f, -120f))
        val lifted = fixture(id).lift
        assertTrue(lifted > before)
        console.tap("Salvar")
        assertEquals(lifted, saved().fixtures.first { it.id == id }.lift)
    }

    @Test
    fun cancelRestoresThePoseHeldBefore() {
        val id = rig()
        val before = fixture(id)
        console.tap("Editar")
        console.tap("Girar Esquerda/Direita")
        // A rightward drag must change yaw; Cancelar must then give back a fixture equal to the
        // one held before.
        dragMap(onMap(0.5f, 0.5f), Offset(150f, 0f))
        assertNotEquals(before.yaw, fixture(id).yaw)
        console.tap("Cancelar")
        assertEquals(before, fixture(id))
    }

    @Test
    fun mountFlipsFloorAndCeiling() {
        val id = rig()
        val before = fixture(id).floor
        console.tap("Editar")
        console.tap("Piso/Teto")
        // The mode button flips floor by itself, with no drag.
        assertEquals(!before, fixture(id).floor)
    }

    @Test
    fun aDraggedFloorEdgeIsCommittedToTheShow() {
        rig()
        val show = model.show.value
        // Starts on the left floor edge at its vertical middle (floorMinY 0 and floorMaxY 4 give y
        // 2) and drags 90 px left. The smaller floorMinX must already be in show.json, with no
        // save tap.
        dragMap(onMap(show.floorMinX, (show.floorMinY + show.floorMaxY) / 2f), Offset(-90f, 0f))
        assertTrue(model.show.value.floorMinX < show.floorMinX)
        assertEquals(model.show.value.floorMinX, saved().floorMinX)
    }

    @Test
    fun aFollowSpotDragMovesTheFollowersAim() {
        val id = rig()
        console.runOnUiThread { model.startEffect(EffectKind.SEGUIDOR) }
        console.waitForIdle()
        val type = model.show.value.types.first { it.id == fixture(id).typeId }
        // indexOfFirst gives -1 when the fixture type has no channel with that role.
        val pan = type.channels.indexOfFirst { it.role == ChannelRole.PAN }
        val tilt = type.channels.indexOfFirst { it.role == ChannelRole.TILT }
        // startEffect(SEGUIDOR) must have set a follow spot, or !! fails. Dragging from the spot
        // must move it and change the pan or tilt levels.
        val spot = model.followSpot.value!!
        val before = model.level(id, pan) to model.level(id, tilt)
        dragMap(onMap(spot.first, spot.second), Offset(160f, 60f))
        assertNotEquals(spot, model.followSpot.value)
        assertNotEquals(before, model.level(id, pan) to model.level(id, tilt))
    }

    /** Where the fixture [id] stands on the 3D map. */
    private fun fixtureOnMap(id: String): Offset = fixture(id).let { f ->
        val size = console.onNodeWithTag("map").fetchSemanticsNode().size
        // Maps floor x to world X, the floor flag and lift to world Y, and floor y to world Z,
        // then projects through the same fitted camera as onMap.
        val (zoom, pan) = fitStageCamera(model.show.value.fixtures, size.width.toFloat(), size.height.toFloat())
        Projector(size.width.toFloat(), size.height.toFloat(), 0f, 0f, zoom, pan).of(
            Vec3(com.telratro.app.show.ShowEngine.stageWorldX(f.x), com.telratro.app.show.ShowEngine.stageWorldY(f.floor, f.lift),
                com.telratro.app.show.ShowEngine.stageWorldZ(f.y)))
    }

    @Test
    fun aHandDragWithNothingPickedIsNoTap() {
        val id = rig()
        console.tap("Editar")
        console.tap("Mover para Cima/Baixo")
        console.runOnUiThread { model.selected.value = emptySet() }
        // The drag starts on the fixture in lift mode with nothing selected; it must not count as
        // a tap, so the selection stays empty.
        dragMap(fixtureOnMap(id), Offset(0f, -200f))
        assertEquals(emptySet<String>(), model.selected.value)
    }

    @Test
    fun aTapSelectsAFixtureOnStageAndASecondTapLocatesIt() {
        val id = rig()
        console.runOnUiThread { model.selected.value = emptySet() }
        val at = fixtureOnMap(id)
        // The first tap on the fixture selects it, and a second tap on the same point marks it
        // located.
        console.onNodeWithTag("map").performTouchInput { click(at) }
        console.waitForIdle()
        assertEquals(setOf(id), model.selected.value)
        console.onNodeWithTag("map").performTouchInput { click(at) }
        console.waitForIdle()
        assertEquals(setOf(id), model.located.value)
    }
}
