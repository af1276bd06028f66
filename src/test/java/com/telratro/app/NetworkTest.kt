/*
 * Checks Art-Net output against an ArtNetNode stub, reached after loopbackWifi has been set up
 * before the rule is built. One test searches, connects, writes a level and disconnects. The other
 * expects a connection to an address that no node answered from to be refused.
 */
package com.telratro.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.ArtNetNode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class NetworkTest {
    @get:Rule val console = run { loopbackWifi(); consoleRule() }

    @Test
    fun searchListsTheNodeAndConnectedLevelsReachItOnTheOutputsUniverse() {
        ArtNetNode().use { node ->
            console.pastSplash().tap("Buscar")
            console.waitForText("Lumikit PRO X4 · 127.0.0.2")
            console.tap("Lumikit PRO X4 · 127.0.0.2")
            console.tap("Conectar")
            console.waitForText("Conectado em 127.0.0.2", substring = true)
            // Output 3 (index 3) goes to the factory universe 4.
            console.runOnUiThread { console.model.setDmxChannel(3, 10, 200) }
            // DMX channel 10 is 1-based, so it appears at byte index 9 of universe 4's frame.
            console.waitUntil(10_000) { node.frame(4)?.get(9) == 200.toByte() }
            // Index 8, which is channel 9, stays 0, so only the written channel changed.
            assertEquals(0, node.frame(4)!![8].toInt())
            console.tap("Desconectar")
            console.waitForText("Desconectado", substring = true)
        }
    }

    @Test
    fun connectingToAnAddressNoNodeAnsweredFromIsRefused() {
        console.pastSplash()
        console.type("IP da interface", "127.0.0.9")
        console.tap("Conectar")
        console.waitForText("Busque a Lumikit PRO X4 e toque nela na lista antes de conectar.")
    }
}
