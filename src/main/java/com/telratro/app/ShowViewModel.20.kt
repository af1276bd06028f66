package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine
import com.telratro.app.show.ShowFile
import kotlin.math.roundToInt

class ShowViewModel(app: Application) : AndroidViewModel(app) {
    // --- Show file -----------------------------------------------------------
    private var houseLocked = false
    private val show: MutableState<ShowFile> = mutableStateOf(ShowCatalog.empty())
    /**
     * One 512-byte DMX universe per output port. The output index selects the array, so only
     * outputs 0 and 1 exist.
     */
    private val houseLive = arrayOf(ByteArray(512), ByteArray(512))
    private val live = arrayOf(ByteArray(512), ByteArray(512))
    private val armedShow = mutableSetOf<String>()
    private val blackout: MutableState<Boolean> = mutableStateOf(false)     // master blackout: Pan/Tilt only
    private val master: MutableIntState = mutableIntStateOf(255)        // house-only master dimmer 0-255
    private val smoke: MutableIntState = mutableIntStateOf(0)            // house-only smoke 0-255 (DMX role FUMACA)
    private val strobe: MutableIntState = mutableIntStateOf(0)           // house-only strobe 0-255 (DMX role STROBE)
    private val locatedHouse: MutableState<String?> = mutableStateOf(null)  // identify: hold this house fixture at its locate levels

    // --- Live playback -------------------------------------------------------
    // Returns the frame to GO to the output port [output].
    private fun houseFrame(output: Int): ByteArray {
        // Layer order matters: routed show values, then blackout or master, then smoke, locate,
        // invert, tester hold, and RESET hold last. Each later step overwrites the ones before it.
        val s = show.value
        // Live layer INTO the house layer (by match, ONLY if armed). Remap by role
        val hframe = houseLive[output].copyOf()
        if (!houseLocked && armedShow.isNotEmpty()) {
            val showTypes = s.types.associateBy { it.id }
            val houseTypes = s.houseTypes.associateBy { it.id }
            for (hf in s.houseFixtures.filter { it.output == output }) {
                // Only the first route for a house fixture is used.
                val route = s.routes.find { it.houseFixtureId == hf.id } ?: continue
                if (route.showFixtureId !in armedShow) continue
                val sf = s.fixtures.find { it.id == route.showFixtureId } ?: continue
                val st = showTypes[sf.typeId] ?: continue
                val ht = houseTypes[hf.typeId] ?: continue
                val desired = ShowEngine.read(live, sf, st.channels.size)
                // Addresses are 1-based, so address 1 is index 0. Address 0 or below skips the
                // fixture.
                val start = hf.address - 1
                if (start < 0) continue
                // Channels past the end of the universe read as 0, and writes to them are dropped.
                val current = IntArray(ht.channels.size) { if (start + it in hframe.indices) hframe[start + it].toInt() and 0xff else 0 }
                ShowEngine.remapRoles(st, desired, ht, current)
                current.forEachIndexed { i, v -> if (start + i in hframe.indices) hframe[start + i] = v.coerceIn(0, 255).toByte() }
            }
            // Routed show values persist into the house layer, so they stay after the show fixture
            // is disarmed.
            hframe.copyInto(houseLive[output])
        }
        // Blackout, master, sliders, locate and invert act only on this second copy. They never
        // reach houseLive, so clearing blackout or raising master brings back the stored levels.
        val frame = hframe.copyOf()
        val hf = s.houseFixtures
        val ht = s.houseTypes.associateBy { it.id }
        if (blackout.value) {
            // BLACKOUT ALL: zero EVERYTHING within this output EXCEPT Pan/Tilt (so the
            // intensity goes off but the head keeps moving).
            val keep = BooleanArray(frame.size)
            for (f in hf.filter { it.output == output }) {
                val t = ht[f.typeId] ?: continue
                val base = f.address - 1
                if (base < 0) continue
                t.channels.forEachIndexed { i, c ->
                    if (base + i in keep.indices &&
                        (c.role == ChannelRole.PAN || c.role == ChannelRole.TILT)) keep[base + i] = true
                }
            }
            for (i in frame.indices) if (!keep[i]) frame[i] = 0
        } else {
            // Master = house dimmer: scale ONLY the DIMMER channels by master/255.
            // 255 doesn't touch them. STROBE/SMOKE are set from their sliders (not affected by master).
            val scale = master.intValue / 255.0
            for (f in hf.filter { it.output == output }) {
                val t = ht[f.typeId] ?: continue
                val base = f.address - 1
                if (base < 0) continue
                // At master 255 the scale is 1.0 and dimmers are left alone. Example: master 128
                // gives a scale of about 0.502, so 200 becomes 100.
                if (scale < 0.999) t.channels.forEachIndexed { i, c ->
                    if (c.role == ChannelRole.DIMMER && base + i in frame.indices) {
                        val v = frame[base + i].toInt() and 0xFF
                        frame[base + i] = (v * scale).roundToInt().coerceIn(0, 255).toByte()
                    }
                }
                val sm = smoke.intValue.coerceIn(0, 255)
                val st = strobe.intValue.coerceIn(0, 255)
                // Slider values overwrite STROBE and FUMACA even at 0, whatever the house layer
                // holds.
                t.channels.forEachIndexed { i, c ->
                val v = when (c.role) {
                        ChannelRole.STROBE -> st   // strobe slider
                        ChannelRole.FUMACA -> sm
                        else -> null
                    }
                        if (v != null && base + i in frame.indices) frame[base + i] = v.toByte()
                }
            }
        }
        // Smoke at its slider value (also during blackout; not affected by master).
        val sm2 = smoke.intValue.coerceIn(0, 255)
        // During blackout, this puts back the smoke level that the zeroing cleared.
        for (f in hf.filter { it.output == output }) {
            val t = ht[f.typeId] ?: continue
            val base = f.address - 1
            if (base < 0) continue
            t.channels.forEachIndexed { i, c ->
                if (c.role == ChannelRole.FUMACA && base + i in frame.indices) frame[base + i] = sm2.toByte()
            }
        }
        // Identify the located house fixture on this output.
        locatedHouse.value?.let { hid ->
            hf.firstOrNull { it.id == hid && it.output == output }?.let { f ->
                ht[f.typeId]?.let { t ->
                    val base = f.address - 1
                    if (base >= 0) {
                        // Locate levels are computed from the house layer's values;
                        // every channel except RESET gets them.
                        val cur = IntArray(t.channels.size) { if (base + it in hframe.indices) hframe[base + it].toInt() and 0xff else 0 }
                        val loc = ShowEngine.locateLevels(t, cur)
                        loc.forEachIndexed { i, v -> if (t.channels.getOrNull(i)?.role != ChannelRole.RESET && base + i in frame.indices) frame[base + i] = v.coerceIn(0, 255).toByte() }
                    }
                }
            }
        }
        // INVERT the pan/tilt/strobe channels flagged on the fixture (per channel, not the whole fixture).
        for (f in hf.filter { it.output == output }) {
            val t = ht[f.typeId] ?: continue
            val base = f.address - 1
            if (base < 0) continue
            t.channels.forEachIndexed { i, c ->
                if (c.role == ChannelRole.PAN || c.role == ChannelRole.TILT || c.role == ChannelRole.STROBE) {
                    // A missing invert flag counts as false. Inverting maps 200 to 55. This runs
                    // after locate, so located Pan/Tilt is inverted too.
                    if (f.invert.getOrElse(i) { false }) {
                        val p = base + i
                        if (p in frame.indices) frame[p] = (255 - (frame[p].toInt() and 0xff)).toByte()
                    }
                }
            }
        }
        applyTesterHold(frame, output)
        // HOLD RESET: runs after everything that touched the frame.
        ShowEngine.holdReset(frame, output, hf, ht)
        return frame
    }

}
