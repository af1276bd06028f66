package com.telratro.app.show

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

class RhythmEar {

    /** Classe de nota estável do baixo (0..11). */
    var noteClass: Int = 0
        private set
    /** Quantas vezes uma célula de ritmo nova travou. */
    var grooveCount: Int = 0
        private set

    // ── Janela circular de áudio ───────────────────────────────────────────
    private val window = ShortArray(SIZE)
    private val ordered = ShortArray(SIZE)
    private var windowAt = 0
    private var windowFill = 0

    // ── Histórico de onsets ────────────────────────────────────────────────
    private val kickHist = FloatArray(HIST)    // 0..1
    private val snareHist = FloatArray(HIST)   // 0..1
    private var histAt = 0
    private var histFill = 0
    private var pendingHash = 0                // célula candidata
    private var pendingHits = 0
    private var lockedHash = 0                 // última célula travada
    private var pendingClass = 0               // classe de nota candidata
    private var pendingHold = 0

    fun reset() {
        windowAt = 0; windowFill = 0
        histAt = 0; histFill = 0
        pendingHash = 0; pendingHits = 0; lockedHash = 0
        pendingClass = 0; pendingHold = 0
        noteClass = 0; grooveCount = 0
    }

    fun push(samples: ShortArray, length: Int, rate: Int, kick: Float, snare: Float) {
        val n = minOf(length, samples.size)
        if (n <= 0) return
        // Ring buffer: once windowFill reaches SIZE (8192), each new sample overwrites the oldest.
        for (i in 0 until n) { window[windowAt] = samples[i]; windowAt = (windowAt + 1) % SIZE; if (windowFill < SIZE) windowFill++ }
        val have = copyWindow()
        // At rate 48000 this needs 4000 samples.
        if (have >= rate / 12) hearBass(ordered, have, rate)   // ao menos 1/12 s de áudio
        // Clamped so onsetAt and the phase thresholds work in 0..1.
        kickHist[histAt] = kick.coerceIn(0f, 1f); snareHist[histAt] = snare.coerceIn(0f, 1f)
        histAt = (histAt + 1) % HIST; if (histFill < HIST) histFill++
        hearPattern()
    }

    private fun hearBass(samples: ShortArray, length: Int, rate: Int) {
        // Goertzel em 36 notas (3 oitavas × 12), somadas por classe com peso de oitava.
        val chroma = FloatArray(12)
        for (o in 0 until OCTAVES) {
            val gain = OCTAVE_WEIGHT[o]
            for (pc in 0 until 12) chroma[pc] += goertzel(samples, length, hzOf(o, pc), rate) * gain
        }
        // A nota vale só com energia mínima e pico 1,45× acima do segundo.
        var best = 0; var bestE = chroma[0]; var runner = 0.0001f
        for (i in 1 until 12) {
            val e = chroma[i]
            if (e > bestE) { runner = bestE; bestE = e; best = i } else if (e > runner) runner = e
        }
        if (chroma.sum() < 0.0024f || bestE < 1.45f * runner) return   // sub calado: nada a ouvir
        // Hearing the current note again cancels any pending change.
        if (best == noteClass) { pendingClass = best; pendingHold = 0; return }
        if (best == pendingClass) pendingHold++ else { pendingClass = best; pendingHold = 1 }
        // A new class must win HOLD (6) qualifying frames; quiet or ambiguous frames return early
        // without resetting the count.
        if (pendingHold >= HOLD) { noteClass = best; pendingHold = 0 }
    }

    private fun hearPattern() {
        // At least 40 of 80 frames, so maxLag is never below 20 here.
        if (histFill < HIST / 2) return
        val lag = bestLag()
        if (lag < 8) return
        val hash = patternHash(lag)
        if (hash == 0) return                      // célula muda
        // A different hash restarts the count; skipped frames (short lag, silent cell) do not.
        if (hash == pendingHash) pendingHits++ else { pendingHash = hash; pendingHits = 1 }
        // Célula repetida LEARN_HITS vezes e diferente da travada vira groove novo.
        if (pendingHits >= LEARN_HITS && hash != lockedHash) {
            grooveCount++
            lockedHash = hash
        }
    }

    /** Período do groove em frames pela autocorrelação dos onsets; 0 se nenhum
     *  período passa do piso de correlação. */
    private fun bestLag(): Int {
        val n = histFill
        val maxLag = minOf(48, n / 2)
        var bestLag = 0; var bestCorr = 0.32f      // piso de correlação
        // If maxLag < 8 the range is empty and 0 is returned.
        for (lag in 8..maxLag) {
            var num = 0f; var e1 = 0f; var e2 = 0f
            for (i in 0 until n - lag) {
                val a = onsetAt(i); val b = onsetAt(i + lag)
                num += a * b; e1 += a * a; e2 += b * b
            }
            // The 1e-4 floor avoids dividing by zero on silent history.
            val raw = num / sqrt(e1 * e2).coerceAtLeast(1e-4f)
            if (raw > bestCorr) { bestCorr = raw; bestLag = lag }
        }
        return bestLag
    }

    /** Célula em 8 fases do período: bits 0..7 kick, bits 8..15 caixa, período
     *  a partir do bit 16. A fase conta quando a média passa de 0,45 (kick)
     *  ou 0,38 (caixa). */
    private fun patternHash(lag: Int): Int {
        var h = 0
        for (phase in 0 until 8) {
            // Integer split into 8 phases; lag 12 gives bounds 0,1,3,4,6,7,9,10,12.
            val f0 = phase * lag / 8
            val f1 = (phase + 1) * lag / 8
            var kEnergy = 0f; var sEnergy = 0f
            for (f in f0 until f1) { kEnergy += histValue(kickHist, f); sEnergy += histValue(snareHist, f) }
            // With lag ≥ 8 every phase has at least one frame; the floor is a guard.
            val span = (f1 - f0).coerceAtLeast(1)
            if (kEnergy / span >= 0.45f) h = h or (1 shl phase)      // kick
            if (sEnergy / span >= 0.38f) h = h or (1 shl (phase + 8)) // caixa
        }
        // The lag in the high bits makes the same hits at another period a different groove.
        return (lag shl 16) xor h
    }

    private fun onsetAt(age: Int): Float =
        histValue(kickHist, age) * 0.72f + histValue(snareHist, age) * 0.28f

    private fun histValue(values: FloatArray, age: Int): Float {
        // age 0 is the oldest stored frame; HIST * 4 keeps the sum non-negative before %.
        val idx = (histAt - histFill + age + HIST * 4) % HIST
        return values[idx]
    }

    private fun copyWindow(): Int {
        if (windowFill <= 0) return 0
        // Unrolls the ring oldest-first into ordered for Goertzel.
        val start = (windowAt - windowFill + SIZE) % SIZE
        val first = SIZE - start
        if (first >= windowFill) {
            System.arraycopy(window, start, ordered, 0, windowFill)
        } else {
            System.arraycopy(window, start, ordered, 0, first)
            System.arraycopy(window, 0, ordered, first, windowFill - first)
        }
        return windowFill
    }

    companion object {
        private const val SIZE = 8192            // amostras na janela de áudio
        private const val HIST = 80              // frames no histórico de onsets
        private const val HOLD = 6               // frames que a nota nova tem que sustentar
        private const val LEARN_HITS = 14        // repetições até travar um groove novo

        // Goertzel em 3 oitavas a partir de E1.
        private const val OCTAVES = 3
        private const val E1 = 41.203f
        private val OCTAVE_WEIGHT = floatArrayOf(0.55f, 1.00f, 0.82f)

        private val LN2_12 = ln(2.0) / 12.0
        /**
         * Each semitone multiplies by 2^(1/12); octave 1, class 0 gives about 82.41 Hz.
         */
        fun hzOf(octave: Int, pitchClass: Int) = (E1 * exp((octave * 12 + pitchClass) * LN2_12)).toFloat()

        fun goertzel(samples: ShortArray, length: Int, freq: Float, rate: Int): Float {
            val k = (2.0 * PI * freq / rate)
            val coeff = 2.0 * cos(k)
            var q1 = 0.0; var q2 = 0.0
            for (i in 0 until length) {
                val q0 = samples[i] + coeff * q1 - q2
                q2 = q1; q1 = q0
            }
            val power = q1 * q1 + q2 * q2 - coeff * q1 * q2
            // Dividing by length keeps results comparable while the window is still filling.
            return sqrt(max(power, 0.0) / length).toFloat()
        }
    }
}
