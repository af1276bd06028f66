/*
 * Robolectric UI tests for linking imported fixtures to the house rig. importShow builds a house
 * rig of pars, writes a show with two other pars to a cache file and answers the import picker
 * with it, which opens the routing page. A link is made by tapping an imported tile and then a
 * house tile. Salvar stores the link as a FixtureRoute, and Cancelar stores nothing. The last test
 * connects to the Art-Net stub and checks that locating a house fixture drives its output.
 */
package com.telratro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.FixtureRoute
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ArtNetNode
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class RouteTest {
    @get:Rule val console = run { loopbackWifi(); consoleRule() }

    private val model get() = console.model
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The house rig is two pars; a show file with two other pars is imported through the picker. */
    private fun importShow() {
        console.pastSplash()
        console.runOnUiThread {
            // The house rig and the imported file both take the Par LED type id from
            // ShowCatalog.empty(), so both sides hold the same kind of fixture.
            model.addFixture("Casa", ShowCatalog.empty().types.first { it.name == "Par LED" }.id, 0, 1, 2, false)
            model.moveFixtures(setOf(model.show.value.fixtures.last().id), 0.7f, 0.5f)
        }
        val show = ShowCatalog.empty().let { empty ->
            val rgb = empty.types.first { it.name == "Par LED" }.id
            empty.copy(fixtures = listOf(
                com.telratro.app.show.Fixture("f1", "Festa 1", rgb, 1, 1, 0.1f, 0.1f),
                com.telratro.app.show.Fixture("f2", "Festa 2", rgb, 1, 5, 0.9f, 0.9f),
            ))
        }
        val file = File(app.cacheDir, "festa.json").apply { writeText(ShowCodec.encode(show)) }
        console.tap("PROJETOS")
        console.tap("Importar MA2 · MA3")
        val shadow = shadowOf(console.activity)
        // Answers the picker the import just opened with the file, as RESULT_OK.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        console.waitForIdle()
    }

    private fun tile(name: String) {
        console.onNode(hasText(name)).performTouchInput { click() }
        console.waitForIdle()
    }

    /**
     * Finds a house fixture's id by name so the expected route matches the tapped tile; first
     * throws if the name is absent.
     */
    private fun house(name: String) = model.show.value.houseFixtures.first { it.name == name }.id

    @Test
    fun anImportedShowOpensTheRoutingPageAndASavedLinkIsInTheRoutes() {
        importShow()
        assertTrue(model.routeOpen.value)
        console.onNode(hasText("Desvincular")).assertExists()
        tile("Festa 1")
        tile("Casa 2")
        console.tap("Salvar")
        // The link pairs the imported id f1 with the house fixture tapped second, and saving must
        // close the routing page.
        assertEquals(listOf(FixtureRoute("f1", house("Casa 2"))), model.show.value.routes)
        assertTrue(!model.routeOpen.value)
    }

    @Test
    fun cancelLeavesTheRoutesAsTheyWere() {
        importShow()
        tile("Festa 1")
        tile("Casa 1")
        console.tap("Cancelar")
        assertTrue(model.show.value.routes.isEmpty())
    }

    @Test
    fun locatingAHouseFixtureLightsItsOutputAndASecondTapClearsIt() = ArtNetNode().use { node ->
        importShow()
        // Closes the routing page the import opened before connecting to the node.
        console.runOnUiThread { model.cancelRoute() }
        console.connectTo(node)
        console.tap("PROJETOS")
        console.tap("Mapa local")
        tile("Casa 1")
        // Locating Casa 1 must put 255 on byte 1 of universe 0 (masked, since bytes are signed),
        // and a second tap must bring it back to 0.
        console.waitUntil(5_000) { node.frame(0)?.get(1)?.toInt()?.and(255) == 255 }
        tile("Casa 1")
        console.waitUntil(5_000) { node.frame(0)?.get(1)?.toInt() == 0 }
    }
}
