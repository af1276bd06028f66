/*
 * Exercises the effects page: colours, presets, faders, gobos, a chase, a gradient and the
 * microphone-driven rhythm, each applied to fixtures chosen through the model. The pars helper
 * patches Par LED fixtures, spreads them across the floor, selects them and opens the page. level
 * reads a fixture's channel by role. run lets real time pass for the effect loop and then runs the
 * main looper's due frames. The rhythm tests feed ShadowAudioRecord a fake microphone, which quiet
 * clears after every test.
 */
package com.telratro.app

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.EffectKind
import com.telratro.app.show.PresetKind
import com.telratro.app.show.ShowCatalog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class EffectsTest {
    @get:Rule val console = consoleRule()

    private val model get() = console.model

    /**
     * The source is set through a static ShadowAudioRecord call, so clearing it after each test
     * keeps one test's fake microphone from feeding the next.
     */
    @After fun quiet() = ShadowAudioRecord.clearSource()

    /** [count] pars spread across the floor, all selected; the effects page open. */
    private fun pars(count: Int): List<String> {
        console.pastSplash()
        console.runOnUiThread {
            // Patches count Par LED fixtures on output 0 starting at address 1, through the model
            // rather than the UI.
            model.addFixture("Par", model.show.value.types.first { it.name == "Par LED" }.id, 0, 1, count, false)
            // Moves each fixture by the difference to its target, so it lands at x = 0.1 +
            // 0.8·i/(count−1). With count 2 that gives 0.1 and 0.9, and with count 4 it gives 0.1,
            // 0.367, 0.633 and 0.9, so list order is also left-to-right order. The formula needs
            // count of at least 2.
            model.show.value.fixtures.forEachIndexed { i, f -> model.moveFixtures(setOf(f.id), 0.1f + 0.8f * i / (count - 1) - f.x, 0f) }
            model.selected.value = model.show.value.fixtures.map { it.id }.toSet()
        }
        console.tap("Efeitos")
        return model.show.value.fixtures.map { it.id }
    }

    private fun level(id: String, role: ChannelRole): Int {
        val type = model.show.value.types.first { it.name == "Par LED" }
        // Turns the role into the channel index within Par LED, so every caller passes fixtures of
        // that type.
        return model.level(id, type.channels.indexOfFirst { it.role == role })
    }

    /** Drags a fader all the way down (1) or up (-1). */
    private fun fader(label: String, direction: Int) {
        // The first fader of that name: the page's own before the channel faders.
        console.onAllNodes(hasTestTag("fader:$label")).onFirst().performTouchInput {
            // A 600 px drag over 400 ms, long enough to push the fader to its end in either
            // direction.
            swipe(center, center + Offset(0f, direction * 600f), durationMillis = 400)
        }
        console.waitForIdle()
    }

    private fun colorTile(name: String) = console.onNode(hasText(name) and hasAnyAncestor(hasTestTag("colors")))

    /** Lets [millis] of real time pass for the effect loop, and runs its frames. */
    private fun run(millis: Long) {
        // The effect loop runs against real time, so the thread has to sleep first. idleFor then
        // advances the paused main looper by the same span, so the frames that were posted
        // actually run.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    @Test
    fun aColourGoesToTheSelectionLightsItsTileAndClearRemovesIt() {
        val ids = pars(2)
        console.tapIn("colors", "Vermelho")
        // Every selected par gets full red and no blue from the red tile.
        ids.forEach { assertEquals(255, level(it, ChannelRole.RED)); assertEquals(0, level(it, ChannelRole.BLUE)) }
        colorTile("Vermelho").assertIsSelected()
        console.tapIn("colors", "Limpar")
        ids.forEach { assertEquals(0, level(it, ChannelRole.RED)) }
        colorTile("Vermelho").assertIsNotSelected()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the faders' labels widen them
    fun theDemoRigsManyFadersLeaveThePaletteItsRoom() {
        console.pastSplash().tap("PROJETOS")
        console.openDemo()
        console.tap("Efeitos")
        // At least 56 dp wide, even with the demo rig's many channel faders on the same page.
        colorTile("Verde").assertIsDisplayed().assertWidthIsAtLeast(56.dp)
    }

    @Test
    fun aChaseMovesOverTimeAndFasterAtAHigherSpeed() {
        val ids = pars(4)
        fun steps(): Int {
            var last = -1
            var changes = 0
            // Samples the chase 20 times, 50 ms apart, and counts how often the index of the first
            // red-lit par changes. The first sample always counts, because last starts at −1.
            repeat(20) {
                run(50)
                val lit = ids.indexOfFirst { level(it, ChannelRole.RED) > 0 }
                if (lit != last) changes++
                last = lit
            }
            return changes
        }
        // Dragging Speed down first gives the slow reading, and dragging it up afterwards gives
        // the fast one.
        fader("Velocidade", 1)
        console.tapIn("effects", "Perseguição")
        val slow = steps()
        fader("Velocidade", -1)
        val fast = steps()
        // Over the same 1 s window, the fast chase must change its lit fixture more than three
        // times as often as the slow one.
        assertTrue("slow $slow, fast $fast", fast > slow + 3)
    }

    @Test
    fun aGradientGivesTheEndsTheStartAndEndColours() {
        val ids = pars(4)
        console.tapIn("effects", "Gradiente")
        console.tapIn("start", "Vermelho")
        console.tapIn("end", "Azul")
        console.tapIn("gradient", "Esquerda")
        console.tapIn("gradient", "Expandir")
        console.tapIn("gradient", "Iniciar")
        // ids.first() is the leftmost par at x 0.1 and ids.last() the rightmost at 0.9, so the two
        // ends get the start colour (red) and the end colour (blue).
        assertEquals(255 to 0, level(ids.first(), ChannelRole.RED) to level(ids.first(), ChannelRole.BLUE))
        assertEquals(0 to 255, level(ids.last(), ChannelRole.RED) to level(ids.last(), ChannelRole.BLUE))
    }

    @Test
    fun inspectingAColourListsItsFixturesAndRemovingOneTakesItOut() {
        // Destructures the two fixtures that pars(2) placed left and right.
        val (a, b) = pars(2)
        console.tapIn("colors", "Vermelho")
        // Holding the tile for 1.5 s opens its list of fixtures, with one row per held fixture
        // tagged by id.
        colorTile("Vermelho").performTouchInput { longClick(durationMillis = 1_500) }
        console.waitForIdle()
        console.onNode(hasTestTag("held:$b")).assertExists()
        console.tapIn("held:$a", "Remover")
        // After a is removed, only b is left in red.
        assertEquals(listOf(b), model.fixturesInColor("Vermelho").map { it.id })
    }

    @Test
    fun aRhythmFedABeatThroughTheMicrophoneMovesTheOutput() {
        val ids = pars(2)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A kick on every half second: 100 ms of an 80 Hz tone, then quiet, paced like a real mic.
        var sample = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(23)
                for (i in 0 until size) {
                    // At 44,100 samples per second, 22,050 samples is half a second and 4,410 is
                    // the first tenth of it, so a tone burst repeats every 0.5 s.
                    val inBeat = (sample % 22_050) < 4_410
                    buffer[offset + i] = if (inBeat) (sin(2 * PI * 80 * sample / 44_100.0) * 28_000).toInt().toShort() else 0
                    sample++
                }
                return size
            }
        })
        console.tapIn("effects", "Ritmo")
        val frames = mutableSetOf<List<Int>>()
        repeat(40) {
            run(50)
            // Stores the full level vector of both pars each frame. A set keeps only distinct
            // frames, so its size counts how many different outputs occurred over about 2 s.
            frames += ids.flatMap { id -> ChannelRole.entries.map { level(id, it) } }
        }
        // Stops the effect before the assertion, so a failure does not leave the rhythm's listener
        // running.
        console.runOnUiThread { model.stopEffect() }
        // More than two distinct frames means the beat kept changing the output, not just
        // switching it on once.
        assertTrue("frames ${frames.size}", frames.size > 2)
    }

    @Test
    fun aRhythmRestartedAtOnceKeepsOneListenerAndADeadMicrophoneEndsIt() {
        pars(2)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val dead = java.util.concurrent.atomic.AtomicBoolean()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Like a microphone's read, it takes its 23 ms whatever interrupts it.
                val end = System.nanoTime() + 23_000_000
                // Sleeps in 1 ms slices and swallows each interruption, so the read lasts the full
                // 23 ms.
                while (System.nanoTime() < end) runCatching { Thread.sleep(1) }
                return if (dead.get()) android.media.AudioRecord.ERROR_DEAD_OBJECT else size
            }
        })
        // Counts live threads named "dmxwifi-ritmo", the name the rhythm listener is expected to
        // carry.
        fun listeners() = Thread.getAllStackTraces().keys.count { it.name == "dmxwifi-ritmo" && it.isAlive }
        console.runOnUiThread { model.startEffect(EffectKind.RITMO) }
        // Stop and a fresh start in one UI task, straight after the first start.
        console.runOnUiThread { model.stopEffect(); model.startEffect(EffectKind.RITMO) }
        Thread.sleep(200)
        // After 200 ms only one listener may be alive, so the restart did not leave the first one
        // behind.
        assertEquals(1, listeners())
        dead.set(true)
        // Once reads return ERROR_DEAD_OBJECT, the listener must end on its own within 5 s, with
        // no stopEffect call.
        console.waitUntil(5_000) { listeners() == 0 }
        console.runOnUiThread { model.stopEffect() }
    }

    @Test
    fun presetsIntensityAndChannelFadersWriteTheSelection() {
        val ids = pars(2)
        // The preset's label can match more than one node, so only clickable ones are kept and the
        // first is scrolled into view before the click.
        console.onAllNodes(hasText(ShowCatalog.presetLabel(PresetKind.AZUL)) and hasClickAction()).onFirst().performScrollTo().performClick()
        console.waitForIdle()
        ids.forEach { assertEquals(255 to 0, level(it, ChannelRole.BLUE) to level(it, ChannelRole.RED)) }
        fader("Intensidade", 1)
        // Dragging the page's own Intensity fader fully down sets each selected par's dimmer to 0.
        ids.forEach { assertEquals(0, level(it, ChannelRole.DIMMER)) }
        fader(ShowCatalog.roleLabel(ChannelRole.RED), -1)
        // The red channel fader dragged fully up writes 255 to each selected par.
        ids.forEach { assertEquals(255, level(it, ChannelRole.RED)) }
    }

    @Test
    fun aGoboGoesOnTheSelectionAndItsClearTakesItOff() {
        console.pastSplash()
        console.runOnUiThread {
            // A single Moving beam, since Par LED is not used for gobos here.
            model.addFixture("Beam", model.show.value.types.first { it.name == "Moving beam" }.id, 3, 1, 1, false)
            model.selected.value = model.show.value.fixtures.map { it.id }.toSet()
        }
        console.tap("Efeitos")
        console.tapIn("gobos", "Estrela")
        // gobosOnSelection reports the one gobo now on the selection.
        assertEquals(setOf("Estrela"), model.gobosOnSelection())
        console.tapIn("gobos", "Limpar")
        assertTrue(model.gobosOnSelection().isEmpty())
    }

    @Test
    fun clearingTheSelectionsEffectsStopsThem() {
        pars(2)
        console.tapIn("effects", "Pulso")
        assertEquals(setOf(EffectKind.PULSO), model.effectsOnSelection())
        console.tapIn("effects", "Limpar")
        assertTrue(model.effectsOnSelection().isEmpty())
    }
}
