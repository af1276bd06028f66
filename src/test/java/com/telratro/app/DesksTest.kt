/*
 * Drives the type editor, channel tester and language page with taps, typing and drags under
 * Robolectric, then checks the outcome in the model's show or DMX levels rather than only on
 * screen. Every test first calls pastSplash and then opens one page. The types getter rereads the
 * current show on each use, so an assertion always sees the state left by the last action.
 */
package com.telratro.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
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
class DesksTest {
    @get:Rule val console = consoleRule()

    /**
     * A getter rather than a stored value, so each read picks up the show as it stands after the
     * latest save.
     */
    private val types get() = console.model.show.value.types

    @Test
    fun aCreatedTypeIsListedAndKeepsAReorderOfItsChannels() {
        console.pastSplash().tap("TIPOS DE APARELHOS")
        console.tap("INCLUIR")
        console.type("Nome do tipo", "Barra LED")
        // Each tap adds one channel to the draft, so three taps give three channels, which take
        // the default roles checked below in the order they were added.
        repeat(3) { console.tap("Incluir") }
        console.tap("Salvar")
        // single also fails the test if saving made a duplicate type with this name.
        val created = types.single { it.name == "Barra LED" }
        assertEquals(listOf(ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN), created.channels.map { it.role })
        // Opens the editor of the saved type, found through the test tag built from its name.
        console.tapIn("type:Barra LED", "Editar")
        // The first channel's handle dragged down past one row lands it second.
        console.onNode(hasTestTag("drag") and hasAnyAncestor(hasTestTag("channel:0")))
            .performTouchInput { swipeDown(centerY, centerY + 90f * density) }
        console.waitForIdle()
        console.tap("Salvar")
        // After the drag the first two roles have traded places and GREEN stays last, which shows
        // the new order was saved and not only drawn.
        assertEquals(listOf(ChannelRole.RED, ChannelRole.DIMMER, ChannelRole.GREEN),
            types.single { it.name == "Barra LED" }.channels.map { it.role })
    }

    @Test
    fun typesInUseOrWithoutNameOrChannelsAreRefused() {
        console.pastSplash().tap("PROJETOS")
        console.openDemo()
        console.tap("TIPOS DE APARELHOS")
        // Picks the first type that at least one demo fixture still refers to, so deleting it has
        // to be refused.
        val used = types.first { type -> console.model.show.value.fixtures.any { it.typeId == type.id } }
        console.tapIn("type:${used.name}", "Excluir")
        console.tapIn("confirm", "Excluir")
        console.waitForText("Esse tipo ainda tem aparelhos incluídos.")
        // The type is still in the show after the refusal, so the confirm dialog alone did not
        // remove it.
        assertTrue(types.any { it.id == used.id })
        console.tap("INCLUIR")
        // Saving a draft that is still empty, with no name and no channels, must raise the message
        // below.
        console.tap("Salvar")
        console.waitForText("O tipo precisa de nome e de ao menos um canal.")
    }

    @Test
    fun aTesterLevelGoesLiveAndClearingZeroesIt() {
        console.pastSplash().tap("TESTAR CANAIS")
        // Choosing "Universo 2" makes the tester write to universe index 1, which is the index
        // dmxLevel reads below.
        console.tap("Universo 2")
        console.type("Canais", "10")
        // Fader tags pad the channel number to three digits, so channel 10 is "fader:010".
        console.onNode(hasTestTag("fader:010")).performTouchInput { swipeUp() }
        console.waitForIdle()
        assertTrue(console.model.dmxLevel(1, 10) > 0)
        console.tap("Zerar tudo")
        // "Zerar tudo" brings the same channel back to exactly 0.
        assertEquals(0, console.model.dmxLevel(1, 10))
    }

    @Test
    fun aSavedChannelNoteIsListed() {
        console.pastSplash().tap("TESTAR CANAIS")
        // Before saving, the tester row for channel 3 has no note node.
        console.onNode(hasAnyAncestor(hasTestTag("tester:3")) and hasTestTag("note")).assertDoesNotExist()
        console.tapIn("tester:3", "Anotações")
        console.type("Nome do canal", "Fumaça palco")
        console.tap("Fumaça")
        console.tapIn("note", "Salvar")
        // The saved note is listed as the padded channel number, a middle dot, then the name typed
        // above.
        console.onNodeWithText("Canal 003 · Fumaça palco").assertExists()
    }

    @Test
    fun englishChangesTheLabelsAtOnceAndStaysForTheNextStart() {
        console.pastSplash().tap("IDIOMA")
        console.tap("English")
        console.onNodeWithText("Setup").assertExists()
        // Resets only the shared in-memory value. After the activity is recreated, English can
        // only return from what the language page stored.
        I18n.lang.value = AppLang.PT
        console.activityRule.scenario.recreate()
        console.pastSplash()
        console.onNodeWithText("Setup").assertExists()
        assertEquals(AppLang.EN, I18n.lang.value)
        // Puts the shared language back, since I18n.lang lives beyond this test.
        I18n.lang.value = AppLang.PT
    }

    @Test
    fun typesComeFromAPickedFileAndChannelNotesFillTheDraft() {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = java.io.File(app.cacheDir, "tipos.json")
        // Writes a catalog holding a single "Fresnel" type, with one dimmer channel, as the JSON
        // file that the picker will hand back.
        file.writeText(com.telratro.app.show.ShowCodec.encode(com.telratro.app.show.ShowCatalog.empty().copy(
            types = listOf(com.telratro.app.show.FixtureType("t1", "Fresnel", listOf(com.telratro.app.show.ChannelDef("Dimmer", ChannelRole.DIMMER)))),
        )))
        console.pastSplash()
        // Notes go on universe 0 at channels 10 and 12, leaving channel 11 without a note.
        console.runOnUiThread {
            console.model.saveChannelNote(0, 10, ChannelRole.PAN, "Pan")
            console.model.saveChannelNote(0, 12, ChannelRole.TILT, "Tilt")
        }
        console.tap("TIPOS DE APARELHOS")
        console.tap("Importar aparelho")
        val shadow = org.robolectric.Shadows.shadowOf(console.activity)
        // Answers the file picker the page just launched by returning the JSON file's Uri with
        // RESULT_OK, as a user picking that file would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(file)))
        console.waitForIdle()
        assertTrue(types.any { it.name == "Fresnel" })
        console.tap("INCLUIR")
        console.type("Nome do tipo", "Anotado")
        console.tap("Importar anotações Universo 1")
        console.tap("Salvar")
        // Importing the notes of universe 0, labelled "Universo 1", fills channels 10 to 12: PAN
        // from the note on 10, OTHER for 11, which has no note, and TILT from the note on 12.
        assertEquals(listOf(ChannelRole.PAN, ChannelRole.OTHER, ChannelRole.TILT), types.single { it.name == "Anotado" }.channels.map { it.role })
    }
}
