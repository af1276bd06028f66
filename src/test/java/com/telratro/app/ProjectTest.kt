/*
 * Robolectric UI tests for the projects desk. They cover saving, listing, opening, replacing and
 * deleting projects; export and open through the system document picker; timed auto-save; opening
 * from a removable USB volume; and importing onto the rig in use. Saved projects are checked by
 * decoding the files under filesDir/projetos directly with ShowCodec. Picker requests are answered
 * through Robolectric's shadow of the activity. The import tests expect the incoming fixtures to
 * become the show's fixtures, the previous ones to be kept as houseFixtures, and the routing page
 * to open.
 */
package com.telratro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import androidx.compose.ui.test.hasTestTag
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ProjectTest {
    /**
     * No loopbackWifi here: no test in this class connects to an Art-Net node.
     */
    @get:Rule val console = consoleRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val fixtures get() = console.model.show.value.fixtures

    private fun projectsDesk() {
        console.pastSplash().tap("PROJETOS")
    }

    private fun saveAs(name: String) {
        console.type("Nome", name)
        console.tap("Salvar projeto")
    }

    /** Answers the document picker the desk just opened with [uri]. */
    private fun pick(uri: Uri) {
        // Takes the next activity started for a result and delivers RESULT_OK with uri as the
        // intent data; if nothing was started, the request is null and the call fails.
        val shadow = shadowOf(console.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        console.waitForIdle()
    }

    private fun savedProject(name: String) =
        ShowCodec.decode(File(app.filesDir, "projetos/$name.json").readText())

    @Test
    fun anUnreadableSavedShowIsKeptAsideWhenTheConsoleStarts() {
        // The text stops mid-array, so it cannot decode; after launch the same text must be found
        // in show.json.bad.
        File(app.filesDir, "show.json").writeText("{\"fixtures\":[")
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { it.onActivity(::showViewModel) }
        assertEquals("{\"fixtures\":[", File(app.filesDir, "show.json.bad").readText())
    }

    @Test
    fun twoSavedProjectsAreListedAndOpeningOneRestoresItsFixtures() {
        projectsDesk()
        console.openDemo()
        assertEquals(ShowCatalog.demo().fixtures, fixtures)
        // Beta is saved after Novo projeto has emptied the rig; opening Alpha needs a confirmation
        // before the demo fixtures return.
        saveAs("Alpha")
        console.tap("Novo projeto")
        console.tapIn("confirm", "Novo projeto")
        assertTrue(fixtures.isEmpty())
        saveAs("Beta")
        console.onNode(hasTestTag("project:Alpha")).assertExists()
        console.onNode(hasTestTag("project:Beta")).assertExists()
        console.tapIn("project:Alpha", "Abrir")
        console.tapIn("confirm", "Abrir")
        assertEquals(ShowCatalog.demo().fixtures, fixtures)
    }

    @Test
    fun savingOverAnExistingNameAsksBeforeReplacingIt() {
        projectsDesk()
        // This first Alpha is saved before the demo is opened, so its file has no fixtures. The
        // cancelled overwrite must leave it empty, and the confirmed one must write the demo's 68.
        saveAs("Alpha")
        console.openDemo()
        saveAs("Alpha")
        console.waitForText("O projeto Alpha já existe. Substituir?")
        console.tapIn("confirm", "Cancelar")
        assertTrue(savedProject("Alpha").fixtures.isEmpty())
        console.tap("Salvar projeto")
        console.tapIn("confirm", "Substituir")
        assertEquals(68, savedProject("Alpha").fixtures.size)
    }

    @Test
    fun theDemoProjectCannotBeDeleted() {
        projectsDesk()
        // Even after the delete is confirmed, the desk must answer with this message and keep DEMO
        // listed.
        console.tapIn("project:DEMO", "Excluir")
        console.tapIn("confirm", "Excluir")
        console.waitForText("O projeto DEMO é fixo.")
        console.onNode(hasTestTag("project:DEMO")).assertExists()
    }

    @Test
    fun anExportedProjectOpensBackAsTheSameShow() {
        val document = Uri.fromFile(File(app.cacheDir, "export.json"))
        projectsDesk()
        console.openDemo()
        // The comparison is on encoded text, so everything the codec writes must survive the
        // export and reopening, not only the fixtures.
        val before = ShowCodec.encode(console.model.show.value)
        console.tap("Exportar projeto")
        // The same file Uri answers the export picker now and the open picker after the rig is
        // cleared.
        pick(document)
        console.tap("Novo projeto")
        console.tapIn("confirm", "Novo projeto")
        console.tap("Abrir projeto")
        pick(document)
        assertEquals(before, ShowCodec.encode(console.model.show.value))
    }

    @Test
    fun autoSaveRewritesTheNamedProjectAfterTheInterval() {
        projectsDesk()
        console.openDemo()
        saveAs("Alpha")
        // Sets a one-minute interval. Right after the deletion the file still holds 68 fixtures;
        // after the looper idles 61 s it must hold 67.
        console.tap("1 min")
        console.runOnUiThread { console.model.deleteFixtures(listOf(fixtures.first().id)) }
        assertEquals(68, savedProject("Alpha").fixtures.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(67, savedProject("Alpha").fixtures.size)
    }

    @Test
    fun aProjectOnAUsbDriveOpensAsTheShow() {
        val drive = File(app.cacheDir, "usb").apply { mkdirs() }
        File(drive, "show.json").writeText(ShowCodec.encode(ShowCatalog.demo()))
        val storage = app.getSystemService(StorageManager::class.java)!!
        // Registers a mounted, removable, non-primary volume rooted at cache/usb through
        // Robolectric's storage manager shadow; its show.json holds the encoded demo.
        shadowOf(storage).addStorageVolume(
            StorageVolumeBuilder("usb-1", drive, "USB", Process.myUserHandle(), "mounted").setIsPrimary(false).setIsRemovable(true).build()
        )
        projectsDesk()
        console.tapIn("usb:show.json", "Abrir")
        assertEquals(ShowCatalog.demo().fixtures, fixtures)
    }

    @Test
    fun aShowInTheConsolesOwnFormatIsImportedOntoTheHouseRig() {
        val show = ShowCatalog.demo().let { it.copy(fixtures = it.fixtures.take(2), scenes = emptyList()) }
        val file = File(app.cacheDir, "festa.json").apply { writeText(ShowCodec.encode(show)) }
        projectsDesk()
        console.openDemo()
        console.tap("Importar MA2 · MA3")
        pick(Uri.fromFile(file))
        assertEquals(show.fixtures, fixtures)
        // The rig that was open, the demo, must be kept as houseFixtures, with the routing page
        // left open.
        assertEquals(ShowCatalog.demo().fixtures, console.model.show.value.houseFixtures)
        assertTrue(console.model.routeOpen.value)
    }

    @Test
    fun anotherSavedProjectIsMergedOntoTheRigInUse() {
        console.pastSplash()
        console.runOnUiThread {
            // A Par LED set named Casa forms the rig in use; after DEMO is imported it must
            // reappear as houseFixtures.
            console.model.addFixture("Casa", console.model.show.value.types.first { it.name == "Par LED" }.id, 0, 1, 2, false)
        }
        val house = fixtures
        console.tap("PROJETOS")
        console.tapIn("project:DEMO", "Importar")
        assertEquals(ShowCatalog.demo().fixtures, fixtures)
        assertEquals(house, console.model.show.value.houseFixtures)
        assertTrue(console.model.routeOpen.value)
    }
}
