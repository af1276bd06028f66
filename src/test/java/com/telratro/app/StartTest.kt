/*
 * Checks the first screen after launch: the splash credit shows until pastSplash, then the page
 * bar appears with Configuração selected and Cenas not.
 */
package com.telratro.app

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class StartTest {
    @get:Rule val console = consoleRule()

    @Test
    fun launcherStartShowsThePageBarAfterTheSplashWithTheSetupPageOpen() {
        console.onNodeWithText("Desenvolvido por").assertExists()
        console.pastSplash()
        console.onNodeWithText("Desenvolvido por").assertDoesNotExist()
        console.onNodeWithText("Configuração").assertIsSelected()
        console.onNodeWithText("Cenas").assertIsNotSelected()
    }
}
