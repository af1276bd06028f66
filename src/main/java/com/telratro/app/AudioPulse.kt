/*
 * Captures mono 16-bit PCM from the microphone at 44100 Hz on a worker thread, turns each
 * 1024-sample read into band levels normalized to 0..1, and derives musical events from them:
 * beats with a locked period, kick slams, snare hits, crashes, chord-shape changes, drops, bars
 * with no bass and long silences. start() opens the first usable audio source and launches
 * listen(), which writes the shared fields every frame. snapshot() reads those fields without
 * locking, and only gate, react, lastBeatAt, periodMs and running are volatile. stop() must run
 * before a new start(): it stops the recorder, joins the worker, and only then releases the
 * recorder and zeroes the state.
 */
package com.telratro.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.telratro.app.show.RhythmEar
import com.telratro.app.show.RhythmPulse
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Ritmo pelo microfone: níveis por banda, batidas e a fase (0→1) de cada BATIDA do compasso.
 */
class AudioPulse {

    /**
     * Set by start() and cleared by stop(), which also releases it.
     */
    private var recorder: AudioRecord? = null
    /**
     * Read by the loop condition in listen(); cleared by stop() and by the worker's finally block.
     */
    @Volatile private var running = false
    private var worker: Thread? = null

    // Níveis 0..1 por banda, atualizados pelo laço de escuta.
    private var energy = 0f
    private var bass = 0f
    private var mid = 0f
    private var high = 0f
    private var sub = 0f
    private var air = 0f
    private var pitch = 0.5f
    private var crash = false
    private var slam = false
    private var snare = 0f
    /**
     * Set to 1 on a kick onset and multiplied by 0.86 on each loud frame, so the bar check at the
     * downbeat can tell whether a kick landed just before.
     */
    private var kickHold = 0f
    private var barBlackout = 0f
    /**
     * Ensures the missing-bass test runs once per bar; cleared whenever beatCount reaches a value
     * with beatCount % 4 == 1.
     */
    private var barChecked = false
    private var noteClass = 0
    private var grooveCount = 0
    /**
     * ioiAt is the next slot in the six-entry ring of folded intervals, and ioiFill counts the
     * filled slots (at most 6); lockPeriod takes its median over them.
     */
    private var ioiAt = 0
    private var ioiFill = 0
    private val ioiHits = LongArray(6)
    private val ear = RhythmEar()
    private var silentBeats = 0
    /**
     * Zero means no silence tick is running; markSilence() starts the count at the first silent
     * frame.
     */
    private var silenceTickAt = 0L
    private var silenceBlackout = false

    // Limiar de entrada e ganho, ajustados por setSensitivity.
    @Volatile private var gate = NOISE_GATE
    @Volatile private var react = 1.0f

    // Fase da batida: onde estamos no compasso, 0..1 (0 = na batida).
    @Volatile private var lastBeatAt = 0L
    /**
     * The default of 500 ms is 120 BPM; lockPeriod() keeps it within 333..857 ms.
     */
    @Volatile private var periodMs = 500L
    private var beat = false
    private var beatCount = 0
    private var chord = false
    private var chordCount = 0
    private var drop = false

    /**
     * Phase is the time since the last beat divided by the clamped period, capped at 1; with a
     * period of 500 ms and 250 ms elapsed, phase is 0.5 and BPM is 60000/500 = 120. Before any
     * beat the phase stays 0.
     */
    fun snapshot(): RhythmPulse {
        val period = periodMs.coerceIn(BPM_MIN_MS, BPM_MAX_MS)
        val last = lastBeatAt
        val phase = if (last == 0L) 0f
            else (((System.currentTimeMillis() - last).toFloat() / period).coerceIn(0f, 1f))
        return RhythmPulse(
            energy, bass, mid, high, sub, air, pitch, beat, beatCount, phase,
            60000f / period, chordCount, chord, drop, crash,
            grooveCount, slam, snare, barBlackout, ear.noteClass, silenceBlackout,
        )
    }

    /**
     * level is clamped to 0..255 by both helpers; for example, 0 gives gate 0.12 and gain 0.35.
     */
    fun setSensitivity(level: Int) {
        gate = gateOf(level)
        react = reactOf(level)
    }

    /**
     * Repeated calls while running return true without opening a second recorder. The result is
     * false when the platform reports no valid minimum buffer or when no source initializes.
     */
    fun start(): Boolean {
        if (running) return true
        val rate = 44100
        val minBuf = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) return false
        // At least 2048 bytes; openMic() then asks AudioRecord for twice this size.
        val bufSize = max(minBuf, 2048)
        val rec = openMic(rate, bufSize) ?: return false
        recorder = rec
        running = true
        worker = Thread({ listen(rec, rate) }, "dmxwifi-ritmo").also { it.start() }
        return true
    }

    fun stop() {
        running = false
        val listener = worker
        listener?.interrupt()
        worker = null
        val mic = recorder
        recorder = null
        mic?.let { try { it.stop() } catch (e: Exception) {} }
        // The worker leaves its read before the recorder is released and the levels are reset.
        listener?.join()
        mic?.release()
        // Zeroes everything so that a snapshot() taken after stop() reports silence and a later
        // start() relocks the tempo from scratch.
        energy = 0f; bass = 0f; mid = 0f; high = 0f; sub = 0f; air = 0f
        pitch = 0.5f; beat = false; beatCount = 0; chordCount = 0; chord = false; drop = false
        crash = false; grooveCount = 0; slam = false; snare = 0f; barBlackout = 0f; kickHold = 0f
        barChecked = false; noteClass = 0; silentBeats = 0; silenceBlackout = false; silenceTickAt = 0L
        ear.reset(); periodMs = 500L; lastBeatAt = 0L; ioiAt = 0; ioiFill = 0
    }

    @Suppress("MissingPermission")
    private fun openMic(rate: Int, bufSize: Int): AudioRecord? {
        val sources = listOf(
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.MIC
        )
        for (src in sources) {
            val r = try {
                AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2)
            } catch (e: Exception) { null } ?: continue
            if (r.state == AudioRecord.STATE_INITIALIZED) return r
            r.release()
        }
        return null
    }

    private fun listen(rec: AudioRecord, rate: Int) {
        // 1024 amostras @ 44100 = 23 ms por leitura → ~43 análises/s.
        val n = 1024
        val buf = ShortArray(n)
        // Picos seguidos por follow(): energia, sub, grave, médio, agudo, ar, guitarra, caixa/prato.
        val peak = FloatArray(9) { 0.02f }
        var lastBeat = 0L; var lastChord = 0L; var lastCrash = 0L; var lastSnare = 0L
        var prevE = 0f; var prevKick = 0f; var prevGuitar = 0f; var prevCrack = 0f
        var dropHold = 0f
        var lastLoud = 0L
        // Running means of positive flux, each updated with weight 0.08, used to scale the onset
        // thresholds.
        var fluxAvg = 0.08f; var guitarAvg = 0.05f; var crackAvg = 0.04f
        var period = periodMs
        // Reference spectral shape; it is replaced only when a chord change is detected.
        var bandBass = 0.33f; var bandMid = 0.33f; var bandHigh = 0.34f

        try {
            rec.startRecording()
            while (running) {
                val read = rec.read(buf, 0, buf.size)
                // An error code means the microphone is gone and ends the worker; an empty read
                // skips the frame.
                if (read < 0) break
                if (read == 0) continue
                var sum = 0.0
                // Samples are scaled to -1..1, so rms is in 0..1 and comparable to gate.
                for (i in 0 until read) { val v = buf[i] / 32768.0; sum += v * v }
                val rms = sqrt(sum / read).toFloat()
                val now = System.currentTimeMillis()

                // Below the gate the levels decay by 0.9 per frame; from 1.0 it takes 31 frames
                // (0.9^31 ≈ 0.038, about 0.7 s) to reach the 0.04 cut-off.
                if (rms < gate) {
                    energy *= 0.9f; bass *= 0.9f; mid *= 0.9f; high *= 0.9f
                    sub *= 0.9f; air *= 0.9f
                    if (energy < 0.04f) {
                        energy = 0f; bass = 0f; mid = 0f; high = 0f; sub = 0f; air = 0f
                    }
                    beat = false; crash = false; slam = false; chord = false
                    snare *= 0.55f
                    if (barBlackout > 0f) barBlackout *= 0.7f
                    if (dropHold > 0f) dropHold *= 0.86f
                    drop = dropHold >= 0.35f
                    markSilence(now, period)
                    // silêncio longo: esquece a referência da fase. A BPM fica.
                    if (lastLoud > 0L && now - lastLoud > period * 2.4) lastBeatAt = 0L
                    continue
                }
                lastLoud = now
                // band() measures only the listed frequencies, here 50 and 70 Hz, and averages
                // them; it does not integrate the whole range.
                val subRaw = band(buf, read, rate, 50f, 70f)           // sub
                val kickRaw = band(buf, read, rate, 80f, 110f)         // bumbo
                val body = band(buf, read, rate, 280f, 420f)           // corpo/médio
                val guitarRaw = band(buf, read, rate, 700f, 1100f)     // guitarra (palhetada)
                val snareRaw = band(buf, read, rate, 1800f, 2400f)     // caixa
                val airRaw = band(buf, read, rate, 3500f, 5000f)       // ar
                val cymRaw = band(buf, read, rate, 7000f, 9500f)       // prato
                val reactFactor = react
                // follow() makes each level relative to its own decaying peak, and react then
                // scales it before the clamp.
                energy = (follow(rms, peak, 0) * reactFactor).coerceIn(0f, 1f)
                sub = (follow(subRaw, peak, 1) * reactFactor).coerceIn(0f, 1f)
                bass = (follow((subRaw + kickRaw) * 0.5f, peak, 2) * reactFactor).coerceIn(0f, 1f)
                mid = (follow((body + guitarRaw) * 0.5f, peak, 3) * reactFactor).coerceIn(0f, 1f)
                high = (follow((airRaw + snareRaw + cymRaw) / 3f, peak, 4) * reactFactor).coerceIn(0f, 1f)
                air = (follow((airRaw + cymRaw) * 0.5f, peak, 5) * reactFactor).coerceIn(0f, 1f)
                val guitar = (follow(guitarRaw, peak, 6) * reactFactor).coerceIn(0f, 1f)
                val crack = (follow((snareRaw + cymRaw) * 0.5f, peak, 7) * reactFactor).coerceIn(0f, 1f)

                // Forma do espectro (grave/médio/agudo normalizados), usada na virada de acorde.
                val mag = (bass + mid + high).coerceAtLeast(0.0001f)
                val nb = bass / mag
                val nm = mid / mag
                val nh = high / mag

                // Tom: onde cai o CENTRO de gravidade do espectro (grave baixo → agudo alto).
                val total = (sub + bass + mid + high + air).coerceAtLeast(0.0001f)
                // Weighted mean of fixed frequencies; with only bass non-zero, centroid is 90 and
                // targetPitch = ln(90/55)/ln(8000/55) ≈ 0.10.
                val centroid = (sub * 55f + bass * 90f + mid * 800f + high * 4000f + air * 8000f) / total
                val targetPitch = ((ln(centroid.toDouble()) - ln(55.0)) / (ln(8000.0) - ln(55.0)))
                    .toFloat().coerceIn(0f, 1f)
                // Moves 14% of the way to the target each frame, so pitch glides rather than
                // jumps.
                pitch += (targetPitch - pitch) * 0.14f

                // Fluxo (subida frente ao frame anterior) do kick, da guitarra e da caixa/prato.
                val kick = bass * 0.62f + sub * 0.28f + energy * 0.1f
                val flux = max(0f, kick - prevKick)
                prevKick = kick
                fluxAvg += (flux - fluxAvg) * 0.08f
                val guitarFlux = max(0f, guitar - prevGuitar)
                prevGuitar = guitar
                guitarAvg += (guitarFlux - guitarAvg) * 0.08f
                val crackFlux = max(0f, crack - prevCrack)
                prevCrack = crack
                crackAvg += (crackFlux - crackAvg) * 0.08f

                // For a 500 ms period the guard is max(240, 240) = 240 ms; for 857 ms it is 411
                // ms, which blocks double triggers within one beat.
                val guardMs = max(240L, (period * 0.48f).toLong())
                val loud = energy > 0.22f || bass > 0.24f || sub > 0.22f
                // The flux must exceed both 0.1 and 2.8 times its recent mean, so steady loud bass
                // does not count as an attack.
                val kickOnset = loud && flux > max(0.1f, fluxAvg * 2.8f)
                val snareOnset = loud && crack > 0.5f && nh > 0.32f && crackFlux > max(0.1f, 2.8f * crackAvg)
                val onset = (kickOnset || snareOnset) && now - lastBeat >= guardMs
                beat = false
                slam = false
                if (onset) {
                    // On the first onset lastBeat can still be 0, which makes ioi huge;
                    // lockPeriod() then returns the current period unchanged.
                    val ioi = now - lastBeat
                    period = lockPeriod(period, ioi)
                    periodMs = period
                    lastBeat = now; lastBeatAt = now; beatCount++; beat = true
                    slam = kickOnset && bass > 0.72f && energy > 0.5f
                    if (kickOnset) kickHold = 1f
                    barBlackout = 0f
                    if (beatCount % 4 == 1) barChecked = false
                } else if (loud && lastBeatAt > 0L && now - lastLoud < period * 1.6 &&
                    now - lastBeatAt >= (period * 1.04).toLong()) {
                    // sem ataque no tempo: avança a batida pelo período travado.
                    lastBeatAt += period
                    lastBeat = lastBeatAt
                    beatCount++; beat = true
                    if (beatCount % 4 == 1) barChecked = false
                } else if (lastBeatAt == 0L && loud) {
                    lastBeatAt = now
                    lastBeat = now
                }
                if (kickHold > 0f) kickHold *= 0.86f

                // Início de compasso sem grave (bumbo/baixo ausentes) mas com som: apaga o compasso.
                val intoBar = lastBeatAt > 0L && now - lastBeatAt >= (period * 0.12).toLong()
                if (!barChecked && beatCount % 4 == 1 && intoBar) {
                    barChecked = true
                    if (kickHold < 0.28f && bass < 0.14f && sub < 0.12f && energy > 0.14f) barBlackout = 1f
                }
                // Decays on every loud frame, so a blackout fades over a few frames unless the
                // next onset clears it.
                if (barBlackout > 0f) barBlackout *= 0.78f

                val metal = air > 0.58f && nh > 0.4f && high > bass * 1.25f && crack > 0.5f
                // A crash also needs 640 ms since the previous one and a flux jump of 3.8 times
                // the average rather than the 2.8 used for onsets.
                crash = metal && crackFlux > max(0.14f, 3.8f * crackAvg) && now - lastCrash > 640L
                if (crash) lastCrash = now

                // A crash frame is never also a snare hit, and snare hits are at least 140 ms
                // apart.
                val caixaHit = !crash && snareOnset && now - lastSnare > 140L
                if (caixaHit) {
                    lastSnare = now
                    snare = 1f
                } else {
                    snare *= 0.82f
                }

                // Fed only on loud frames; it gets the kick as 1 or 0 and the current snare level.
                if (loud) ear.push(buf, read, rate, if (kickOnset) 1f else 0f, snare)
                noteClass = ear.noteClass
                grooveCount = ear.grooveCount

                // Drop: a energia cai de uma vez de alta para quase nada.
                if (prevE >= 0.4f && energy <= 0.14f && prevE - energy >= 0.28f) {
                    dropHold = 1f
                }
                if (dropHold > 0f) dropHold *= 0.86f
                drop = dropHold >= 0.35f
                prevE = energy

                // The air and high bands are left out of this test, so cymbals alone still count
                // as silence.
                val audibleNow = energy >= SILENCE || bass >= SILENCE || sub >= SILENCE || mid >= SILENCE
                if (audibleNow) { silentBeats = 0; silenceBlackout = false; silenceTickAt = 0L }
                else markSilence(now, period)

                // VIRADA DE ACORDE: a forma (grave/médio/agudo) mudou de uma vez.
                val shift = abs(nb - bandBass) + abs(nm - bandMid) + abs(nh - bandHigh)
                val changed = energy > 0.22f && shift > 0.3f && now - lastChord > maxOf(640L, 2 * period)
                chord = changed
                if (changed) {
                    lastChord = now; chordCount++
                    bandBass = nb; bandMid = nm; bandHigh = nh
                }
            }
        } catch (e: Exception) {
            // microfone morreu — encerra liso
        } finally {
            // However the worker ends, a later start() opens the microphone again.
            running = false
        }
    }

    /** Conta as batidas estimadas que passam sem música; após SILENCE_BEATS, o palco apaga. */
    private fun markSilence(now: Long, period: Long) {
        val gap = period.coerceIn(BPM_MIN_MS, BPM_MAX_MS)
        if (silenceTickAt == 0L) silenceTickAt = now
        while (now - silenceTickAt >= gap && silentBeats < SILENCE_BEATS * 2) {
            silenceTickAt += gap
            silentBeats++
        }
        val b = silentBeats >= SILENCE_BEATS
        silenceBlackout = b
    }

    /** Ajusta o período pela mediana dos intervalos entre batidas (dobra/parte os fora da faixa). */
    private fun lockPeriod(cur: Long, ioi: Long): Long {
        val folded = when {
            ioi in BPM_MIN_MS..BPM_MAX_MS -> ioi
            ioi in BPM_MIN_MS / 2 until BPM_MIN_MS -> ioi * 2
            ioi in BPM_MAX_MS + 1 until BPM_MAX_MS * 2 + 1 -> ioi / 2
            else -> return cur
        }
        ioiHits[ioiAt] = folded
        ioiAt = (ioiAt + 1) % ioiHits.size
        if (ioiFill < ioiHits.size) ioiFill++
        val sorted = LongArray(ioiFill).also { s ->
            for (i in 0 until ioiFill) s[i] = ioiHits[i]
            s.sort()
        }
        // With an even count this takes the upper of the two middle values.
        val median = sorted[sorted.size / 2]
        // For cur 500 and median 600 this gives 275 + 270 = 545 ms, so the period moves about
        // halfway per onset.
        return (cur * 0.55 + median * 0.45).toLong().coerceIn(BPM_MIN_MS, BPM_MAX_MS)
    }

    /** Segue o pico com decaimento lento → 0..1. */
    private fun follow(rms: Float, peak: FloatArray, i: Int): Float {
        val floor = 0.014f
        if (rms < floor) { peak[i] = max(peak[i] * 0.996f, floor); return 0f }
        peak[i] = max(peak[i] * 0.992f, rms)
        return ((rms - floor) / (peak[i] - floor).coerceAtLeast(0.0001f)).coerceIn(0f, 1f)
    }

    /** Média do nível Goertzel de várias frequências. */
    private fun band(buf: ShortArray, n: Int, rate: Int, vararg freqs: Float): Float {
        var s = 0f
        for (f in freqs) s += goertzel(buf, n, f, rate)
        return s / freqs.size.coerceAtLeast(1)
    }

    /** Magnitude de UMA frequência na janela (Goertzel). */
    private fun goertzel(buf: ShortArray, n: Int, freq: Float, rate: Int): Float {
        val w = 2.0 * PI * freq / rate
        val coeff = 2.0 * cos(w)
        var q1 = 0.0; var q2 = 0.0
        for (i in 0 until n) {
            val q0 = buf[i] + coeff * q1 - q2
            q2 = q1; q1 = q0
        }
        val power = q1 * q1 + q2 * q2 - coeff * q1 * q2
        // The max() keeps rounding error from passing a negative value to sqrt.
        return sqrt(max(power, 0.0) / n).toFloat()
    }

    companion object {
        /**
         * 333 ms is about 180 BPM and 857 ms about 70 BPM.
         */
        private const val BPM_MIN_MS = 333L
        private const val BPM_MAX_MS = 857L

        // Limiar de ruído padrão: abaixo dele o áudio conta como silêncio.
        private const val NOISE_GATE = 0.028f

        // Nível mínimo (0..1) para uma banda contar como som audível.
        private const val SILENCE = 0.22f

        // Batidas seguidas sem som até o palco apagar.
        private const val SILENCE_BEATS = 4

        // Limiar de entrada: 0.12 em 0, NOISE_GATE no meio (128), 0.008 em 255.
        fun gateOf(level: Int): Float {
            val p = level.coerceIn(0, 255)
            // Linear on each half; for example, level 64 gives 0.12 - 0.5 × 0.092 = 0.074.
            return if (p <= 128) 0.12f - (p / 128f) * (0.12f - NOISE_GATE)
            else NOISE_GATE - ((p - 128) / 127f) * (NOISE_GATE - 0.008f)
        }

        // Ganho: 0.35 em 0, 1.0 no meio (128), 2.2 em 255.
        fun reactOf(level: Int): Float {
            val p = level.coerceIn(0, 255)
            // For example, level 192 gives 1 + (64/127) × 1.2 ≈ 1.60.
            return if (p <= 128) 0.35f + (p / 128f) * 0.65f else 1.0f + ((p - 128) / 127f) * 1.2f
        }
    }
}
