/*
 * Drives the floor map: rubber-band selection, tapping tiles, dragging tiles, filtering by type,
 * the pan stick and stored positions. The rig helper patches two pars and a moving wash through
 * the model, places them at fixed floor fractions and opens the map, returning their ids in that
 * order. Tiles are found by their "tile:id" tags. loopbackWifi runs before consoleRule is built,
 * and the stick test also connects to an ArtNetNode stub, which use closes when the test ends.
 */
package com.telratro.app

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.ChannelRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ArtNetNode
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MapTest {
    @get:Rule val console = run { loopbackWifi(); consoleRule() }

    private val model get() = console.model

    /** Two pars on the left half, a moving wash far right; the map page open. */
    private fun rig(): List<String> {
        console.pastSplash()
        console.runOnUiThread {
            val types = model.show.value.types
            model.addFixture("Par", types.first { it.name == "Par LED" }.id, 0, 1, 2, false)
            model.addFixture("Wash", types.first { it.name == "Moving wash" }.id, 1, 1, 1, false)
            val ids = model.show.value.fixtures.map { it.id }
            // Target floor fractions in id order: the pars at x 0.2 and 0.4, both at y 0.3, and
            // the wash in the far corner at 0.9, 0.9.
            val at = listOf(0.2f to 0.3f, 0.4f to 0.3f, 0.9f to 0.9f)
            ids.forEachIndexed { i, id ->
                val f = model.show.value.fixtures.first { it.id == id }
                // moveFixtures takes an offset, so the current position is subtracted to land
                // exactly on the target.
                model.moveFixtures(setOf(id), at[i].first - f.x, at[i].second - f.y)
            }
        }
        console.tap("Mapa")
        return model.show.value.fixtures.map { it.id }
    }

    /**
     * Bounds in root pixels, used to aim touches relative to the floor.
     */
    private fun bounds(id: String) = console.onNodeWithTag("tile:$id").fetchSemanticsNode().boundsInRoot

    private fun panOf(id: String): Int {
        // Looks the type up from the fixture, since the wash and the pars have different channel
        // layouts.
        val fixture = model.show.value.fixtures.first { it.id == id }
        val type = model.show.value.types.first { it.id == fixture.typeId }
        return model.level(id, type.channels.indexOfFirst { it.role == ChannelRole.PAN })
    }

    /** Holds the stick right for a second; while it is held the console never idles. */
    private fun pushStickRight() {
        // With autoAdvance off, time moves only when advanced by hand, so the held stick cannot
        // hang waitForIdle.
        console.mainClock.autoAdvance = false
        // Presses at the stick's centre and pushes right by 35% of its width, then holds there.
        console.onNodeWithTag("stick").performTouchInput { down(center); moveBy(Offset(width * 0.35f, 0f)) }
        // Each of the 60 frames is followed by running the main looper, so work posted during that
        // frame is carried out before the next one.
        repeat(60) {
            console.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
        }
        console.onNodeWithTag("stick").performTouchInput { up() }
        console.mainClock.autoAdvance = true
        console.waitForIdle()
    }

    @Test
    fun aRubberBandOverTwoFixturesSelectsThemAndATapTogglesOne() {
        val (a, b, c) = rig()
        val floor = console.onNodeWithTag("floor").fetchSemanticsNode().boundsInRoot
        // performTouchInput coordinates are local to the node, so the floor's top-left is
        // subtracted. Adding 12 px on each side makes the band enclose both tiles fully, while the
        // wash at 0.9, 0.9 stays outside.
        val from = bounds(a).topLeft - Offset(12f, 12f) - floor.topLeft
        val to = bounds(b).bottomRight + Offset(12f, 12f) - floor.topLeft
        console.onNodeWithTag("floor").performTouchInput { down(from); moveTo(to); up() }
        console.waitForIdle()
        assertEquals(setOf(a, b), model.selected.value)
        // Tapping a tile that is already selected takes it out of the selection.
        console.onNodeWithTag("tile:$b").performClick()
        console.waitForIdle()
        assertEquals(setOf(a), model.selected.value)
        assertTrue(c !in model.selected.value)
    }

    @Test
    fun draggingATileMovesTheFixtureOnTheFloor() {
        val (a, _, _) = rig()
        val before = model.show.value.fixtures.first { it.id == a }.x
        // Two moves totalling 90 px to the right, sent as a drag rather than a tap.
        console.onNodeWithTag("tile:$a").performTouchInput { down(center); moveBy(Offset(30f, 0f)); moveBy(Offset(60f, 0f)); up() }
        console.waitForIdle()
        assertTrue(model.show.value.fixtures.first { it.id == a }.x > before)
    }

    @Test
    fun theTypeFilterHidesTheOtherType() {
        val (a, _, c) = rig()
        // Filtering to Par LED keeps the par tiles and hides the moving wash.
        console.tap("Par LED")
        console.onNode(hasTestTag("tile:$a")).assertExists()
        console.onNode(hasTestTag("tile:$c")).assertDoesNotExist()
    }

    @Test
    fun theStickRaisesPanAndAStoredPositionBringsItBack() = ArtNetNode().use { node ->
        val (_, _, wash) = rig()
        // Going back to "Mapa" after connecting, since the connection is made elsewhere in the UI.
        console.connectTo(node)
        console.tap("Mapa")
        console.onNodeWithTag("tile:$wash").performClick()
        console.waitForIdle()
        val home = panOf(wash)
        console.tap("Posição 01")
        console.type("Nome", "Frente")
        // Stores the wash's current aim as position 01 named "Frente", before the stick moves it.
        console.tapIn("position", "Salvar")
        pushStickRight()
        assertTrue(panOf(wash) > home)
        console.tap("Frente")
        // Two seconds of looper time allow the recall to bring pan back exactly to where it was
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(home, panOf(wash))
    }

    @Test
    fun aFixtureRemovedFromAPositionIsNoLongerInIt() {
        val (_, _, wash) = rig()
        console.onNodeWithTag("tile:$wash").performClick()
        console.waitForIdle()
        console.tap("Posição 01")
        console.type("Nome", "Frente")
        console.tapIn("position", "Salvar")
        console.onNode(androidx.compose.ui.test.hasText("Frente")).performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.tapIn("member:$wash", "Remover")
        // Passes both when position 0 is missing and when it no longer holds the wash, since the
        // check is written as != true.
        assertTrue(model.show.value.positions[0]?.aims?.containsKey(wash) != true)
    }
}
