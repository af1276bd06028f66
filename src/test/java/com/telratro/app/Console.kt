package com.telratro.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule

/** The console as Android starts it: MainActivity from the launcher intent the manifest declares. */
fun launcherIntent(): Intent {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    return requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
}

typealias ConsoleRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

fun consoleRule(): ConsoleRule = AndroidComposeTestRule(ActivityScenarioRule(launcherIntent())) { rule ->
    var activity: MainActivity? = null
    rule.scenario.onActivity { activity = it }
    requireNotNull(activity)
}

/** Lets the splash pass. */
fun ConsoleRule.pastSplash(): ConsoleRule {
    mainClock.advanceTimeBy(2_500)
    waitForIdle()
    return this
}

val ConsoleRule.model: ShowViewModel
    get() = showViewModel(activity)

/** Taps the key with [text]; a plain text node when no key shows it. */
fun ConsoleRule.tap(text: String): SemanticsNodeInteraction {
    val keys = onAllNodes(hasText(text) and hasClickAction())
    val node = if (keys.fetchSemanticsNodes().size == 1) keys.onFirst() else onNodeWithText(text)
    return node.performClick().also { waitForIdle() }
}

/** Opens the DEMO project from the projects desk, confirming that it takes the console's place. */
fun ConsoleRule.openDemo() {
    tapIn("project:DEMO", "Abrir")
    tapIn("confirm", "Abrir")
}

/** The host's part for Art-Net: the shadowed Wi-Fi network gets a loopback IPv4 address. */
fun loopbackWifi() {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val cm = context.getSystemService(android.net.ConnectivityManager::class.java)!!
    val wifi = cm.allNetworks.first {
        cm.getNetworkCapabilities(it)?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true
    }
    val link = android.net.LinkProperties()
    link.addLinkAddress(android.net.LinkAddress("127.0.0.1/8"))
    org.robolectric.Shadows.shadowOf(cm).setLinkProperties(wifi, link)
}

/** Taps the key with [text] inside the element tagged [tag]. */
fun ConsoleRule.tapIn(tag: String, text: String) {
    val node = onNode(hasText(text) and hasClickAction() and hasAnyAncestor(hasTestTag(tag)))
    // Keys below the fold of a scrolling panel are brought into view first, as a user would.
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

/** Waits until some node shows [text]. */
fun ConsoleRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Replaces the text of the field labelled [label]. */
fun ConsoleRule.type(label: String, text: String) {
    onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("field:$label"))).performTextReplacement(text)
    waitForIdle()
}

/**
 * Searches the network desk for the stand-in node and connects to it, as a user does; the console
 * is left on the setup page. Needs [loopbackWifi] before the rule starts.
 */
fun ConsoleRule.connectTo(node: stubs.ArtNetNode) {
    tap("Configuração")
    tap("Buscar")
    waitForText("Lumikit PRO X4 · ${node.ip}")
    tap("Lumikit PRO X4 · ${node.ip}")
    tap("Conectar")
    waitForText("Conectado em", substring = true)
}
