/*
 * Compose UI tests, run under Robolectric, that drive the console's scenes and playback pages
 * through the console rule. Results are checked on the view model or, for output, on the frames an
 * ArtNetNode stub received over loopback. Most tests start from pars(), which returns the ids of a
 * painted, selected rig. Scenes are then stored through the save dialog and recalled by tapping
 * them, running programs, cues, pads or triggers. Colour is read back with model.level on channel
 * 1 (red) and channel 3 (blue). Time moves in two ways: holdScene advances the Compose main clock,
 * and time() idles the Robolectric main looper.
 */
package com.telratro.app

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.ShowCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ArtNetNode
import java.time.Duration

/**
 * The qualifiers give every test a 1280 by 800 dp landscape screen, so the touch offsets and drag
 * distances below are taken against that layout.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PlayTest {
    /**
     * loopbackWifi() is called inside run before consoleRule(), so whatever it sets up is in place
     * before the rule object is created.
     */
    @get:Rule val console = run { loopbackWifi(); consoleRule() }

    /**
     * These are getters, not stored values: each read goes back to the rule's current model, and
     * red and blue search ShowCatalog.colors by name each time, throwing NoSuchElementException if
     * the name is missing.
     */
    private val model get() = console.model
    private val red get() = ShowCatalog.colors.first { it.name == "Vermelho" }
    private val blue get() = ShowCatalog.colors.first { it.name == "Azul" }

    /** Two selected pars painted [color]; the scenes page open. */
    private fun pars(): List<String> {
        console.pastSplash()
        console.runOnUiThread {
            // Callers destructure the returned ids as (a, b), which throws if fewer than two
            // fixtures exist.
            model.addFixture("Par", model.show.value.types.first { it.name == "Par LED" }.id, 0, 1, 2, false)
            // Every fixture in the show is selected, and the ids returned below are that same full
            // list, in show order.
            model.selected.value = model.show.value.fixtures.map { it.id }.toSet()
            model.applyColor(red)
        }
        console.tap("Cenas")
        return model.show.value.fixtures.map { it.id }
    }

    /**
     * Reads a fixture's live channel level; after paint(blue) a Par reads 0 on redOf and 255 on
     * blueOf.
     */
    private fun redOf(id: String) = model.level(id, 1)
    private fun blueOf(id: String) = model.level(id, 3)

    private fun paint(color: com.telratro.app.show.ColorSwatch) = console.runOnUiThread { model.applyColor(color) }

    /**
     * Goes through the save dialog: it arms saving and picks the tile tagged program:N (0 unless
     * given). It then waits for idle so the naming dialog exists before typing into Nome, and
     * confirms Salvar inside the node tagged naming.
     */
    private fun storeScene(name: String, program: Int = 0) {
        console.tap("Salvar cena")
        console.onNodeWithTag("program:$program").performTouchInput { click() }
        console.waitForIdle()
        console.type("Nome", name)
        console.tapIn("naming", "Salvar")
    }

    /** Holds the tile of scene [name] for a second, so it lifts; the finger stays on the board. */
    private fun holdScene(name: String): SemanticsNodeInteraction {
        val board = console.onNodeWithTag("board")
        // Touch input on board is in the board's own coordinates, so the tile centre, found in
        // root coordinates, is shifted by the board's top-left corner. For example, a tile centred
        // at (300, 200) on a board whose corner is at (40, 100) is pressed at (260, 100).
        val grab = console.onNode(hasText(name)).fetchSemanticsNode().boundsInRoot.center -
            board.fetchSemanticsNode().boundsInRoot.topLeft
        board.performTouchInput { down(grab) }
        // Moves the Compose test clock 1.2 s forward while the pointer is still down; the caller
        // moves or releases on the returned node.
        console.mainClock.advanceTimeBy(1_200)
        return board
    }

    /**
     * Idles Robolectric's main looper for the given span, running each task posted to it that
     * falls due within it; the auto-run test uses it to let the next scene come due.
     */
    private fun time(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aStoredSceneBringsTheLookBack() {
        val (a, b) = pars()
        storeScene("Quente")
        // Repainting blue drops the live red to 0, so the recall below must bring red back on both
        // pars and clear blue.
        paint(blue)
        assertEquals(0, redOf(a))
        console.tap("Quente")
        assertEquals(255 to 255, redOf(a) to redOf(b))
        assertEquals(0, blueOf(a))
    }

    @Test
    fun aSceneDraggedToAnotherProgramIsThere() {
        pars()
        storeScene("Quente")
        // Held for a second the tile lifts; then it follows the finger one column right.
        holdScene("Quente").performTouchInput { repeat(8) { moveBy(Offset(256f * density / 8f, 0f)) }; up() }
        console.waitForIdle()
        // single() also fails if the drag left a copy behind, so the one scene must have moved
        // from column 0 to column 1.
        assertEquals(1, model.show.value.scenes.single().column)
    }

    @Test
    fun aSceneHeldAndLetGoLowInAScrolledProgramStaysInPlace() {
        pars()
        // Saves S1 to S12 straight through the model into program 0.
        console.runOnUiThread { (1..12).forEach { model.saveScene("S$it", 0, 0, 0) } }
        console.waitForIdle()
        fun order() = model.show.value.scenes.sortedBy { it.order }.map { it.name }
        val before = order()
        // Matches the node that can scroll to a child and has a vertical scroll range, and scrolls
        // it until S12 is composed.
        console.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText("S12"))
        console.waitForIdle()
        // Lifts the tile and releases it without moving; the scene order must come back unchanged.
        holdScene("S12").performTouchInput { up() }
        console.waitForIdle()
        assertEquals(before, order())
    }

    @Test
    fun autoRunPlaysTheNextSceneAfterTimeAndPauseUntilStopped() {
        val (a, _) = pars()
        console.runOnUiThread {
            model.saveScene("Quente", 0, 1, 1)
            model.applyColor(blue)
            model.saveScene("Frio", 0, 1, 1)
        }
        console.onNodeWithTag("program:0").performTouchInput { click() }
        console.tap("Iniciar")
        assertEquals(255, redOf(a))
        // Traced: Iniciar recalls Quente (red 255), which still shows 1.5 s later. By 2.5 s in
        // all, Frio has replaced it (blue 255, red 0), so the step falls between those two marks.
        time(1_500)
        assertEquals(255, redOf(a))
        time(1_000)
        assertEquals(255 to 0, blueOf(a) to redOf(a))
        // A second tap stops the run: the auto flag goes false and no scene playback remains.
        console.tap("Iniciar")
        assertFalse(model.autoScenes.value)
        assertNull(model.scenePlayback.value)
    }

    @Test
    fun aSceneWithoutTimeIsRefusedForAutoRun() {
        pars()
        storeScene("Quente")
        console.onNodeWithTag("program:0").performTouchInput { click() }
        console.tap("Iniciar")
        // storeScene types only a name; starting auto-run must show this message instead of
        // turning autoScenes on.
        console.waitForText("Informe o tempo da cena para o automático.")
        assertFalse(model.autoScenes.value)
    }

    @Test
    fun aPlaybackPadAddsItsLookOnTheOutputAndRemovesItWhenOff() = ArtNetNode().use { node ->
        pars()
        console.connectTo(node)
        console.tap("Cenas")
        // Holding pad 0 for 1.5 s opens its editor, and Salvar execução saves the pad while the
        // pars are still red.
        console.onNodeWithTag("pad:0").performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.tapIn("pad", "Salvar execução")
        paint(blue)
        console.onNodeWithTag("pad:0").performTouchInput { click() }
        console.waitForIdle()
        // Bytes are signed, so 255 arrives as -1, and "and 255" maps it back to 0..255. Byte 1 of
        // universe 0 reaching 255 while the pars are blue shows the pad's red on the output;
        // waitUntil allows 5 s for the UDP path.
        console.waitUntil(5_000) { node.frame(0)?.get(1)?.toInt()?.and(255) == 255 }
        console.onNodeWithTag("pad:0").performTouchInput { click() }
        console.waitForIdle()
        // Zero needs no mask; turning the pad off must bring byte 1 back to 0.
        console.waitUntil(5_000) { node.frame(0)?.get(1)?.toInt() == 0 }
    }

    @Test
    fun goStepsThroughTheCueList() {
        val (a, _) = pars()
        console.runOnUiThread {
            model.saveScene("Quente", 0, 0, 0)
            model.applyColor(blue)
            model.saveScene("Frio", 0, 0, 0)
            // Both scenes are added as cues in show order, then green is painted so the live look
            // matches neither cue before the first Executar.
            model.show.value.scenes.forEach { model.addCue(it.id) }
            model.applyColor(ShowCatalog.colors.first { it.name == "Verde" })
        }
        // Each Executar advances one cue: first Quente (red), then Frio (blue).
        console.tap("Executar")
        assertEquals(255 to 0, redOf(a) to blueOf(a))
        console.tap("Executar")
        assertEquals(0 to 255, redOf(a) to blueOf(a))
    }

    @Test
    fun aStoredGroupSelectsItsFixtures() {
        val ids = pars()
        console.onNode(hasText("Grupo 01")).performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.type("Nome", "Frente")
        console.tapIn("group", "Salvar")
        // Clearing the selection first means only the tap on Frente can bring both ids back.
        console.runOnUiThread { model.selected.value = emptySet() }
        console.tap("Frente")
        assertEquals(ids.toSet(), model.selected.value)
    }

    @Test
    fun blackoutZeroesTheOutputAndMasterScalesIt() = ArtNetNode().use { node ->
        console.pastSplash()
        console.runOnUiThread {
            model.addFixture("Luz", model.show.value.types.first { it.name == "Dimmer" }.id, 0, 1, 1, false)
        }
        console.connectTo(node)
        // Sets channel 0 of the single dimmer to 200 through the model, so byte 0 of universe 0
        // must reach 200 before blackout is tried.
        console.runOnUiThread { model.setFixtureChannel(model.show.value.fixtures.single().id, 0, 200) }
        console.tap("Aparelhos")
        console.waitUntil(5_000) { node.frame(0)?.get(0)?.toInt()?.and(255) == 200 }
        // Apagão toggles: the first tap must zero byte 0, and the second releases it before the
        // fader is tried.
        console.tap("Apagão")
        console.waitUntil(5_000) { node.frame(0)?.get(0)?.toInt() == 0 }
        console.tap("Apagão")
        console.onNode(hasTestTag("fader:Geral")).performTouchInput {
            // Swipes the Geral fader 600 px down from its centre over 400 ms; the test only
            // requires that the master ends below 255.
            swipe(center, center + Offset(0f, 600f), durationMillis = 400)
        }
        console.waitForIdle()
        val master = model.master.intValue
        assertTrue(master < 255)
        // The output is the level scaled by the master: with master 128, 200 × 128 / 255 = 100.39,
        // which rounds to 100. Math.round on a double gives a Long, hence toInt.
        console.waitUntil(5_000) { node.frame(0)?.get(0)?.toInt()?.and(255) == Math.round(200 * master / 255.0).toInt() }
    }

    @Test
    fun theSceneSetupRenamesRetimesCopiesAndDeletes() {
        pars()
        storeScene("Quente")
        console.tap("Quente")
        console.tap("Configuração da cena")
        console.type("Nome", "Brasa")
        // Finds the editable node inside the field tagged Tempo (s) and replaces its text with 4,
        // which must come back as seconds 4.
        console.onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasAnyAncestor(hasTestTag("field:Tempo (s)")))
            .performTextReplacement("4")
        console.tapIn("setup", "Copiar")
        console.tapIn("setup", "Salvar")
        assertEquals("Brasa" to 4, model.show.value.scenes.single().let { it.name to it.seconds })
        // Choosing program 2 and pasting must add a second scene in column 2, beside the original
        // in column 0.
        console.onNodeWithTag("program:2").performTouchInput { click() }
        console.tap("Colar")
        assertEquals(listOf(0, 2), model.show.value.scenes.map { it.column }.sorted())
        // Two tiles now read Brasa, so onFirst picks one to delete; after the confirmation one
        // scene must remain.
        console.onAllNodes(hasText("Brasa")).onFirst().performClick()
        console.tap("Configuração da cena")
        console.tapIn("setup", "Excluir")
        console.tapIn("confirm", "Excluir")
        assertEquals(1, model.show.value.scenes.size)
    }

    @Test
    fun holdingAProgramTileRenamesTheProgram() {
        pars()
        console.onNodeWithTag("program:1").performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.type("Nome do programa", "Abertura")
        console.tapIn("program-name", "Salvar")
        assertEquals("Abertura", model.show.value.columnNames[1])
    }

    @Test
    fun stepAndProgramButtonsRecallScenes() {
        val (a, _) = pars()
        console.runOnUiThread {
            model.saveScene("Quente", 0, 0, 0)
            model.applyColor(blue)
            model.saveScene("Frio", 0, 0, 0)
            model.addTrigger("Chegada", model.show.value.scenes.first().id)
        }
        console.onNodeWithTag("program:0").performTouchInput { click() }
        // With program 0 chosen, > steps through its scenes: first Quente (red), then Frio (blue).
        // The Chegada trigger, bound to the first scene, then brings Quente back.
        console.tap(">")
        assertEquals(255, redOf(a))
        console.tap(">")
        assertEquals(255, blueOf(a))
        console.tap("Chegada")
        assertEquals(255 to 0, redOf(a) to blueOf(a))
    }

    @Test
    fun anArmedTapOnASceneReplacesItWithTheSelection() {
        val (a, _) = pars()
        storeScene("Quente")
        paint(blue)
        console.tap("Salvar cena")
        console.tap("Quente")
        console.waitForText("Atualizar a cena Quente", substring = true)
        console.tapIn("confirm", "Salvar")
        // getValue throws if a has no stored levels; channel 3 (blue) must now be 255, since the
        // armed tap replaced the red look.
        assertEquals(listOf(255), model.show.value.scenes.single().levels.getValue(a).let { listOf(it[3]) })
    }

    @Test
    fun padsCuesProgramButtonsAndGroupsCanBeTrimmedAndDeleted() {
        val (a, b) = pars()
        console.runOnUiThread {
            model.saveScene("Quente", 0, 0, 0)
            model.saveScene("Frio", 0, 0, 0)
            model.show.value.scenes.forEach { model.addCue(it.id) }
            model.addTrigger("Chegada", model.show.value.scenes.first().id)
            model.saveExecPad(0, "Base")
            model.saveGroup(0, "Frente", setOf(a, b))
        }
        // ↓ on cue 0 swaps it with cue 1, so Quente, Frio becomes Frio, Quente; Remover on cue 1
        // then drops Quente.
        console.tapIn("cue:0", "↓")
        assertEquals(listOf("Frio", "Quente"), model.show.value.cueIds.map(model::sceneName))
        console.tapIn("cue:1", "Remover")
        assertEquals(listOf("Frio"), model.show.value.cueIds.map(model::sceneName))
        console.tapIn("trigger:Chegada", "Remover")
        assertTrue(model.show.value.triggers.isEmpty())
        console.onNodeWithTag("pad:0").performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.tapIn("member:$a", "Remover")
        assertEquals(setOf(b), model.show.value.execPads[0]!!.levels.keys)
        console.tapIn("pad", "Excluir")
        console.tapIn("confirm", "Excluir")
        assertNull(model.show.value.execPads[0])
        console.onNode(hasText("Frente")).performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.tapIn("member:$a", "Remover")
        assertEquals(listOf(b), model.show.value.groups[0]!!.fixtureIds)
        console.tapIn("group", "Excluir")
        console.tapIn("confirm", "Excluir")
        // getOrNull passes whether the deleted slot reads null or is gone from the list.
        assertNull(model.show.value.groups.getOrNull(0))
    }

    @Test
    fun theSmokeKeyFogsAtFullOnlyWhileHeld() {
        pars()
        val key = console.onNodeWithTag("hold:Fumaça")
        // A down with no up keeps the key held: smoke must read 255 until the release, then 0.
        key.performTouchInput { down(center) }
        console.waitForIdle()
        assertEquals(255, model.smoke.intValue)
        key.performTouchInput { up() }
        console.waitForIdle()
        assertEquals(0, model.smoke.intValue)
    }
}
