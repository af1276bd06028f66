/*
 * Tests the About screen's update lookup under Robolectric. Each test points AppUpdate.source at a
 * loopback UpdateServer or at an address with no server, opens the screen through the console rule
 * and waits for the Portuguese status text that appears. The first test also checks that the
 * offered package reaches the installer.
 */
package com.telratro.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.UpdateServer

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AboutTest {
    @get:Rule val console = consoleRule()

    private fun openAbout() {
        console.pastSplash().tap("dmxwifi")
    }

    private fun waitForText(text: String) {
        console.waitUntil(10_000) { console.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aNewerReleaseIsOfferedAndUpdatingHandsThePackageToTheInstaller() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Lets the shadowed package manager report that this app may request package installs
        // before the update flow runs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        UpdateServer(21, "1.20", byteArrayOf(1, 2, 3)).use { server ->
            AppUpdate.source = server.url
            openAbout()
            waitForText("Atualização 1.20 disponível.")
            console.tap("Atualizar")
            waitForText("Confirme a instalação da versão 1.20.")
            // The started intent is the installer hand-off: ACTION_VIEW with the package-archive
            // type, and its data URI reads back the served bytes.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("application/vnd.android.package-archive", started.type)
            val bytes = app.contentResolver.openInputStream(started.data!!)!!.use { it.readBytes() }
            assertEquals(listOf<Byte>(1, 2, 3), bytes.toList())
        }
    }

    @Test
    fun theSameReleaseIsReportedAsUpToDate() {
        // Serving the build's own version code and name makes the published release equal to the
        // installed one.
        UpdateServer(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, byteArrayOf(0)).use { server ->
            AppUpdate.source = server.url
            openAbout()
            // The key is busy until the first lookup finishes.
            console.waitUntil(10_000) {
                console.onAllNodes(hasText("Atualizar") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
            }
            console.tap("Atualizar")
            waitForText("Já está na última versão (1.19).")
        }
    }

    @Test
    fun anUnreachableSiteShowsTheLookupFailure() {
        // Nothing in this test serves port 9 on loopback, so the lookup fails.
        AppUpdate.source = "http://127.0.0.1:9/release.json"
        openAbout()
        waitForText("Não foi possível consultar a versão no site.")
    }
}
