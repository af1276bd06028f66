package com.telratro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The live console activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockConsoleOrientation()
        // Restore the saved language before the first frame.
        I18n.load(this)
        // Handle any install result carried by the launching intent.
        AppUpdate.handleInstall(this, intent)
        // Draw edge to edge and hide the system bars until swiped in.
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            // Swiped-in bars show only briefly and hide again by themselves, so the console stays
            // full screen.
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
        setContent { VmbController() }
    }

    /**
     * A new intent delivered to this instance is kept and checked for an install result.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, later reads of the activity's intent would still return the launching
        // intent, not this newer one.
        setIntent(intent)
        AppUpdate.handleInstall(this, intent)
    }
}
