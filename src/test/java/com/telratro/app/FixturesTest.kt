/*
 * Patches, edits, deletes and locates fixtures on the Aparelhos page, and checks each result in
 * the show held by console.model. patch fills the add form: it leaves the offered DMX address
 * unless one is given, and confirms with "Incluir". choose taps a fixture's floor tag to select
 * it, and a second tap on the same tag is used to add more fixtures to the selection. show rereads
 * the model's show on each use, so checks reflect the latest save.
 */
package com.telratro.app

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.ChannelRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FixturesTest {
    @get:Rule val console = consoleRule()

    private val show get() = console.model.show.value

    private fun patch(type: String, quantity: Int, address: Int? = null) {
        console.tapIn("add", type)
        // Without an address the form keeps the one it offers, which is what lets a batch land on
        // the next free channel.
        address?.let { console.type("Endereço DMX", "$it") }
        console.type("Quantidade", "$quantity")
        console.tapIn("add", "Incluir")
    }

    private fun choose(id: String) {
        console.onNode(hasTestTag("fixture:$id")).performClick()
        console.waitForIdle()
    }

    private fun fixturesPage() {
        console.pastSplash().tap("Aparelhos")
    }

    @Test
    fun aBatchIsPatchedOneAfterAnotherAndTheNextFreeAddressIsOffered() {
        fixturesPage()
        patch("Par LED", 3)
        val size = show.types.single { it.name == "Par LED" }.channels.size
        // A batch of three lands back to back. With a type of size 8, the addresses would be 1, 9
        // and 17.
        assertEquals(listOf(1, 1 + size, 1 + 2 * size), show.fixtures.map { it.address })
        // The address field now offers the first channel after the batch: 1 + 3·size, which would
        // be 25 for size 8.
        console.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("field:Endereço DMX"))).assertTextEquals("${1 + 3 * size}")
    }

    @Test
    fun addingOverUsedChannelsAsksAndAddsOnlyWhenConfirmed() {
        fixturesPage()
        patch("Par LED", 1)
        // A second par forced onto address 1 overlaps the first, so a confirmation dialog must
        // appear before anything is added.
        patch("Par LED", 1, address = 1)
        console.waitForText("Canais sobrepostos", substring = true)
        console.tapIn("confirm", "Cancelar")
        // Cancelling leaves only the first fixture.
        assertEquals(1, show.fixtures.size)
        console.tapIn("add", "Incluir")
        console.tapIn("confirm", "Incluir")
        // Confirming the second attempt adds the overlapping fixture, so both start at address 1.
        assertEquals(listOf(1, 1), show.fixtures.map { it.address })
    }

    @Test
    fun anEditThatMovesAFixtureIsSaved() {
        fixturesPage()
        patch("Par LED", 1)
        choose(show.fixtures.single().id)
        console.tapIn("edit", "Universo 2")
        console.type("Endereço DMX", "100")
        console.tapIn("edit", "Salvar")
        // "Universo 2" is saved as output index 1, together with the new address 100.
        assertEquals(1 to 100, show.fixtures.single().let { it.output to it.address })
    }

    @Test
    fun savedDefaultsAreKeptAsTheCodeCleansThem() {
        fixturesPage()
        patch("Moving wash", 1)
        val type = show.types.single { it.name == "Moving wash" }
        val dimmer = type.channels.indexOfFirst { it.role == ChannelRole.DIMMER }
        val pan = type.channels.indexOfFirst { it.role == ChannelRole.PAN }
        choose(show.fixtures.single().id)
        // Scrolls the edit list until the default row for that channel is composed, then returns
        // the text field inside that row.
        fun field(index: Int) = console.onNode(hasTestTag("edit")).performScrollToNode(hasTestTag("default:$index"))
            .let { console.onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("default:$index"))) }
        field(dimmer).performTextReplacement("200")
        field(pan).performTextReplacement("50")
        // Sets invert on the pan channel. The comment below gives which channels keep it.
        console.tapIn("default:$pan", "Inverter")
        // Returns the edit list to its first item before "Salvar" is tapped.
        console.onNode(hasTestTag("edit")).performScrollToIndex(0)
        console.tapIn("edit", "Salvar")
        val saved = show.fixtures.single()
        assertEquals(200, saved.defaults[dimmer])
        // Pan and tilt always start centred; invert stays only on pan, tilt and strobe.
        assertEquals(127, saved.defaults[pan])
        assertTrue(saved.invert[pan])
    }

    @Test
    fun deletingAsksFirstThenRemovesTheSelection() {
        fixturesPage()
        patch("Par LED", 2)
        // Choosing each fixture in turn leaves both selected, so the dialog names two.
        show.fixtures.forEach { choose(it.id) }
        console.tap("Excluir aparelho")
        console.waitForText("Apagar 2 aparelhos?")
        console.tapIn("confirm", "Apagar")
        assertTrue(show.fixtures.isEmpty())
    }

    @Test
    fun locateLightsTheFixtureAndASecondTapClearsIt() {
        fixturesPage()
        patch("Par LED", 1)
        choose(show.fixtures.single().id)
        console.tapIn("edit", "Localizar")
        // The first par sits at address 1 on universe 0, so locating it raises DMX channel 1 above
        // 0.
        assertTrue(console.model.dmxLevel(0, 1) > 0)
        console.tapIn("edit", "Localizar")
        // The second tap brings that channel back to 0.
        assertEquals(0, console.model.dmxLevel(0, 1))
    }

    @Test
    fun overlappingFixturesAreWarnedAndChannelsAreTestedByHand() {
        fixturesPage()
        patch("Par LED", 1)
        // A second par at address 3 overlaps the first whenever the type has more than two
        // channels. The confirm step then adds it, and the page warns that the fixtures share
        // channels.
        patch("Par LED", 1, address = 3)
        console.tapIn("confirm", "Incluir")
        console.waitForText("dividem canais", substring = true)
        val id = show.fixtures.first().id
        choose(id)
        console.onNode(hasTestTag("edit")).performScrollToNode(hasTestTag("default:1"))
        console.tapIn("default:1", "+")
        // One press of "+" on the default for channel index 1 raises that channel's level from 0
        // to 1.
        assertEquals(1, console.model.level(id, 1))
        // Channel index 1 of a fixture at address 1 is DMX channel 2, so its fader is "fader:002".
        // The swipe drags it 600 px up to full level.
        console.onAllNodes(hasTestTag("fader:002")).onFirst().performTouchInput { swipe(center, center + androidx.compose.ui.geometry.Offset(0f, -600f), 400) }
        console.waitForIdle()
        assertEquals(255, console.model.level(id, 1))
    }
}
