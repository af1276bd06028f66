/*
 * Computes DMX levels for lighting fixtures and writes them into per-output universe frames of 512
 * bytes. A caller hands renderEffect the live frame array plus one fixture, its profile and a
 * phase. Motion kinds become a pan/tilt aim written by writeAim; every other kind goes to a
 * painter for colour, gradient, gobo, prism, dimmer gating, strobe or the audio-driven rhythm
 * look. Painters read the fixture's current bytes back with read, change only their own channel
 * roles and write through writeRole, overlay or overlayRoles, so effects rendered one after
 * another into the same frame stack up, and the occupied set names layers whose channels a painter
 * must leave alone. The object keeps no mutable state and also supplies presets, patch checks,
 * role-based profile remapping, colour summaries and stage-geometry aiming.
 */
package com.telratro.app.show

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sin

/**
 * Stateless show logic.
 *
 * Channel levels are always an IntArray (0..255) the size of the fixture type's
 * channel list, in the order of [FixtureType.channels]. Universe frames are
 * ByteArray(512); DMX address 1..512 → index 0..511.
 */
object ShowEngine {

    /**
     * Universe size: a fixture at DMX address a puts its channel i at frame index a − 1 + i.
     * Whole-block writers and read reject a block that passes this bound, while writeRole and
     * overlayRoles skip only the channels beyond it.
     */
    const val CHANNELS = 512

    /** Intervalo entre quadros das animações (fade de posição), em ms. */
    const val FRAME_MS = 40L

    /**
     * Any of these roles makes a profile count as a colour fixture, which switches presets,
     * gating, pulse and the effect checks between colour behaviour and dimmer behaviour; DIMMER is
     * kept out of this set.
     */
    private val colorRoles =
        setOf(ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE, ChannelRole.WHITE, ChannelRole.AMBER)

    /** Slot looks the rhythm cycles through, one per 8 beats. */
    private val RHYTHM_BUFFER = listOf(
        RhythmSlot.PAR_IMPAR,
        RhythmSlot.CHEIO,
        RhythmSlot.STROBE,
        RhythmSlot.PAR_IMPAR,
        RhythmSlot.ALEATORIO,
        RhythmSlot.STROBE_ALEATORIO,
    )

    /** Motion phrases the rhythm cycles through, one per 8 beats. */
    private val MOTION_PHRASES = listOf(
        EffectKind.CRUZADO,
        EffectKind.ONDA,
        EffectKind.LEQUE,
        EffectKind.CIRCULO,
        EffectKind.OITO,
        EffectKind.PAN,
        EffectKind.TILT,
        EffectKind.SEGUIDOR,
    )

    /** Keep the controller's real aim when a preset only needs to recolor the spot. */
    fun locateLevels(type: FixtureType, current: IntArray): IntArray {
        // A profile with any colour role gets BRANCO, meaning red, green, blue and white at full
        // and amber at 0; a colourless profile gets ABERTO, with dimmer and any colour channel at
        // full.
        val kind = if (type.channels.any { it.role in colorRoles }) PresetKind.BRANCO else PresetKind.ABERTO
        // preset builds a new array on every call, so overwriting pan and tilt below changes
        // nothing shared.
        val result = preset(type, kind)
        type.channels.forEachIndexed { index, channel ->
            if (channel.role == ChannelRole.PAN || channel.role == ChannelRole.TILT) {
                // Pan and tilt take the caller's current level at the same index, so the head does
                // not move. When current is shorter than the profile, the preset centre 127 stays;
                // a 2-entry current on a 6-channel profile keeps 127 for a pan at index 4.
                result[index] = current.getOrElse(index) { result[index] }
            }
        }
        return result
    }

    /**
     * Every branch allocates a new array, so callers may change the result freely. Pan and tilt
     * sit at 127 in every kind, so switching presets never moves a head; the kinds differ only in
     * dimmer and colour channels.
     */
    fun preset(type: FixtureType, kind: PresetKind): IntArray {
        // Dimmer and colours open at full, pan/tilt centred, everything else at 0.
        val opened = IntArray(type.channels.size) { i ->
            when (type.channels[i].role) {
                ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
                ChannelRole.WHITE, ChannelRole.AMBER -> 255
                ChannelRole.PAN, ChannelRole.TILT -> 127
                else -> 0
            }
        }
        // ABERTO and PRETO are tested before the colourless check. PRETO therefore still blacks
        // out a dimmer-only fixture, while any other kind on such a fixture returns the open look.
        return when {
            kind == PresetKind.ABERTO -> opened
            kind == PresetKind.PRETO -> IntArray(type.channels.size) { i ->
                when (type.channels[i].role) {
                    ChannelRole.PAN, ChannelRole.TILT -> 127
                    else -> 0
                }
            }
            // Fixtures without colour channels fall back to the open look.
            type.channels.none { it.role in colorRoles } -> opened
            else -> IntArray(type.channels.size) { i ->
                when (type.channels[i].role) {
                    ChannelRole.DIMMER -> 255
                    // VERMELHO, VERDE and AZUL each light one primary; BRANCO lights red, green,
                    // blue and white together; amber stays at 0 in every colour kind and the
                    // dimmer stays at full.
                    ChannelRole.RED -> if (kind == PresetKind.VERMELHO || kind == PresetKind.BRANCO) 255 else 0
                    ChannelRole.GREEN -> if (kind == PresetKind.VERDE || kind == PresetKind.BRANCO) 255 else 0
                    ChannelRole.BLUE -> if (kind == PresetKind.AZUL || kind == PresetKind.BRANCO) 255 else 0
                    ChannelRole.WHITE -> if (kind == PresetKind.BRANCO) 255 else 0
                    ChannelRole.AMBER -> 0
                    ChannelRole.PAN, ChannelRole.TILT -> 127
                    else -> 0
                }
            }
        }
    }

    /**
     * Levels for one fixture at a moment of an effect.
     * @param phase   continuous clock position (beats); effects cycle on 1.0
     * @param index   fixture index inside its selection, for offset effects
     * @param count   fixture count in the selection
     */
    fun effectLevels(
        type: FixtureType,
        kind: EffectKind,
        phase: Double,
        index: Int,
        count: Int,
    ): IntArray {
        // Folds any phase, negative ones too, into 0 until 1: phase −0.25 gives ((−0.25 % 1) + 1)
        // % 1 = 0.75, and phase 2.4 gives 0.4.
        val p = ((phase % 1.0) + 1.0) % 1.0
        return when (kind) {
            // The open look during the first half of each cycle and the PRETO look during the
            // second half, one flash per phase unit.
            EffectKind.STROBO ->
                preset(type, if (p < 0.5) PresetKind.ABERTO else PresetKind.PRETO)
            EffectKind.PERSEGUICAO -> {
                // A count of 0 or less counts as 1, so a lone fixture is always the lit one. The
                // cycle is cut into total equal slots: with count 4 and p 0.6, floor(2.4) picks
                // index 2, and the coerce keeps the slot inside 0..total − 1.
                val total = count.coerceAtLeast(1)
                val on = floor(p * total).toInt().coerceIn(0, total - 1)
                preset(type, if (index == on) PresetKind.ABERTO else PresetKind.PRETO)
            }
            // Dimmer and colour levels of the open look are scaled by a sine mapped to 0..1: p
            // 0.25 gives full, p 0.75 gives 0, and p 0 or 0.5 gives half.
            EffectKind.PULSO ->
                scaleColors(
                    type,
                    preset(type, PresetKind.ABERTO),
                    (sin(p * PI * 2.0) + 1.0) / 2.0,
                )
            // Each index shifts the hue by 0.17 of a turn, so at p 0 index 3 starts at hue 0.51
            // while index 0 starts at hue 0.
            EffectKind.ARCO_IRIS -> rainbow(type, (p + index * 0.17) % 1.0)
            // Motion and random effects return an empty frame here; the renderer
            // writes only the channels that own each behaviour.
            EffectKind.PAN,
            EffectKind.TILT,
            EffectKind.CIRCULO,
            EffectKind.ONDA,
            EffectKind.OITO,
            EffectKind.CRUZADO,
            EffectKind.LEQUE,
            EffectKind.SEGUIDOR,
            EffectKind.CORES_ALEATORIAS,
            EffectKind.GOBOS_ALEATORIOS,
            EffectKind.PRISMAS_ALEATORIOS,
            EffectKind.DIMMER_SEQUENCIA,
            EffectKind.DIMMER_ALEATORIO,
            EffectKind.DIMMER_PAR_IMPAR,
            EffectKind.STROBO_ALEATORIO,
            EffectKind.STROBO_CORES,
            EffectKind.RITMO,
            EffectKind.GRADIENTE,
            -> IntArray(type.channels.size)
        }
    }

    /** One pan-sweep motion sample, offset by the fixture's index in the selection. */
    fun motionValue(phase: Double, index: Int, count: Int): Int {
        // Spreads fixtures evenly over one cycle: index 2 of 4 gets offset 0.5, putting it on the
        // opposite side of the sweep from index 0.
        val offset = index.toDouble() / count.coerceAtLeast(1)
        // A centre of 127 with amplitude 52 sweeps pan between 75 and 179.
        return motionLevel(127, 52, motionSine(phase, offset))
    }

    /**
     * Delegates to layerOf, so the layer table alone decides which kinds count as motion.
     */
    fun isMotion(kind: EffectKind): Boolean = layerOf(kind) == EffectLayer.MOTION

    /**
     * Gives each EffectKind the one layer it owns. Painters compare the occupied set, whose
     * entries are these layers, against the channels they would write, and skip the channels of a
     * layer that is already taken.
     */
    fun layerOf(kind: EffectKind): EffectLayer = when (kind) {
        EffectKind.PAN,
        EffectKind.TILT,
        EffectKind.CIRCULO,
        EffectKind.ONDA,
        EffectKind.OITO,
        EffectKind.CRUZADO,
        EffectKind.LEQUE,
        EffectKind.SEGUIDOR,
        -> EffectLayer.MOTION
        EffectKind.STROBO,
        EffectKind.STROBO_ALEATORIO,
        EffectKind.STROBO_CORES,
        -> EffectLayer.STROBE
        EffectKind.PERSEGUICAO,
        EffectKind.PULSO,
        EffectKind.ARCO_IRIS,
        EffectKind.CORES_ALEATORIAS,
        EffectKind.GRADIENTE,
        -> EffectLayer.COLOR
        EffectKind.GOBOS_ALEATORIOS -> EffectLayer.GOBO
        EffectKind.PRISMAS_ALEATORIOS -> EffectLayer.PRISM
        EffectKind.DIMMER_SEQUENCIA,
        EffectKind.DIMMER_ALEATORIO,
        EffectKind.DIMMER_PAR_IMPAR,
        -> EffectLayer.DIMMER
        EffectKind.RITMO -> EffectLayer.RITMO
    }

    /**
     * RITMO counts as painting colour because paintRhythm writes colour channels alongside its
     * other layers.
     */
    fun paintsColor(kind: EffectKind): Boolean {
        val layer = layerOf(kind)
        return layer == EffectLayer.COLOR || layer == EffectLayer.RITMO
    }

    /**
     * STROBO_CORES is refused before the fixture kind is looked at, so no kind accepts it; FUMACA
     * then refuses every remaining effect.
     */
    fun kindAllows(kind: FixtureKind, effect: EffectKind): Boolean {
        if (effect == EffectKind.STROBO_CORES) return false
        return when (kind) {
            // The show engine never controls fog.
            FixtureKind.FUMACA -> false
            // Dimmer fixtures accept only effects that work through brightness; colour, gobo,
            // prism, motion and strobe effects are refused.
            FixtureKind.DIMMER -> when (effect) {
                EffectKind.PERSEGUICAO,
                EffectKind.PULSO,
                EffectKind.DIMMER_SEQUENCIA,
                EffectKind.DIMMER_ALEATORIO,
                EffectKind.DIMMER_PAR_IMPAR,
                EffectKind.RITMO,
                -> true
                else -> false
            }
            // These kinds take colour, strobe, dimmer and rhythm effects but refuse every motion
            // kind and the random gobo and prism effects.
            FixtureKind.ATOMIC,
            FixtureKind.RIBALTA,
            FixtureKind.PAR,
            FixtureKind.COB,
            FixtureKind.BRUTE,
            -> !isMotion(effect) &&
                effect != EffectKind.GOBOS_ALEATORIOS &&
                effect != EffectKind.PRISMAS_ALEATORIOS
            // WASH and BEE accept motion and random prism but refuse random gobo.
            FixtureKind.WASH,
            FixtureKind.BEE,
            -> effect != EffectKind.GOBOS_ALEATORIOS
            // BEAM and MOVER accept every effect that reaches this point, which excludes
            // STROBO_CORES.
            FixtureKind.BEAM, FixtureKind.MOVER -> true
        }
    }

    /**
     * Whether a specific imported profile exposes a channel role the selected effect
     * can drive. This prevents a colour effect from acting as an open white.
     */
    fun takesEffect(type: FixtureType, effect: EffectKind): Boolean {
        // The kind filter runs first, so a profile with the right channels still cannot take an
        // effect its fixture kind refuses.
        if (!kindAllows(type.kind, effect)) return false
        return when (effect) {
            // Strobing can work through a dedicated strobe channel, a dimmer or colour channels,
            // matching paintStrobe's fallback of gating the lamp when no strobe channel exists.
            EffectKind.STROBO, EffectKind.STROBO_ALEATORIO -> type.channels.any {
                it.role == ChannelRole.STROBE ||
                    it.role == ChannelRole.DIMMER ||
                    it.role in colorRoles
            }
            // Chase, pulse and dimmer effects need something that controls brightness: a dimmer or
            // any colour channel.
            EffectKind.PERSEGUICAO,
            EffectKind.PULSO,
            EffectKind.DIMMER_SEQUENCIA,
            EffectKind.DIMMER_ALEATORIO,
            EffectKind.DIMMER_PAR_IMPAR,
            -> type.channels.any { it.role == ChannelRole.DIMMER || it.role in colorRoles }
            // A dimmer alone is refused here, even though paintLookGate could light a dimmer-only
            // fixture.
            EffectKind.ARCO_IRIS, EffectKind.CORES_ALEATORIAS, EffectKind.GRADIENTE ->
                type.channels.any { it.role in colorRoles }
            EffectKind.PAN -> type.channels.any { it.role == ChannelRole.PAN }
            EffectKind.TILT -> type.channels.any { it.role == ChannelRole.TILT }
            // Compound movements need only one of pan or tilt; writeAim then writes the axis that
            // exists and the other value has no channel to land on.
            EffectKind.CIRCULO,
            EffectKind.ONDA,
            EffectKind.OITO,
            EffectKind.CRUZADO,
            EffectKind.LEQUE,
            EffectKind.SEGUIDOR,
            -> type.channels.any { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }
            // Random gobo, random prism and colour strobe each need their own dedicated role.
            EffectKind.GOBOS_ALEATORIOS -> type.channels.any { it.role == ChannelRole.GOBO }
            EffectKind.PRISMAS_ALEATORIOS -> type.channels.any { it.role == ChannelRole.PRISM }
            EffectKind.STROBO_CORES -> type.channels.any { it.role == ChannelRole.STROBE_COR }
            // RITMO is accepted when the profile has any channel paintRhythm drives, from strobe
            // and speed to motion, gobo, prism, dimmer and colour.
            EffectKind.RITMO -> type.channels.any {
                it.role == ChannelRole.STROBE || it.role == ChannelRole.STROBE_COR ||
                    it.role == ChannelRole.VELOCIDADE || it.role == ChannelRole.EFEITO ||
                    it.role == ChannelRole.PAN || it.role == ChannelRole.TILT ||
                    it.role == ChannelRole.PRISM || it.role == ChannelRole.PRISM_ROT ||
                    it.role == ChannelRole.GOBO || it.role == ChannelRole.DIMMER ||
                    it.role in colorRoles
            }
        }
    }

    /**
     * Returns a pan/tilt target for the seven phase-driven motion kinds and null for everything
     * else, SEGUIDOR included; renderEffect treats null as the signal to try its other painters.
     * Origins are clamped to 0..255 and every axis goes through motionLevel, so each returned
     * value lies in 0..255. An axis left null means that axis is not written.
     */
    fun motionAim(
        kind: EffectKind,
        phase: Double,
        index: Int,
        count: Int,
        originPan: Int = 127,
        originTilt: Int = 152,
        placeX: Float = 0f,
        minX: Float = 0f,
        maxX: Float = 0f,
        panSpan: Int = PAN_SWEEP,
        tiltSpan: Int = TILT_NOD,
        panCircle: Int = PAN_CIRCLE,
        tiltCircle: Int = TILT_CIRCLE,
        fanSpan: Int = PAN_FAN,
        placeY: Float = 0f,
        minY: Float = 0f,
        maxY: Float = 0f,
    ): FixtureAim? {
        // Position bounds default to 0, which gives zero span and makes placement fall back to
        // index order within the selection.
        val spread = motionSpread(index, count, placeX, minX, maxX, placeY, minY, maxY)
        // level is the same unshifted sine for every fixture, used where the rig should move in
        // step or in mirror; offset is shifted per fixture, which turns a sweep into a wave across
        // the rig.
        val level = motionSine(phase, 0.0)
        val offset = motionSine(phase, spread.shift)
        val pan = originPan.coerceIn(0, 255)
        val tilt = originTilt.coerceIn(0, 255)
        // beam and nod move the centre of circles and figure-eights by position: midX runs −1..1,
        // so with the default fanSpan 48 the pan centre moves up to round(21.6) = 22 steps either
        // way, and with the default tiltSpan 34 the tilt centre moves up to round(8.5) = 9.
        val beam = (pan + (spread.midX * fanSpan * 0.45).roundToInt()).coerceIn(0, 255)
        val nod = (tilt + (spread.midY * tiltSpan * 0.25).roundToInt()).coerceIn(0, 255)
        return when (kind) {
            // PAN leaves tilt null, so writeAim keeps whatever tilt byte the frame already holds.
            EffectKind.PAN ->
                FixtureAim(motionLevel(pan, panSpan, offset), null)
            EffectKind.TILT ->
                FixtureAim(null, motionLevel(tilt, tiltSpan, offset))
            // Pan and tilt follow sines a quarter cycle apart, which traces an ellipse with
            // default amplitudes 46 and 28 around the position-shifted centre.
            EffectKind.CIRCULO ->
                FixtureAim(
                    motionLevel(beam, panCircle, motionSine(phase, spread.shift)),
                    motionLevel(nod, tiltCircle, motionSine(phase, spread.shift + 0.25)),
                )
            EffectKind.ONDA ->
                FixtureAim(
                    motionLevel(pan, panSpan, offset),
                    motionLevel(tilt, tiltSpan, motionSine(phase, spread.shift + 0.25)),
                )
            // Tilt runs at twice the pan frequency, 4π instead of 2π per cycle, which traces a
            // figure-eight.
            EffectKind.OITO ->
                FixtureAim(
                    motionLevel(beam, panCircle, motionSine(phase, spread.shift)),
                    motionLevel(
                        nod,
                        tiltSpan,
                        sin((cycle(phase) + spread.shift) * PI * 4.0),
                    ),
                )
            // Pan swings with the shared sine multiplied by side, so fixtures on the left and
            // right halves mirror each other; the middle fixture of an odd count has side 0 and
            // holds its pan while tilt still nods.
            EffectKind.CRUZADO ->
                FixtureAim(
                    motionLevel(pan, panSpan, spread.side * level),
                    motionLevel(tilt, tiltSpan, motionSine(phase, 0.25)),
                )
            // Pan is a static spread by position, from pan − fanSpan at one edge to pan + fanSpan
            // at the other, while tilt nods in unison. When positions give no X span and midX is
            // within 0.05 of zero, the Y- or index-based mid is used so fixtures still fan out.
            EffectKind.LEQUE ->
                FixtureAim(
                    motionLevel(
                        pan,
                        fanSpan,
                        if (abs(spread.midX) > 0.05 || maxX - minX >= 0.001f) {
                            spread.midX
                        } else {
                            spread.mid
                        },
                    ),
                    motionLevel(tilt, tiltSpan, level),
                )
            else -> null
        }
    }

    /** Render one effect for one fixture into the live frames; true when anything was written. */
    fun renderEffect(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        kind: EffectKind,
        phase: Double,
        index: Int,
        count: Int,
        originPan: Int = 127,
        originTilt: Int = 152,
        minX: Float = 0f,
        maxX: Float = 0f,
        minY: Float = 0f,
        maxY: Float = 0f,
        followX: Float = 0.5f,
        followY: Float = 0.5f,
        rhythm: RhythmPulse? = null,
        gradient: GradientSetup? = null,
        occupied: Set<EffectLayer> = emptySet(),
        /** Fixed look used as the base for gated effects. */
        look: IntArray? = null,
    ): Boolean {
        // SEGUIDOR aims through stage geometry at the follow point instead of a phase pattern;
        // followX and followY default to the stage centre.
        val motion = if (kind == EffectKind.SEGUIDOR) {
            followAim(fixture, followX, followY)
        } else {
            motionAim(
                kind = kind,
                phase = phase,
                index = index,
                count = count,
                originPan = originPan,
                originTilt = originTilt,
                placeX = fixture.x,
                minX = minX,
                maxX = maxX,
                placeY = fixture.y,
                minY = minY,
                maxY = maxY,
            )
        }
        // A non-null aim ends the call, so motion effects never touch colour, dimmer or other
        // channels.
        if (motion != null) return writeAim(live, fixture, type, motion)
        if (kind == EffectKind.CORES_ALEATORIAS) {
            return paintRandomColor(live, fixture, type, phase, occupied)
        }
        if (kind == EffectKind.GOBOS_ALEATORIOS) {
            return paintRandomGobo(live, fixture, type, phase)
        }
        if (kind == EffectKind.PRISMAS_ALEATORIOS) {
            return paintRandomPrism(live, fixture, type, phase)
        }
        // Dimmer effects gate the fixture's look on or off rather than setting a level:
        // dimmerAmount yields only 0 or 255, and any positive value means on.
        if (kind == EffectKind.DIMMER_SEQUENCIA ||
            kind == EffectKind.DIMMER_ALEATORIO ||
            kind == EffectKind.DIMMER_PAR_IMPAR
        ) {
            val intensity = dimmerAmount(kind, phase, index, count)
            return paintLookGate(live, fixture, type, intensity > 0, occupied, look)
        }
        // Uses the same half-cycle rule as effectLevels: on for the first half of every phase
        // unit, off for the second.
        if (kind == EffectKind.STROBO) {
            return paintStrobe(
                live,
                fixture,
                type,
                on = cycle(phase) < 0.5,
                occupied = occupied,
                look = look,
            )
        }
        // STROBO_CORES writes nothing and reports false.
        if (kind == EffectKind.STROBO_CORES) {
            return false
        }
        if (kind == EffectKind.STROBO_ALEATORIO) {
            return paintRandomStrobe(live, fixture, type, phase, index, occupied, look)
        }
        // RITMO gets the whole context, bounds and origins included, because paintRhythm drives
        // colour, dimmer, strobe, gobo, prism and motion from one pulse.
        if (kind == EffectKind.RITMO) {
            return paintRhythm(
                live, fixture, type, phase, index, count, rhythm, occupied,
                followX, followY, originPan, originTilt, minX, maxX, minY, maxY, look = look,
            )
        }
        if (kind == EffectKind.GRADIENTE) {
            return paintGradient(
                live, fixture, type, phase, index, count, fixture.x, minX, maxX, gradient, occupied,
            )
        }
        if (kind == EffectKind.PULSO) return paintPulse(live, fixture, type, phase, occupied)
        if (kind == EffectKind.PERSEGUICAO) {
            return paintChase(live, fixture, type, phase, index, count, occupied, look)
        }
        if (kind == EffectKind.ARCO_IRIS) {
            return paintRainbow(live, fixture, type, phase, index, occupied)
        }
        // Any kind not dispatched above is overlaid as the full effectLevels block, which also
        // writes the zeros that effectLevels puts in unrelated channels.
        return overlay(live, fixture, effectLevels(type, kind, phase, index, count), type)
    }

    /**
     * Every fixture gets the same catalogue colour at a given phase, because the salt does not
     * depend on the fixture, and the choice changes whenever floor(phase × 1.5) changes. Blackout
     * and open entries are never chosen, and nothing is written for a profile without colour
     * channels.
     */
    private fun paintRandomColor(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        occupied: Set<EffectLayer>,
    ): Boolean {
        val choices = ShowCatalog.colors.filter { !it.blackout && !it.open }
        if (choices.isEmpty() || type.channels.none { it.role in colorRoles }) return false
        val color = choices[pick(phase, choices.size, 17)]
        // Starts from the current frame bytes, so channels that paintColor leaves alone keep their
        // values in the array.
        val levels = read(live, fixture, type.channels.size)
        if (!paintColor(type, levels, color, writeDimmer = !occupied.contains(EffectLayer.DIMMER))) {
            return false
        }
        val roles = colorRoles + if (occupied.contains(EffectLayer.DIMMER)) emptySet<ChannelRole>() else {
            setOf(ChannelRole.DIMMER)
        }
        // Only colour roles, plus the dimmer when no dimmer effect owns it, are written back;
        // gobo, prism and motion bytes stay as they were.
        return overlayRoles(live, fixture, type, levels, roles)
    }

    /**
     * Blends the setup's start and end colours per fixture by its rank across the rig and the
     * travelling phase. A null setup or a profile without colour channels writes nothing and
     * returns false.
     */
    private fun paintGradient(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        index: Int,
        count: Int,
        placeX: Float,
        minX: Float,
        maxX: Float,
        setup: GradientSetup?,
        occupied: Set<EffectLayer>,
    ): Boolean {
        val gradient = setup ?: return false
        if (type.channels.none { it.role in colorRoles }) return false
        val total = count.coerceAtLeast(1)
        val span = maxX - minX
        // rank runs 0..1: a single fixture sits at 0.5, a layout with no X span ranks by index
        // (index 2 of 5 gives 0.5), and otherwise the X position between minX and maxX is used.
        val rank = if (total <= 1) 0.5 else if (span < 0.001f) {
            index.toDouble() / (total - 1).coerceAtLeast(1)
        } else {
            ((placeX - minX) / span).toDouble().coerceIn(0.0, 1.0)
        }
        // travel runs 0..1 over each cycle; gradientTravel reverses it for ESQUERDA and makes it
        // bounce for VAI_VOLTA.
        val travel = gradientTravel(phase, gradient.direction)
        val transition = when (gradient.type) {
            // The rank minus travel, wrapped into 0..1, makes the blend scroll across the fixtures
            // and wrap around: rank 0.2 with travel 0.5 gives a mix of 0.7.
            GradientType.INTERCALAR -> cycle(rank - travel)
            // The end colour grows outward from the origin edge, and a fixture reaches it fully
            // 0.28 of travel after the front arrives. DIREITA puts the origin at 0, so rank 0.5
            // with travel 0.64 gives (0.64 − 0.5) / 0.28 = 0.5, a half blend.
            GradientType.EXPANDIR -> {
                val origin = when (gradient.direction) {
                    GradientDirection.ESQUERDA -> 1.0
                    GradientDirection.DIREITA -> 0.0
                    GradientDirection.VAI_VOLTA -> 0.5
                }
                ((travel - abs(rank - origin)) / 0.28).coerceIn(0.0, 1.0)
            }
            // Uses 1 − travel in place of travel, so the end colour shrinks back toward the origin
            // as travel rises.
            GradientType.COMPRIMIR -> {
                val origin = when (gradient.direction) {
                    GradientDirection.ESQUERDA -> 1.0
                    GradientDirection.DIREITA -> 0.0
                    GradientDirection.VAI_VOLTA -> 0.5
                }
                ((1.0 - travel - abs(rank - origin)) / 0.28).coerceIn(0.0, 1.0)
            }
            // Each fixture shows pure start or pure end colour, even and odd indices always
            // opposite, and the pair swaps when travel crosses 0.5; ESQUERDA swaps which parity
            // begins on the end colour.
            GradientType.ALTERNAR -> {
                val reversed = travel >= 0.5
                val startAtEnd = if (gradient.direction == GradientDirection.ESQUERDA) {
                    index % 2 != 0
                } else {
                    index % 2 == 0
                }
                if (startAtEnd == reversed) 1.0 else 0.0
            }
        }
        val swatch = mixSwatch(gradient.start, gradient.end, transition)
        val levels = read(live, fixture, type.channels.size)
        // When a dimmer effect owns the lamp, the dimmer is neither set by paintColor nor included
        // in the written roles, so its frame byte stays.
        val writeDimmer = !occupied.contains(EffectLayer.DIMMER)
        if (!paintColor(type, levels, swatch, writeDimmer = writeDimmer)) return false
        val roles = colorRoles +
            if (writeDimmer) setOf(ChannelRole.DIMMER) else emptySet<ChannelRole>()
        return overlayRoles(live, fixture, type, levels, roles)
    }

    /**
     * DIREITA returns the cycle as is and ESQUERDA returns 1 − cycle. VAI_VOLTA climbs to 1 in the
     * first half and falls back in the second: cycle 0.3 gives 0.6, cycle 0.8 gives 0.4.
     */
    private fun gradientTravel(phase: Double, direction: GradientDirection): Double {
        val travel = cycle(phase)
        return when (direction) {
            GradientDirection.ESQUERDA -> 1.0 - travel
            GradientDirection.DIREITA -> travel
            GradientDirection.VAI_VOLTA ->
                if (travel < 0.5) travel * 2.0 else (1.0 - travel) * 2.0
        }
    }

    /**
     * Builds a new swatch that is not taken from the catalogue; amount is clamped to 0..1 before
     * blending.
     */
    private fun mixSwatch(
        start: ColorSwatch,
        end: ColorSwatch,
        amount: Double,
    ): ColorSwatch {
        val mix = amount.coerceIn(0.0, 1.0)
        // Linear blend per channel, rounded: start 0 and end 255 at mix 0.5 give 127.5, rounded to
        // 128.
        fun value(a: Int, b: Int): Int = (a + (b - a) * mix).roundToInt().coerceIn(0, 255)
        return ColorSwatch(
            name = "gradiente",
            mark = ColorMark.BLOCO,
            red = value(start.red, end.red),
            green = value(start.green, end.green),
            blue = value(start.blue, end.blue),
            white = value(start.white, end.white),
            amber = value(start.amber, end.amber),
        )
    }

    /**
     * Picks the same gobo for every fixture at a phase; the pick changes whenever floor(phase ×
     * 1.5) changes.
     */
    private fun paintRandomGobo(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
    ): Boolean {
        // The open gobo is excluded, so every pick shows a pattern.
        val choices = ShowCatalog.gobos.filter { it.mark != GoboMark.ABERTO }
        val index = type.channels.indexOfFirst { it.role == ChannelRole.GOBO }
        if (choices.isEmpty() || index < 0) return false
        val choice = choices[pick(phase, choices.size, 29)]
        // Prefers the profile's own step with exactly the catalogue gobo's name (case-sensitive),
        // because that profile may put the gobo at a different DMX value; otherwise the catalogue
        // value is written.
        val value = type.channels[index].steps.firstOrNull { it.name == choice.name }?.dmx
            ?: choice.dmx
        return writeRole(live, fixture, type, ChannelRole.GOBO, value)
    }

    /**
     * Writes a random prism step, and a random rotation speed when a PRISM_ROT channel exists; a
     * profile without a PRISM channel gets nothing.
     */
    private fun paintRandomPrism(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
    ): Boolean {
        val channel = type.channels.firstOrNull { it.role == ChannelRole.PRISM } ?: return false
        // Only non-zero steps are candidates, so an off detent is never chosen; when none remain,
        // the three listed defaults are used.
        val choices = channel.steps.filter { it.dmx > 0 }.ifEmpty {
            // Fallback steps when the profile lists none.
            listOf(
                ChannelStep("3 faces", 40),
                ChannelStep("5 faces", 80),
                ChannelStep("Rotação", 180),
            )
        }
        val choice = choices[pick(phase, choices.size, 31)]
        // wrote records the prism write so the rotation write below can be OR-ed onto it.
        var wrote = writeRole(live, fixture, type, ChannelRole.PRISM, choice.dmx)
        type.channels.firstOrNull { it.role == ChannelRole.PRISM_ROT }?.let { rotation ->
            val speeds = rotation.steps.filter { it.dmx > 0 }.ifEmpty {
                listOf(ChannelStep("Lento", 40), ChannelStep("Médio", 90), ChannelStep("Rápido", 127))
            }
            val speed = speeds[pick(phase, speeds.size, 37)]
            // The rotation speed uses its own salt and so is picked independently of the prism
            // step. writeRole comes before || so it always runs, even when wrote is already true.
            wrote = writeRole(live, fixture, type, ChannelRole.PRISM_ROT, speed.dmx) || wrote
        }
        return wrote
    }

    /**
     * Returns only 0 or 255; kinds other than the three dimmer effects get 255.
     */
    private fun dimmerAmount(kind: EffectKind, phase: Double, index: Int, count: Int): Int {
        val p = cycle(phase)
        val total = count.coerceAtLeast(1)
        return when (kind) {
            EffectKind.DIMMER_SEQUENCIA -> {
                // Lights one fixture per slot of the cycle: with count 3 and cycle 0.5, floor(1.5)
                // = 1, so only index 1 is at 255.
                val active = floor(p * total).toInt().coerceIn(0, total - 1)
                if (index == active) 255 else 0
            }
            // The salt depends on the index, so each fixture flips on or off independently, with a
            // new draw whenever floor(phase × 1.5) changes.
            EffectKind.DIMMER_ALEATORIO -> if (pick(phase, 2, index * 13 + 41) == 0) 0 else 255
            EffectKind.DIMMER_PAR_IMPAR -> {
                // Even indices are lit during the first half of each cycle and odd indices during
                // the second.
                val evenTurn = p < 0.5
                if ((index % 2 == 0) == evenTurn) 255 else 0
            }
            else -> 255
        }
    }

    /**
     * Sets brightness through a dimmer when the profile has one; otherwise it sets every colour
     * channel to the same value and overlays the fixture's whole level array. The amount is
     * clamped to 0..255 first.
     */
    private fun paintIntensity(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        amount: Int,
    ): Boolean {
        val value = amount.coerceIn(0, 255)
        // A successful dimmer write ends the call, so colour channels on a fixture that also has a
        // dimmer are left untouched.
        if (writeRole(live, fixture, type, ChannelRole.DIMMER, value)) return true
        val levels = read(live, fixture, type.channels.size)
        var changed = false
        type.channels.forEachIndexed { index, channel ->
            if (channel.role in colorRoles) {
                levels[index] = value
                changed = true
            }
        }
        // overlay writes the whole read-back array, so channels other than colour are written with
        // the values they already had; it fails when the fixture's block does not fit in the
        // universe.
        return changed && overlay(live, fixture, levels, type)
    }

    /**
     * With a channel of the given role, writes the strobe step when on and 0 when off, and also
     * opens the fixed look when one is given. Without that channel only the plain STROBE role
     * falls back to gating the lamp.
     */
    private fun paintStrobe(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        on: Boolean,
        occupied: Set<EffectLayer>,
        role: ChannelRole = ChannelRole.STROBE,
        look: IntArray? = null,
    ): Boolean {
        if (type.channels.any { it.role == role }) {
            // On uses the profile's step named "Strobo" in any case, or else the non-zero step
            // nearest 230; off writes 0, which stops the strobe.
            val flashed = writeRole(
                live, fixture, type, role,
                if (on) stepOf(type, role, "Strobo", 230) else 0,
            )
            // A fixed look also opens the fixture's colour/dimmer channels.
            val colored = look != null && paintLookGate(live, fixture, type, true, occupied, look)
            return flashed || colored
        }
        // Roles other than STROBE, such as STROBE_COR, have no lamp fallback and report nothing
        // written.
        if (role != ChannelRole.STROBE) return false
        // The lamp-gating fallback is skipped while a dimmer effect owns the lamp, so the strobe
        // does not override that effect's level.
        if (occupied.contains(EffectLayer.DIMMER)) return false
        return paintLookGate(live, fixture, type, on, occupied, look)
    }

    /**
     * Each fixture has its own salt, so it is on or off independently with roughly even odds, and
     * the decision changes whenever floor(phase × 1.5) changes.
     */
    private fun paintRandomStrobe(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        index: Int,
        occupied: Set<EffectLayer>,
        look: IntArray? = null,
    ): Boolean = paintStrobe(
        live,
        fixture,
        type,
        on = pick(phase, 2, index * 19 + 53) == 1,
        occupied = occupied,
        look = look,
    )

    /**
     * Scales colour channels by a sine mapped to 0..1, the same curve as PULSO in effectLevels.
     * Fixtures without colour channels pulse through paintIntensity instead, unless a dimmer
     * effect owns the lamp.
     */
    private fun paintPulse(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        occupied: Set<EffectLayer>,
    ): Boolean {
        val p = cycle(phase)
        val amount = (sin(p * PI * 2.0) + 1.0) / 2.0
        if (type.channels.any { it.role in colorRoles }) {
            val levels = read(live, fixture, type.channels.size)
            // Checked before any scaling: when every colour channel is currently 0, the pulse uses
            // 255 as its base for all of them.
            val hasOutput = type.channels.indices.any {
                type.channels[it].role in colorRoles && levels[it] > 0
            }
            type.channels.forEachIndexed { index, channel ->
                if (channel.role in colorRoles) {
                    // An unlit fixture pulses from full instead of staying dark.
                    val base = if (hasOutput) levels[index] else 255
                    levels[index] = (base * amount).roundToInt().coerceIn(0, 255)
                }
            }
            // Only colour roles are written back, so the dimmer and all other channels keep their
            // frame values.
            return overlayRoles(live, fixture, type, levels, colorRoles)
        }
        // A dimmer-only fixture at amount 0.5 receives round(127.5) = 128 through paintIntensity.
        if (occupied.contains(EffectLayer.DIMMER)) return false
        return paintIntensity(live, fixture, type, (255 * amount).roundToInt())
    }

    /**
     * Lights exactly one fixture per slot with the same slot math as PERSEGUICAO in effectLevels,
     * and gates that fixture's look on while all others are gated off.
     */
    private fun paintChase(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        index: Int,
        count: Int,
        occupied: Set<EffectLayer>,
        look: IntArray? = null,
    ): Boolean {
        val total = count.coerceAtLeast(1)
        // With count 5 and cycle 0.9, floor(4.5) = 4, so the last fixture is lit.
        val on = floor(cycle(phase) * total).toInt().coerceIn(0, total - 1)
        return paintLookGate(live, fixture, type, index == on, occupied, look)
    }

    /**
     * Gate the fixture's look (or its current levels) on or off. When on, unlit
     * colour channels open at full and a dimmer opens at full on fixtures without
     * colour channels; when off, colour and dimmer channels go to 0.
     */
    private fun paintLookGate(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        on: Boolean,
        occupied: Set<EffectLayer>,
        look: IntArray?,
    ): Boolean {
        // The baseline is the fixed look when given, or else the current frame. It is copied into
        // a new array the size of the profile, so a shorter look pads with 0 and the look itself
        // is never modified.
        val baseline = look ?: read(live, fixture, type.channels.size)
        val levels = IntArray(type.channels.size) { index ->
            baseline.getOrElse(index) { 0 }
        }
        val hasColor = type.channels.any { it.role in colorRoles }
        // litColor is taken from the baseline before any change, and decides whether colour
        // channels keep their levels or are forced to full.
        val litColor = type.channels.indices.any { index ->
            type.channels[index].role in colorRoles && levels.getOrElse(index) { 0 } > 0
        }
        val roles = buildSet {
            type.channels.forEachIndexed { index, channel ->
                val color = channel.role in colorRoles
                val dimmer = channel.role == ChannelRole.DIMMER
                if (!color && !dimmer) return@forEachIndexed
                if (dimmer && occupied.contains(EffectLayer.DIMMER)) return@forEachIndexed
                add(channel.role)
                // On with all colours at 0 opens every colour channel to 255; on with any colour
                // lit keeps the baseline colours; a dimmer keeps its baseline on colour fixtures
                // and opens to 255 on colourless ones; off sets every listed channel to 0.
                levels[index] = when {
                    !on -> 0
                    color && !litColor -> 255
                    dimmer && !hasColor -> 255
                    else -> levels[index].coerceIn(0, 255)
                }
            }
        }
        // Nothing is written when the profile has no colour channel and its dimmer is missing or
        // owned by a dimmer effect.
        if (roles.isEmpty()) return false
        return overlayRoles(live, fixture, type, levels, roles)
    }

    /**
     * Writes a full-saturation hue, shifted by 0.17 of a turn per index, into the colour channels
     * and into the dimmer when no dimmer effect owns it.
     */
    private fun paintRainbow(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        index: Int,
        occupied: Set<EffectLayer>,
    ): Boolean {
        // rainbow also fills pan and tilt with 127, but those roles are not in the written set, so
        // the head does not move; white and amber come out 0 and are written as 0.
        val levels = rainbow(type, (cycle(phase) + index * 0.17) % 1.0)
        val roles = buildSet {
            addAll(colorRoles)
            if (!occupied.contains(EffectLayer.DIMMER)) add(ChannelRole.DIMMER)
        }
        return overlayRoles(live, fixture, type, levels, roles)
    }

    /**
     * Drives one fixture from an audio pulse: the lamp level open comes from audibility, darkness,
     * white hits and the slot pattern, and each channel group is then written only when its layer
     * is free and the profile has the role. A null pulse returns false at once. Every write below
     * is placed before || wrote so it always runs. The result is true when any write landed.
     */
    private fun paintRhythm(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        phase: Double,
        index: Int,
        count: Int,
        rhythm: RhythmPulse?,
        occupied: Set<EffectLayer>,
        followX: Float,
        followY: Float,
        originPan: Int,
        originTilt: Int,
        minX: Float,
        maxX: Float,
        minY: Float,
        maxY: Float,
        look: IntArray? = null,
    ): Boolean {
        val pulse = rhythm ?: return false
        // Dark means a drop or a silence blackout, since rhythmBlind returns false for every
        // pulse; a white hit needs sound and no darkness.
        val audible = rhythmAudible(pulse)
        val dark = rhythmBlind(pulse) || pulse.drop || pulse.silenceBlackout
        val whiteHit = audible && !dark && rhythmWhiteFlash(pulse)
        // The scene is the fixed look when given, or else whatever SceneLook.paint returns for
        // this pulse's seed and key. It may be null: colour then reads as 0, and gobo and prism
        // are not taken from it.
        val scene: IntArray? = look ?: SceneLook.paint(
            fixture,
            type,
            SceneLook.seedOf(pulse),
            SceneLook.keyOf(pulse),
            index,
            count,
            minX,
            maxX,
            minY,
            maxY,
            originPan,
            originTilt,
            true,
        )
        // The slot pattern only matters in the ordinary audible case, so white hits and dark
        // moments use gain 1.
        val pattern = if (!whiteHit && !dark) rhythmPatternGain(index, count, pulse) else 1f
        val hasColor = type.channels.any { it.role in colorRoles }
        val hasDimmer = type.channels.any { it.role == ChannelRole.DIMMER }
        val beam = rhythmKeepsBeam(type.kind)
        // The scene's level at the first DIMMER channel, or 255 when the scene is null, the
        // profile has no dimmer, or the scene array is too short.
        val sceneDimmer = if (scene != null) {
            type.channels.indices.firstOrNull { type.channels[it].role == ChannelRole.DIMMER }
                ?.let { scene.getOrElse(it) { 255 } } ?: 255
        } else {
            255
        }
        // Lamp level: full on a white hit, off when dark, the scene dimmer without
        // audio, otherwise the pattern level scaled by the scene dimmer.
        val open = when {
            whiteHit -> 255
            dark -> 0
            !audible -> if (hasDimmer) sceneDimmer else 255
            else -> {
                // rhythmLevel returns 255 for BEAM fixtures whenever audible and not dark, so
                // beams ignore the slot pattern.
                val level = rhythmLevel(pulse, pattern, beam)
                // Scales the pattern by the scene dimmer with integer division: scene dimmer 200
                // and level 128 give 25600 / 255 = 100.
                if (hasDimmer) (sceneDimmer * level / 255).coerceIn(0, 255) else level
            }
        }
        var wrote = false
        // Colour is skipped when another colour effect owns the layer; levels starts from the
        // frame, so only colour roles change below.
        if (!occupied.contains(EffectLayer.COLOR) && hasColor) {
            // flashColor sends red, green, blue and white to full on a white hit, unless
            // SceneLook.blocksWhite refuses it for this fixture kind.
            val blockWhite = SceneLook.blocksWhite(type.kind)
            val flashColor = whiteHit && !blockWhite
            // gain 0 blacks out the scene colour whenever the lamp level is 0 or dark, so colour
            // follows the lamp.
            val gain = if (flashColor || (!dark && open > 0)) 1f else 0f
            val levels = read(live, fixture, type.channels.size)
            type.channels.forEachIndexed { channelIndex, channel ->
                val source = scene?.getOrElse(channelIndex) { 0 } ?: 0
                val value = when (channel.role) {
                    ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE ->
                        if (flashColor) 255 else (source * gain).roundToInt()
                    // White and amber are 0 outside white flashes, so the scene's white and amber
                    // never reach the frame.
                    ChannelRole.WHITE -> if (flashColor) 255 else 0
                    ChannelRole.AMBER -> 0
                    else -> null
                }
                if (value != null) {
                    levels[channelIndex] = value.coerceIn(0, 255)
                }
            }
            wrote = overlayRoles(live, fixture, type, levels, colorRoles)
        }
        // The dimmer takes the lamp level open computed above.
        if (!occupied.contains(EffectLayer.DIMMER) && hasDimmer) {
            wrote = writeRole(live, fixture, type, ChannelRole.DIMMER, open) || wrote
        }
        if (!hasColor &&
            !hasDimmer &&
            !occupied.contains(EffectLayer.COLOR) &&
            !beam
        ) {
            wrote = paintIntensity(live, fixture, type, open) || wrote
        }
        // Gobo channels copy the scene's gobo value and close to 0 while dark; without a scene
        // they are left alone.
        if (!occupied.contains(EffectLayer.GOBO)) {
            val hasGobo = type.channels.any { it.role == ChannelRole.GOBO }
            if (hasGobo && scene != null) {
                type.channels.forEachIndexed { channelIndex, channel ->
                    if (channel.role == ChannelRole.GOBO) {
                        val value = if (dark) 0 else
                            scene.getOrElse(channelIndex) { 0 }
                        wrote = writeRole(live, fixture, type, ChannelRole.GOBO, value) || wrote
                    }
                }
            }
        }
        // Strobe level from rhythmStrobeLevel; index and count feed its per-fixture draw in the
        // STROBE_ALEATORIO slot.
        if (!occupied.contains(EffectLayer.STROBE)) {
            val hasStrobe = type.channels.any { it.role == ChannelRole.STROBE }
            if (hasStrobe) {
                val strobe = rhythmStrobeLevel(type, pulse, ChannelRole.STROBE, index, count)
                wrote = writeRole(live, fixture, type, ChannelRole.STROBE, strobe) || wrote
            }
        }
        if (!occupied.contains(EffectLayer.STROBE)) {
            val hasColorStrobe = type.channels.any { it.role == ChannelRole.STROBE_COR }
            if (hasColorStrobe) {
                // The colour strobe fires only on a crash with energy of 0.45 or more, and writes
                // 0 otherwise.
                val strobeColor = rhythmColorStrobeLevel(type, pulse)
                wrote = writeRole(live, fixture, type, ChannelRole.STROBE_COR, strobeColor) || wrote
            }
        }
        // Prism and rotation follow the scene and go dark together.
        if (!occupied.contains(EffectLayer.PRISM)) {
            val hasPrism = type.channels.any {
                it.role == ChannelRole.PRISM || it.role == ChannelRole.PRISM_ROT
            }
            if (hasPrism) {
                // Prism and rotation take the scene's values at the first PRISM and PRISM_ROT
                // channels, and both are written even when one role is missing from the profile.
                val prism = when {
                    dark -> 0
                    scene != null -> {
                        type.channels.indices.firstOrNull { channel ->
                            type.channels[channel].role == ChannelRole.PRISM
                        }?.let { scene.getOrElse(it) { 0 } } ?: 0
                    }
                    else -> 0
                }
                val prismRot = when {
                    dark -> 0
                    scene != null -> {
                        type.channels.indices.firstOrNull { channel ->
                            type.channels[channel].role == ChannelRole.PRISM_ROT
                        }?.let { scene.getOrElse(it) { 0 } } ?: 0
                    }
                    else -> 0
                }
                wrote = writeRole(live, fixture, type, ChannelRole.PRISM, prism) || wrote
                wrote = writeRole(
                    live,
                    fixture,
                    type,
                    ChannelRole.PRISM_ROT,
                    prismRot,
                ) || wrote
            }
        }
        // Speed runs only while the lamp is lit and the strobe fires; otherwise it resets to 0.
        if (!occupied.contains(EffectLayer.STROBE)) {
            val hasEffectSpeed = type.channels.any { it.role == ChannelRole.VELOCIDADE }
            if (hasEffectSpeed) {
                // Speed is 160 only while the lamp is lit and the strobe level is non-zero; the
                // strobe level is recomputed with the same inputs as above, so it matches what was
                // written.
                val speed = if (open > 0 &&
                    rhythmStrobeLevel(type, pulse, ChannelRole.STROBE, index, count) != 0
                ) 160 else 0
                wrote = writeRole(
                    live,
                    fixture,
                    type,
                    ChannelRole.VELOCIDADE,
                    speed,
                ) || wrote
            }
        }
        if (!occupied.contains(EffectLayer.STROBE)) {
            val hasEffect = type.channels.any { it.role == ChannelRole.EFEITO }
            if (hasEffect) {
                // A crash with energy 0.62 or more sets the EFEITO channel to the profile's
                // "Aleatório" step, matched in any case, or the non-zero step nearest 80;
                // otherwise 0.
                val effect =
                    if (pulse.crash && pulse.energy >= 0.62f) {
                        stepOf(type, ChannelRole.EFEITO, "Aleatório", 80)
                    } else {
                        0
                    }
                wrote = writeRole(live, fixture, type, ChannelRole.EFEITO, effect) || wrote
            }
        }
        if (!occupied.contains(EffectLayer.MOTION)) {
            val hasMotion = type.channels.any {
                it.role == ChannelRole.PAN || it.role == ChannelRole.TILT
            }
            // Motion runs only while audible and not dark; otherwise the pan and tilt bytes are
            // left as they are in the frame.
            if (hasMotion && audible && !dark) {
                val aim = rhythmMotionAim(
                    pulse = pulse,
                    index = index,
                    count = count,
                    originPan = originPan,
                    originTilt = originTilt,
                    placeX = fixture.x,
                    minX = minX,
                    maxX = maxX,
                    placeY = fixture.y,
                    minY = minY,
                    maxY = maxY,
                    loopPhase = phase,
                )
                wrote = writeAim(live, fixture, type, aim) || wrote
            }
        }
        return wrote
    }

    /**
     * DMX value of the step named [name] on the first [role] channel; otherwise the
     * non-zero step closest to [fallback], or [fallback] itself.
     */
    private fun stepOf(type: FixtureType, role: ChannelRole, name: String, fallback: Int): Int {
        // A profile without the role gets the fallback value itself.
        val channel = type.channels.firstOrNull { it.role == role } ?: return fallback
        val step = channel.steps.firstOrNull { it.name.equals(name, ignoreCase = true) }
        if (step != null) return step.dmx
        // Worked example: no step named as asked, non-zero steps 200 and 250, fallback 230:
        // distances are 30 and 20, so 250 is returned. Zero-valued steps never count.
        return channel.steps.filter { it.dmx > 0 }
            .minByOrNull { abs(it.dmx - fallback) }?.dmx ?: fallback
    }

    /**
     * Every gain rhythmPatternGain returns is 0 or 1, so this is true exactly when the gain is 1.
     */
    fun rhythmFixtureOn(index: Int, count: Int, pulse: RhythmPulse): Boolean =
        rhythmPatternGain(index, count, pulse) >= 0.55f

    /** Index into the rhythm slot cycle; advances every 8 beats. */
    fun rhythmLook(pulse: RhythmPulse): Int =
        Math.floorMod(pulse.beatCount / 8, RHYTHM_BUFFER.size)

    /**
     * beatCount 50 gives 50 / 8 = 6, and floorMod(6, 6) = 0, which is PAR_IMPAR; beatCount 20
     * gives 2, which is STROBE.
     */
    fun rhythmSlot(pulse: RhythmPulse): RhythmSlot = RHYTHM_BUFFER[rhythmLook(pulse)]

    /**
     * Beat count plus the fraction within the beat: 12 with phase 0.25 gives 12.25; a negative
     * phase counts as 0.
     */
    fun rhythmBeatClock(pulse: RhythmPulse): Double =
        pulse.beatCount + pulse.beatPhase.coerceAtLeast(0f).toDouble()

    /**
     * Returns false for every input, so rhythmDimmerRun below is true exactly when count > 1.
     */
    fun rhythmColorRun(count: Int, pulse: RhythmPulse): Boolean = false

    fun rhythmDimmerRun(count: Int, pulse: RhythmPulse): Boolean =
        count > 1 && !rhythmColorRun(count, pulse)

    /** 0..1 share of the lamp this fixture gets under the current rhythm slot. */
    fun rhythmPatternGain(index: Int, count: Int, pulse: RhythmPulse): Float {
        // A single fixture always gets the full lamp, whatever the slot.
        val total = count.coerceAtLeast(1)
        if (total == 1) return 1f
        return when (rhythmSlot(pulse)) {
            // Calling with phase 0.5 × beatCount makes the cycle 0 on even beats and 0.5 on odd
            // ones, so even indices are lit on even beats and odd indices on odd beats.
            RhythmSlot.PAR_IMPAR ->
                dimmerAmount(EffectKind.DIMMER_PAR_IMPAR, 0.5 * pulse.beatCount, index, total) / 255f
            RhythmSlot.ALEATORIO ->
                dimmerAmount(EffectKind.DIMMER_ALEATORIO, pulse.beatCount.toDouble(), index, total) / 255f
            // In these slots every fixture gets the full lamp, and strobing comes from
            // rhythmStrobeLevel instead.
            RhythmSlot.CHEIO,
            RhythmSlot.STROBE,
            RhythmSlot.STROBE_ALEATORIO,
            -> 1f
        }
    }

    /**
     * All fixtures share the phrase: beatCount / 8, wrapped over the eight phrases. beatCount 70
     * gives 8, and floorMod(8, 8) = 0, which is CRUZADO.
     */
    fun rhythmMotionKind(pulse: RhythmPulse, index: Int = 0): EffectKind =
        MOTION_PHRASES[Math.floorMod(rhythmMotionPhrase(pulse), MOTION_PHRASES.size)]

    /**
     * Produces a continuous aim for rhythm motion from the shared phrase kind. The angle advances
     * 0.32π per phase unit and is offset per fixture, so the rig moves as a staggered group. Pan
     * amplitude is RHYTHM_PAN and tilt amplitude RHYTHM_TILT around the clamped origins; LEQUE and
     * SEGUIDOR phrases use the fan pattern in the last branch.
     */
    private fun rhythmMotionAim(
        pulse: RhythmPulse,
        index: Int,
        count: Int,
        originPan: Int,
        originTilt: Int,
        placeX: Float,
        minX: Float,
        maxX: Float,
        placeY: Float,
        minY: Float,
        maxY: Float,
        loopPhase: Double,
    ): FixtureAim {
        val spread = motionSpread(index, count, placeX, minX, maxX, placeY, minY, maxY)
        val total = count.coerceAtLeast(1)
        // Index offsets span half a turn: with count 4, each fixture leads the previous one by
        // π/4.
        val angle = loopPhase * PI * 0.32 + index * (PI / total.coerceAtLeast(1))
        val pan = originPan.coerceIn(0, 255)
        val tilt = originTilt.coerceIn(0, 255)
        // Same fan rule as LEQUE in motionAim: midX when positions spread on X or midX is clearly
        // off-centre, otherwise the Y- or index-based mid.
        val fan = if (abs(spread.midX) > 0.05 || maxX - minX >= 0.001f) spread.midX else spread.mid
        return when (rhythmMotionKind(pulse, index)) {
            EffectKind.PAN -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, spread.side * sin(angle)),
                motionLevel(tilt, RHYTHM_TILT, sin(0.5 * angle) * 0.25),
            )
            EffectKind.TILT -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, spread.mid * 0.2 + cos(angle) * 0.15),
                motionLevel(tilt, RHYTHM_TILT, sin(angle)),
            )
            EffectKind.CIRCULO -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, spread.mid * cos(angle)),
                motionLevel(tilt, RHYTHM_TILT, sin(angle)),
            )
            // Tilt unit runs 0..0.7 here, so with amplitude 86 the heads dip between the origin
            // and about 60 steps above it, never below.
            EffectKind.ONDA -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, spread.mid * sin(index * 0.6 + angle)),
                motionLevel(tilt, RHYTHM_TILT, sin(angle) * 0.35 + 0.35),
            )
            EffectKind.OITO -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, spread.mid * sin(2 * angle)),
                motionLevel(tilt, RHYTHM_TILT, sin(angle)),
            )
            EffectKind.CRUZADO -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, spread.side * cos(angle)),
                motionLevel(tilt, RHYTHM_TILT, spread.side * sin(angle) * 0.6),
            )
            else -> FixtureAim(
                motionLevel(pan, RHYTHM_PAN, fan * cos(angle)),
                motionLevel(tilt, RHYTHM_TILT, sin(angle) * 0.45 + 0.35),
            )
        }
    }

    /**
     * Example: crash true, high 0.95, bass 0.6, mid 0.7: 0.95 ≥ 0.94, 0.95 ≥ 0.87 and 0.95 ≥ 0.84,
     * so the flash fires.
     */
    fun rhythmWhiteFlash(pulse: RhythmPulse): Boolean {
        // A bar blackout of 0.35 or more, or a drop, suppresses white flashes even on a bright
        // crash.
        if (pulse.barBlackout >= 0.35f || pulse.drop) return false
        val topEnd = maxOf(pulse.high, pulse.air)
        // The white fixtures flash only for a bright crash/air spike that clearly
        // stands above bass and body.
        return pulse.crash &&
            topEnd >= 0.94f &&
            topEnd >= pulse.bass * 1.45f &&
            topEnd >= pulse.mid * 1.20f
    }

    /** No rhythm state currently blinds the rig. */
    fun rhythmBlind(pulse: RhythmPulse): Boolean =
        false

    private fun rhythmStrobeLevel(
        type: FixtureType,
        pulse: RhythmPulse,
        role: ChannelRole = ChannelRole.STROBE,
        index: Int = 0,
        count: Int = 1,
    ): Int {
        // Silence, drop and silence blackout always give 0, before any slot or crash rule is
        // looked at.
        if (!rhythmAudible(pulse) || rhythmBlind(pulse) || pulse.drop || pulse.silenceBlackout) return 0
        if (rhythmWhiteFlash(pulse) || pulse.crash) return stepOf(type, role, "Strobo", 230)
        return when (rhythmSlot(pulse)) {
            RhythmSlot.STROBE -> stepOf(type, role, "Strobo", 230)
            // With several fixtures, each fires only when its per-fixture draw for this beat is 0,
            // so roughly half flash; a lone fixture always fires.
            RhythmSlot.STROBE_ALEATORIO ->
                if (count > 1 && pick(pulse.beatCount.toDouble(), 2, index * 11 + 17) != 0) {
                    0
                } else {
                    stepOf(type, role, "Strobo", 230)
                }
            else -> 0
        }
    }

    /**
     * Colour-strobe level: 0 when silent or dark, the "Strobo" step (or the non-zero step nearest
     * 230) on a crash with energy of at least 0.45, and 0 otherwise.
     */
    private fun rhythmColorStrobeLevel(
        type: FixtureType,
        pulse: RhythmPulse,
    ): Int = when {
        !rhythmAudible(pulse) || rhythmBlind(pulse) || pulse.drop || pulse.silenceBlackout ->
            0
        pulse.crash && pulse.energy >= 0.45f ->
            stepOf(type, ChannelRole.STROBE_COR, "Strobo", 230)
        else -> 0
    }

    /**
     * Only BEAM fixtures keep a full beam through rhythm patterns and skip the colourless
     * paintIntensity fallback.
     */
    private fun rhythmKeepsBeam(kind: FixtureKind): Boolean = kind == FixtureKind.BEAM

    /**
     * Returns 0 when silent or dark, 255 for beams, and otherwise the gain clamped to 0..1 and
     * scaled: gain 0.5 gives round(127.5) = 128.
     */
    private fun rhythmLevel(
        pulse: RhythmPulse,
        gain: Float,
        beam: Boolean,
    ): Int {
        if (rhythmBlind(pulse) || pulse.drop || pulse.silenceBlackout) return 0
        if (!rhythmAudible(pulse)) return 0
        if (beam) return 255
        return (gain.coerceIn(0f, 1f) * 255f).roundToInt().coerceIn(0, 255)
    }

    /** Fixed hue cycle used by the rhythm colours. */
    private fun rhythmHues(): List<ColorSwatch> {
        // The catalogue must contain all four names; first throws NoSuchElementException when one
        // is missing.
        val colors = ShowCatalog.colors
        return listOf(
            colors.first { it.name == "Vermelho" },
            colors.first { it.name == "Âmbar" },
            colors.first { it.name == "Magenta" },
            colors.first { it.name == "Azul" },
        )
    }

    /**
     * Integer division groups beats into bars of four; rhythmMotionPhrase below groups them into
     * phrases of eight.
     */
    private fun rhythmBar(pulse: RhythmPulse): Int = pulse.beatCount / 4

    private fun rhythmMotionPhrase(pulse: RhythmPulse): Int = pulse.beatCount / 8

    /**
     * Picks a hue from the note class, stepped by one every two chords and one every four phrases
     * (32 beats). Example: noteClass 5, chordCount 3, beatCount 40: alternate = 1 + 5 / 4 = 2, and
     * floorMod(7, 4) = 3, the fourth hue.
     */
    private fun rhythmColor(pulse: RhythmPulse, index: Int, count: Int): ColorSwatch {
        val hues = rhythmHues()
        val alternate =
            (pulse.chordCount / 2) + rhythmMotionPhrase(pulse) / 4
        return hues[Math.floorMod(pulse.noteClass + alternate, hues.size)]
    }

    /**
     * Start hue comes from the note class and end hue from 1 + chordCount further on; direction is
     * always DIREITA. Example: noteClass 2, chord 1: start is hue 2, end is hue floorMod(4, 4) =
     * 0, and the odd chord gives ALTERNAR.
     */
    fun rhythmGradientSetup(pulse: RhythmPulse): GradientSetup {
        val hues = rhythmHues()
        val chord = pulse.chordCount
        val start = hues[Math.floorMod(pulse.noteClass, hues.size)]
        val end = hues[Math.floorMod(pulse.noteClass + 1 + chord, hues.size)]
        // Even chords expand, odd chords alternate.
        val type =
            if (chord % 2 == 0) GradientType.EXPANDIR else GradientType.ALTERNAR
        return GradientSetup(start, end, GradientDirection.DIREITA, type)
    }

    /** Move the current pan/tilt part of the way toward [target]. */
    private fun easeAim(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        target: FixtureAim,
        rate: Float = 0.16f,
    ): Boolean {
        // Without pan or tilt channels readAim returns null and the target is written directly,
        // which finds no channel to write either.
        val current = readAim(live, fixture, type)
            ?: return writeAim(live, fixture, type, target)
        // The step is clamped to 0.06..0.42 of the remaining distance: current pan 100, goal 200
        // and the default 0.16 give 100 + 16 = 116.
        val amount = rate.coerceIn(0.06f, 0.42f)
        // An axis missing from the target keeps its current value, and an axis missing from the
        // current aim jumps straight to the goal.
        val pan = target.pan?.let { goal ->
            current.pan?.let { now -> now + ((goal - now) * amount).roundToInt() } ?: goal
        } ?: current.pan
        val tilt = target.tilt?.let { goal ->
            current.tilt?.let { now -> now + ((goal - now) * amount).roundToInt() } ?: goal
        } ?: current.tilt
        return writeAim(live, fixture, type, FixtureAim(pan, tilt))
    }

    /** Audible when energy or any of bass, sub or mid reaches 0.22. */
    fun rhythmAudible(pulse: RhythmPulse): Boolean =
        pulse.energy >= 0.22f ||
            pulse.bass >= 0.22f ||
            pulse.sub >= 0.22f ||
            pulse.mid >= 0.22f

    /**
     * Gives a stage point that orbits the bounds' centre, one fifth of a turn per chord, with
     * radius alternating by chord parity. Example with bounds 0..1 and chord 0: angle 0, depth
     * 0.78, x = 0.5 + 0.34 × 0.78 ≈ 0.765, y = 0.5.
     */
    fun rhythmShowTarget(
        pulse: RhythmPulse,
        minX: Float,
        minY: Float,
        maxX: Float,
        maxY: Float,
    ): Pair<Float, Float> {
        // Bounds may arrive in either order; they are sorted into left/right and top/bottom first.
        val left = min(minX, maxX)
        val right = max(minX, maxX)
        val top = min(minY, maxY)
        val bottom = max(minY, maxY)
        val centerX = (left + right) / 2f
        val centerY = (top + bottom) / 2f
        // Radii have a floor, so a rig squeezed into one spot still gets a visible orbit.
        val spanX = ((right - left) * 0.34f).coerceAtLeast(0.12f)
        val spanY = ((bottom - top) * 0.30f).coerceAtLeast(0.10f)
        val beat = pulse.chordCount
        val angle = beat * 1.2566370614359172 // 2π / 5
        // Two orbit radii alternate with the chord count.
        val depth = 0.78f + 0.18f * (beat % 2)
        // Orbit point before clamping; the result is then kept an edge margin of 6 % of the span
        // (at least 0.02) inside the bounds.
        val x = centerX + cos(angle).toFloat() * spanX * depth
        val y = centerY + sin(angle).toFloat() * spanY * depth
        val edgeX = ((right - left) * 0.06f).coerceAtLeast(0.02f)
        val edgeY = ((bottom - top) * 0.06f).coerceAtLeast(0.02f)
        return x.coerceIn(left + edgeX, right - edgeX) to
            y.coerceIn(top + edgeY, bottom - edgeY)
    }

    /**
     * Deterministic pseudo-random choice in 0 until count: every call with the same salt and
     * floor(phase × 1.5) returns the same value, so the result holds for two thirds of a phase
     * unit. count must be positive, because % by 0 throws.
     */
    private fun pick(phase: Double, count: Int, salt: Int): Int {
        val step = kotlin.math.floor(phase * 1.5).toInt()
        // xor is an infix function with lower precedence than *, so both products are formed
        // first; Int multiplication wraps on overflow, which is expected here.
        var value = step * 1_103_515_245 xor salt * 999_983
        value = value xor (value ushr 16)
        // Masking with Int.MAX_VALUE clears the sign bit, so the modulo is never negative.
        return (value and Int.MAX_VALUE) % count
    }

    /** Current pan/tilt of the fixture, or null when it has neither. */
    fun readAim(live: Array<ByteArray>, fixture: Fixture, type: FixtureType): FixtureAim? {
        // Profiles with neither pan nor tilt return null before the frame is read.
        if (type.channels.none { it.role == ChannelRole.PAN || it.role == ChannelRole.TILT }) return null
        val levels = read(live, fixture, type.channels.size)
        var pan: Int? = null
        var tilt: Int? = null
        type.channels.forEachIndexed { index, channel ->
            val value = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
            if (channel.role == ChannelRole.PAN) pan = value
            if (channel.role == ChannelRole.TILT) tilt = value
        }
        // With several pan or tilt channels the last one wins; values come from read, which gives
        // 0 when the fixture's block does not fit.
        return FixtureAim(pan, tilt).takeIf { it.pan != null || it.tilt != null }
    }

    /**
     * Null axes are skipped. Both writes are stored in vals before the OR, so tilt is still
     * written when pan already succeeded.
     */
    fun writeAim(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        aim: FixtureAim,
    ): Boolean {
        val panChanged = aim.pan?.let { writeRole(live, fixture, type, ChannelRole.PAN, it) } ?: false
        val tiltChanged = aim.tilt?.let { writeRole(live, fixture, type, ChannelRole.TILT, it) } ?: false
        return panChanged || tiltChanged
    }

    /**
     * Writes the value to every channel of the role, so a profile with two DIMMER channels gets
     * both. The value is clamped to 0..255 and returns true when at least one byte was written.
     */
    fun writeRole(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        role: ChannelRole,
        value: Int,
    ): Boolean {
        // RESET channels are never written by effects.
        if (role == ChannelRole.RESET) return false
        // An output outside the frame array or an address below 1 writes nothing.
        if (fixture.output !in live.indices) return false
        val start = fixture.address - 1
        if (start < 0) return false
        var wrote = false
        // Channels past address 512 are skipped one by one, so a fixture hanging off the end of
        // the universe still gets its in-range channels.
        type.channels.forEachIndexed { index, channel ->
            if (channel.role == role && start + index < CHANNELS) {
                live[fixture.output][start + index] = value.coerceIn(0, 255).toByte()
                wrote = true
            }
        }
        return wrote
    }

    // ----------------------------------------------------------- color / fixtures

    /** Write a catalogue colour into the channels that exist; only dimmer is optional. */
    fun paintColor(
        type: FixtureType,
        levels: IntArray,
        swatch: ColorSwatch,
        intensity: Int = 255,
        writeDimmer: Boolean = true,
    ): Boolean {
        var wrote = false
        // A blackout swatch forces the dimmer to 0 whatever intensity is asked for.
        val dimmer = if (swatch.blackout) 0 else intensity.coerceIn(0, 255)
        type.channels.forEachIndexed { index, channel ->
            if (index >= levels.size) return@forEachIndexed
            val value = when (channel.role) {
                // takeIf yields null when writeDimmer is false, leaving that level as it was.
                ChannelRole.DIMMER -> dimmer.takeIf { writeDimmer }
                ChannelRole.RED -> swatch.red
                ChannelRole.GREEN -> swatch.green
                ChannelRole.BLUE -> swatch.blue
                ChannelRole.WHITE -> swatch.white
                ChannelRole.AMBER -> swatch.amber
                else -> null
            }
            if (value != null) {
                levels[index] = value
                wrote = true
            }
        }
        return wrote
    }

    /** Zero only channels of the given roles; other levels stay. */
    fun clearChannels(
        type: FixtureType,
        levels: IntArray,
        roles: Set<ChannelRole>,
    ): Boolean {
        // Level arrays shorter than the profile are tolerated: channels beyond their end are
        // skipped.
        var cleared = false
        type.channels.forEachIndexed { index, channel ->
            if (index < levels.size && channel.role in roles) {
                levels[index] = 0
                cleared = true
            }
        }
        return cleared
    }

    /** Write a known gobo detent, leaving the remaining levels untouched. */
    fun paintGobo(
        type: FixtureType,
        levels: IntArray,
        dmx: Int,
    ): Boolean {
        // Every GOBO channel gets the same clamped value; false when the profile has no gobo
        // channel within the array.
        var wrote = false
        type.channels.forEachIndexed { index, channel ->
            if (index < levels.size && channel.role == ChannelRole.GOBO) {
                levels[index] = dmx.coerceIn(0, 255)
                wrote = true
            }
        }
        return wrote
    }

    /**
     * Returns the red, green and blue levels for display, ignoring white and amber; with several
     * channels of one role the last one wins, and missing levels count as 0.
     */
    fun levelsRgb(type: FixtureType, levels: IntArray): IntArray {
        var red = 0
        var green = 0
        var blue = 0
        var sawColor = false
        var brightness = 0
        var sawDimmer = false
        type.channels.forEachIndexed { index, channel ->
            val value = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
            when (channel.role) {
                ChannelRole.RED -> {
                    red = value
                    sawColor = true
                }
                ChannelRole.GREEN -> {
                    green = value
                    sawColor = true
                }
                ChannelRole.BLUE -> {
                    blue = value
                    sawColor = true
                }
                ChannelRole.DIMMER -> {
                    brightness = value
                    sawDimmer = true
                }
                else -> {}
            }
        }
        // A colourless fixture at dimmer 180 shows as (180, 180, 180); with neither colour nor
        // dimmer it shows black.
        if (!sawColor) {
            // Without colour channels show the dimmer as grey brightness.
            val gray = if (sawDimmer) brightness else 0
            return intArrayOf(gray, gray, gray)
        }
        return intArrayOf(red, green, blue)
    }

    /** Average the colour levels of a scene without assuming every fixture is RGBA. */
    fun sceneRgb(scene: SavedScene, fixtures: List<Fixture>, types: Map<String, FixtureType>): IntArray {
        var red = 0
        var green = 0
        var blue = 0
        var samples = 0
        var brightness = 0
        var brightnessSamples = 0
        // Scene entries whose fixture or profile cannot be found are skipped and do not count as
        // samples.
        scene.levels.forEach { (fixtureId, levels) ->
            val fixture = fixtures.firstOrNull { it.id == fixtureId } ?: return@forEach
            val type = types[fixture.typeId] ?: return@forEach
            var sampleRed = 0
            var sampleGreen = 0
            var sampleBlue = 0
            var hasColor = false
            type.channels.forEachIndexed { index, channel ->
                val value = levels.getOrElse(index) { 0 }.coerceIn(0, 255)
                when (channel.role) {
                    ChannelRole.RED -> {
                        sampleRed = value
                        hasColor = true
                    }
                    ChannelRole.GREEN -> {
                        sampleGreen = value
                        hasColor = true
                    }
                    ChannelRole.BLUE -> {
                        sampleBlue = value
                        hasColor = true
                    }
                    // White raises all three components to at least its value; a RED, GREEN or
                    // BLUE channel listed after it overwrites that component, so channel order
                    // matters.
                    ChannelRole.WHITE -> {
                        sampleRed = maxOf(sampleRed, value)
                        sampleGreen = maxOf(sampleGreen, value)
                        sampleBlue = maxOf(sampleBlue, value)
                        hasColor = true
                    }
                    // Amber raises red to its value and green to 0.62 of it: amber 200 gives red
                    // at least 200 and green at least 124.
                    ChannelRole.AMBER -> {
                        sampleRed = maxOf(sampleRed, value)
                        sampleGreen = maxOf(sampleGreen, (value * 0.62f).roundToInt())
                        hasColor = true
                    }
                    ChannelRole.DIMMER -> {
                        brightness += value
                        brightnessSamples++
                    }
                    else -> {}
                }
            }
            if (hasColor) {
                red += sampleRed
                green += sampleGreen
                blue += sampleBlue
                samples++
            }
        }
        // With no colour fixtures the result is grey at the mean dimmer, with integer division:
        // dimmers 255 and 100 give 177.
        if (samples == 0) {
            val mean = if (brightnessSamples == 0) 0 else brightness / brightnessSamples
            return intArrayOf(mean, mean, mean)
        }
        return intArrayOf(red / samples, green / samples, blue / samples)
    }

    /**
     * Returns the catalogue swatch closest by squared RGB distance, ignoring white and amber; on a
     * tie the earlier swatch in catalogue order wins.
     */
    fun nearestColor(rgb: IntArray): ColorSwatch {
        val red = rgb.getOrElse(0) { 0 }
        val green = rgb.getOrElse(1) { 0 }
        val blue = rgb.getOrElse(2) { 0 }
        // Open entries are excluded; the catalogue must hold at least one other colour, because
        // minBy throws NoSuchElementException on an empty list.
        return ShowCatalog.colors.filter { !it.open }.minBy { swatch ->
            val dr = swatch.red - red
            val dg = swatch.green - green
            val db = swatch.blue - blue
            dr * dr + dg * dg + db * db
        }
    }

    /** Pair a show fixture with a house fixture, dropping any route that used either. */
    fun pairRoute(
        routes: List<FixtureRoute>,
        showFixtureId: String,
        houseFixtureId: String,
    ): List<FixtureRoute> =
        routes
            .filterNot {
                // Every route sharing either id is dropped before the new pair is appended, so
                // afterwards each of the two ids appears in exactly one route; other routes keep
                // their order.
                it.showFixtureId == showFixtureId || it.houseFixtureId == houseFixtureId
            } + FixtureRoute(showFixtureId, houseFixtureId)

    /**
     * Drops every route of that show fixture; the list is returned unchanged when it has none.
     */
    fun releaseRoute(
        routes: List<FixtureRoute>,
        showFixtureId: String,
    ): List<FixtureRoute> = routes.filterNot { it.showFixtureId == showFixtureId }

    /** Copy levels by channel role; RESET targets get 0, unmatched targets keep their values. */
    fun remapRoles(
        fromType: FixtureType,
        levels: IntArray,
        toType: FixtureType,
        into: IntArray,
    ) {
        // used stops one source channel from feeding two targets, so duplicate roles pair in
        // order: sources RED at 0 and 3 with targets RED at 1 and 5 give 1 ← 0 and 5 ← 3.
        val used = BooleanArray(fromType.channels.size)
        toType.channels.forEachIndexed { targetIndex, targetChannel ->
            if (targetIndex >= into.size) return@forEachIndexed
            if (targetChannel.role == ChannelRole.RESET) {
                into[targetIndex] = 0
                return@forEachIndexed
            }
            // A source index at or beyond the end of levels is never chosen.
            val source = fromType.channels.indices.firstOrNull { sourceIndex ->
                !used[sourceIndex] &&
                    sourceIndex < levels.size &&
                    fromType.channels[sourceIndex].role == targetChannel.role
            }
            // Targets without a matching source keep whatever into already held.
            if (source != null) {
                used[source] = true
                into[targetIndex] = levels[source].coerceIn(0, 255)
            }
        }
    }

    // ----------------------------------------------------------- universe frames

    /** Copy [levels] into the fixture's DMX addresses. No-op if it does not fit. */
    fun overlay(
        live: Array<ByteArray>,
        fixture: Fixture,
        levels: IntArray,
        type: FixtureType? = null,
    ): Boolean {
        if (fixture.output !in live.indices) return false
        val start = fixture.address - 1
        // The block must fit entirely: address 510 with 4 channels gives 509 + 4 = 513 > 512, so
        // nothing is written; empty levels also write nothing.
        if (start < 0 || levels.isEmpty() || start + levels.size > CHANNELS) return false
        levels.forEachIndexed { index, value ->
            val safe = if (type?.channels?.getOrNull(index)?.role == ChannelRole.RESET) {
                0
            } else {
                value
            }
            live[fixture.output][start + index] = safe.coerceIn(0, 255).toByte()
        }
        return true
    }

    /** Force RESET channels of the fixtures on [output] to 0 in [frame]. */
    fun holdReset(
        frame: ByteArray,
        output: Int,
        fixtures: List<Fixture>,
        types: Map<String, FixtureType>,
    ) {
        // Only fixtures on this output are touched; fixtures with unknown profiles or addresses
        // below 1 are skipped.
        fixtures.filter { it.output == output }.forEach { fixture ->
            val type = types[fixture.typeId] ?: return@forEach
            val start = fixture.address - 1
            if (start < 0) return@forEach
            type.channels.forEachIndexed { channelIndex, channel ->
                if (channel.role == ChannelRole.RESET) {
                    val offset = start + channelIndex
                    // Each offset is checked against the frame, so a RESET channel beyond the end
                    // is ignored instead of failing.
                    if (offset in frame.indices) frame[offset] = 0
                }
            }
        }
    }

    /**
     * Writes only channels whose role is in roles, never RESET ones, skipping indices past the end
     * of levels or the universe; returns true when at least one byte was written.
     */
    fun overlayRoles(
        live: Array<ByteArray>,
        fixture: Fixture,
        type: FixtureType,
        levels: IntArray,
        roles: Set<ChannelRole>,
    ): Boolean {
        if (fixture.output !in live.indices || roles.isEmpty()) return false
        val start = fixture.address - 1
        if (start < 0) return false
        var wrote = false
        // With several channels of one role in the set, each takes the value at its own index in
        // levels.
        type.channels.forEachIndexed { index, channel ->
            if (index < levels.size && channel.role in roles && channel.role != ChannelRole.RESET) {
                if (start + index < CHANNELS) {
                    live[fixture.output][start + index] = levels[index].coerceIn(0, 255).toByte()
                    wrote = true
                }
            }
        }
        return wrote
    }

    /** Read current levels back out; all zeros when the fixture does not fit. */
    fun read(live: Array<ByteArray>, fixture: Fixture, channelCount: Int): IntArray {
        val levels = IntArray(channelCount)
        val start = fixture.address - 1
        // Any misfit returns the all-zero array of the requested size, so callers always get
        // channelCount entries.
        if (fixture.output !in live.indices || start < 0 || channelCount <= 0 || start + channelCount > CHANNELS) {
            return levels
        }
        for (index in 0 until channelCount) {
            // Frame bytes are signed, so masking with 0xff restores 0..255: byte −1 reads as 255.
            levels[index] = live[fixture.output][start + index].toInt() and 0xff
        }
        return levels
    }

    // ----------------------------------------------------------- patch diagnostics

    /** Human-readable warnings about the current patch (overflow and overlaps). */
    fun warnings(fixtures: List<Fixture>, types: Map<String, FixtureType>): List<String> {
        val notes = mutableListOf<String>()
        // Fixtures whose profile is missing are skipped without a note.
        val ranges = fixtures.mapNotNull { fixture ->
            val count = types[fixture.typeId]?.channels?.size ?: return@mapNotNull null
            val end = fixture.address + count - 1
            // A fixture out of range gets a note and is left out of the overlap check.
            if (fixture.address < 1 || end > CHANNELS) {
                notes += "${fixture.name} não cabe a partir do canal ${ShowCatalog.dmx3(fixture.address)}."
                null
            } else {
                Range(fixture.output, fixture.address, end, fixture.name)
            }
        }
        // Each pair is compared once; ranges are inclusive, so 1..8 and 8..12 on the same output
        // count as sharing a channel.
        for (left in ranges.indices) for (right in left + 1 until ranges.size) {
            val a = ranges[left]
            val b = ranges[right]
            if (a.output == b.output && a.start <= b.end && b.start <= a.end) {
                notes += "${a.name} e ${b.name} dividem canais no ${ShowCatalog.outputLabel(a.output)}."
            }
        }
        return notes
    }

    /** First free DMX address in [output] for a new fixture of [span] channels; 1 when none fits. */
    fun nextAddress(
        fixtures: List<Fixture>,
        types: Map<String, FixtureType>,
        output: Int,
        span: Int,
    ): Int {
        val needed = span.coerceAtLeast(1)
        val taken = fixtures.filter { it.output == output }
            .mapNotNull { fixture ->
                val count = types[fixture.typeId]?.channels?.size ?: 0
                // Fixtures with an unknown or empty profile are ignored and do not block any
                // addresses.
                if (count >= 1) fixture.address to (fixture.address + count - 1) else null
            }
            .sortedBy { it.first }
        // Walks occupied ranges in start order looking for a gap: with fixtures at 1..8 and 9..16
        // and span 4, the first gap starts at 17; with 1..8 and 20..27, address 9 is returned.
        var address = 1
        for ((start, end) in taken) {
            if (address + needed - 1 < start) return address
            if (end + 1 > address) address = end + 1
        }
        // When no gap fits, 1 is returned, so a result of 1 does not by itself mean address 1 is
        // free.
        return if (address + needed - 1 <= CHANNELS) address else 1
    }

    /** Overlaps that incoming fixtures add, against the existing patch and among themselves. */
    fun overlapNotes(
        existing: List<Fixture>,
        incoming: List<Fixture>,
        types: Map<String, FixtureType>,
    ): List<String> {
        val notes = mutableListOf<String>()
        // rangesOf drops fixtures with unknown profiles or out-of-range blocks, so those never
        // appear in overlap notes.
        val base = rangesOf(existing, types)
        val added = rangesOf(incoming, types)
        for (newRange in added) {
            // Incoming fixtures are checked against every existing one; clashes among existing
            // fixtures are not reported here.
            for (oldRange in base) {
                if (newRange.output == oldRange.output &&
                    newRange.start <= oldRange.end && oldRange.start <= newRange.end
                ) {
                    notes += "${newRange.name} e ${oldRange.name} dividem canais no ${ShowCatalog.outputLabel(newRange.output)}."
                }
            }
        }
        // Incoming fixtures are also compared pairwise with each other, each pair once.
        for (left in added.indices) for (right in left + 1 until added.size) {
            val a = added[left]
            val b = added[right]
            if (a.output == b.output && a.start <= b.end && b.start <= a.end) {
                notes += "${a.name} e ${b.name} dividem canais no ${ShowCatalog.outputLabel(a.output)}."
            }
        }
        return notes
    }

    /**
     * Builds a value list shaped like the target profile, each target channel taking an unused
     * matching source through takeChannel.
     */
    fun remapValues(
        from: FixtureType,
        to: FixtureType,
        values: List<Int>,
    ): List<Int> {
        val used = BooleanArray(from.channels.size)
        return to.channels.map { channel ->
            val sourceIndex = takeChannel(from, channel, used)
            val inherited = sourceIndex?.let { values.getOrElse(it) { 0 } } ?: 0
            when (channel.role) {
                // Unmatched pan and tilt centre at 127 so heads do not swing to a limit; RESET is
                // always 0; other unmatched channels and sources missing from values give 0.
                ChannelRole.PAN, ChannelRole.TILT ->
                    if (sourceIndex == null) 127 else inherited.coerceIn(0, 255)
                ChannelRole.RESET -> 0
                else -> inherited.coerceIn(0, 255)
            }
        }
    }

    /**
     * Flags follow the same channel matching as remapValues; unmatched channels and sources
     * missing from flags give false.
     */
    fun remapFlags(
        from: FixtureType,
        to: FixtureType,
        flags: List<Boolean>,
    ): List<Boolean> {
        val used = BooleanArray(from.channels.size)
        return to.channels.map { channel ->
            val sourceIndex = takeChannel(from, channel, used)
            // RESET channels never inherit a flag.
            channel.role != ChannelRole.RESET && sourceIndex?.let { flags.getOrElse(it) { false } } == true
        }
    }

    /**
     * Returns the index of the first unused source with the wanted role and marks it used, so
     * repeated calls with one used array spread over duplicate roles in order. OTHER channels must
     * also match by name, ignoring case.
     */
    private fun takeChannel(from: FixtureType, wanted: ChannelDef, used: BooleanArray): Int? {
        // Roles are the compatibility contract between profiles. Generic custom
        // channels may match by name, never across an unrelated semantic role.
        val named = from.channels.indices.firstOrNull { index ->
            !used[index] &&
                from.channels[index].role == wanted.role &&
                (
                    wanted.role != ChannelRole.OTHER ||
                        from.channels[index].name.equals(wanted.name, ignoreCase = true)
                    )
        }
        if (named != null) {
            used[named] = true
            return named
        }
        // An OTHER channel without a name match gets no source at all.
        if (wanted.role == ChannelRole.OTHER) return null
        val anonymous = from.channels.indices
            .firstOrNull { !used[it] && from.channels[it].role == wanted.role }
        if (anonymous != null) used[anonymous] = true
        return anonymous
    }

    /**
     * Inclusive 1-based address ranges; fixtures with an unknown profile, an address below 1 or a
     * block past 512 are dropped.
     */
    private fun rangesOf(fixtures: List<Fixture>, types: Map<String, FixtureType>): List<Range> =
        fixtures.mapNotNull { fixture ->
            val type = types[fixture.typeId] ?: return@mapNotNull null
            val end = fixture.address + type.channels.size - 1
            if (fixture.address < 1 || end > CHANNELS) null
            else Range(fixture.output, fixture.address, end, fixture.name)
        }

    // ----------------------------------------------------------- helpers

    private fun rainbow(type: FixtureType, hue: Double): IntArray {
        // Dimmer opens to full and pan and tilt centre at 127; every other role, white and amber
        // included, is 0.
        val (r, g, b) = hsv(hue)
        return IntArray(type.channels.size) { index ->
            when (type.channels[index].role) {
                ChannelRole.DIMMER -> 255
                ChannelRole.RED -> r
                ChannelRole.GREEN -> g
                ChannelRole.BLUE -> b
                ChannelRole.PAN, ChannelRole.TILT -> 127
                else -> 0
            }
        }
    }

    /**
     * levels must not be longer than the profile, because each index looks up a channel role; only
     * dimmer and colour levels are scaled.
     */
    private fun scaleColors(type: FixtureType, levels: IntArray, amount: Double): IntArray =
        IntArray(levels.size) { index ->
            when (type.channels[index].role) {
                ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE,
                ChannelRole.WHITE, ChannelRole.AMBER ->
                    (levels[index] * amount).roundToInt().coerceIn(0, 255)
                else -> levels[index]
            }
        }

    /**
     * Full-saturation, full-value hue to RGB in six sectors. Example: hue 0.25 gives h 1.5, sector
     * 1, f 0.5, so (round(127.5), 255, 0) = (128, 255, 0); hue 1.0 wraps to 0, which is pure red.
     */
    private fun hsv(hue: Double): Triple<Int, Int, Int> {
        val h = (((hue % 1.0) + 1.0) % 1.0) * 6.0
        val sector = kotlin.math.floor(h).toInt()
        val f = h - sector
        val p = (255 * 0.0).roundToInt()
        val q = (255 * (1.0 - f)).roundToInt()
        val t = (255 * f).roundToInt()
        // p is always 0, so every colour has one component at 255, one at 0 and one ramping.
        return when (sector) {
            0 -> Triple(255, t, p)
            1 -> Triple(q, 255, p)
            2 -> Triple(p, 255, t)
            3 -> Triple(p, q, 255)
            4 -> Triple(t, p, 255)
            else -> Triple(255, p, q)
        }
    }

    /**
     * Placement of one fixture: shift is its phase offset, mid its −1..1 position on the dominant
     * axis, midX and midY its position per axis, and side its mirror sign of −1, 0 or 1.
     */
    private data class MotionSpread(
        val shift: Double,
        val mid: Double,
        val midX: Double,
        val midY: Double,
        val side: Double,
    )

    /**
     * Example with no position spread, count 4, index 1: left = 1/3, shift = 3 × (1/3) / 4 = 0.25,
     * mid = −1/3 and side = −1. With count 3, index 1 sits at mid 0 and gets side 0.
     */
    private fun motionSpread(
        index: Int,
        count: Int,
        x: Float,
        minX: Float,
        maxX: Float,
        y: Float,
        minY: Float,
        maxY: Float,
    ): MotionSpread {
        val total = count.coerceAtLeast(1)
        val spanX = maxX - minX
        val spanY = maxY - minY
        val left = motionSpreadUnit(total, index, x, minX, spanX)
        val front = motionSpreadUnit(total, index, y, minY, spanY)
        /**
         * The Y rank is used only when the Y span is more than 15 % larger than the X span;
         * otherwise placement follows X.
         */
        val placed = if (spanY > spanX * 1.15f) front else left
        /**
         * Offsets stop short of a full cycle: the last of 4 fixtures at placement 1 gets 3/4, so
         * it never lines up with the first.
         */
        val shift = if (total <= 1) 0.0 else (total - 1) * placed / total
        // Placement mapped to -1..1; side picks the mirror direction for crossed moves.
        val mid = placed * 2.0 - 1.0
        val midX = left * 2.0 - 1.0
        val midY = front * 2.0 - 1.0
        /**
         * A lone fixture always gets side 1. Near the middle, the exact centre of an odd count
         * gets 0, and the rest split by index into −1 and 1, so a bunched rig still mirrors.
         */
        val side = if (total <= 1) 1.0 else when {
            abs(mid) < 0.08 && total % 2 == 1 && index == total / 2 -> 0.0
            abs(mid) < 0.08 -> if (index < total / 2) -1.0 else 1.0
            else -> sign(mid)
        }
        return MotionSpread(shift, mid, midX, midY, side)
    }

    /**
     * Position within span as 0..1; a span under 0.001 falls back to index order, and a lone
     * fixture then sits at 0.5.
     */
    private fun motionSpreadUnit(
        total: Int,
        index: Int,
        value: Float,
        min: Float,
        span: Float,
    ): Double = if (span < 0.001f) {
        if (total <= 1) 0.5 else index.toDouble() / (total - 1).coerceAtLeast(1)
    } else {
        ((value - min) / span).toDouble().coerceIn(0.0, 1.0)
    }

    /**
     * Folds any phase into 0 until 1, negatives included: −0.25 gives 0.75.
     */
    private fun cycle(phase: Double): Double =
        ((phase % 1.0) + 1.0) % 1.0

    private fun motionSine(phase: Double, shift: Double): Double =
        sin((cycle(phase) + shift) * PI * 2.0)

    /**
     * Example: centre 127, amplitude 52, unit 1 gives 179; unit −3 would give −29, clamped to 0.
     */
    private fun motionLevel(center: Int, amplitude: Int, unit: Double): Int =
        (center + amplitude * unit).roundToInt().coerceIn(0, 255)

    /**
     * Default amplitudes for motionAim. PAN_CENTER also serves as the DMX centre and half-range in
     * followCenter and followAim.
     */
    private const val PAN_CENTER = 127
    private const val PAN_SWEEP = 52
    private const val TILT_CENTER = 152
    private const val TILT_NOD = 34
    private const val PAN_CIRCLE = 46
    private const val TILT_CIRCLE = 28
    private const val PAN_FAN = 48

    private const val RHYTHM_BASE = 88
    /**
     * Pan and tilt amplitudes of rhythmMotionAim.
     */
    private const val RHYTHM_PAN = 40
    private const val RHYTHM_TILT = 86
    private const val RHYTHM_SILENCE = 0.22f

    /**
     * Follow orbit radius in 0..1 stage units, and orbit turns per phase unit: one full turn every
     * 1 / 0.18 ≈ 5.56 units.
     */
    private const val FOLLOW_RADIUS = 0.24f
    private const val FOLLOW_RATE = 0.18

    /**
     * Stage size and heights in metres, used by the stageWorld functions to turn 0..1 stage units
     * into world positions for followAim.
     */
    const val STAGE_SPAN_X = 6.0f
    const val STAGE_SPAN_Z = 2.4f
    const val STAGE_FLOOR_Y = -1.15f
    const val STAGE_TRUSS_Y = 1.05f

    /**
     * Degrees that map to 127 DMX steps either side of centre in followAim.
     */
    const val STAGE_PAN_SWEEP = 270f
    const val STAGE_TILT_SWEEP = 135f

    // ----------------------------------------------------------- stage geometry
    // Shared 0..1 stage units mapped to world metres.

    /** World X in metres for a shared 0..1 stage coordinate (origin at centre). */
    fun stageWorldX(x: Float): Float = (x - 0.5f) * STAGE_SPAN_X

    /** World Z in metres for a shared 0..1 stage coordinate. Y is depth only here. */
    fun stageWorldZ(y: Float): Float = (y - 0.5f) * STAGE_SPAN_Z

    /** World Y in metres: truss height, or floor height plus any floor lift. */
    fun stageWorldY(floor: Boolean, lift: Float): Float =
        if (floor) STAGE_FLOOR_Y + lift else STAGE_TRUSS_Y + lift

    /** Centre of the follow orbit, shifted by the calibrated neutral aim. */
    fun followCenter(originPan: Int, originTilt: Int): Pair<Float, Float> {
        // The origin's distance from 127 moves the centre within 0.28 of a stage unit: originPan
        // 254 gives 0.78, and the result is clamped to 0.12..0.88.
        val x = (originPan - PAN_CENTER) / PAN_CENTER.toFloat() * 0.28f + 0.5f
        // Tilt is measured from 127 too, so the default originTilt 152 gives 25 / 127 × 0.22 + 0.5
        // ≈ 0.543.
        val y = (originTilt - PAN_CENTER) / PAN_CENTER.toFloat() * 0.22f + 0.5f
        return x.coerceIn(0.12f, 0.88f) to y.coerceIn(0.12f, 0.88f)
    }

    /** A deterministic target every fixture chases phase-offset. */
    fun followSpot(
        phase: Double,
        originPan: Int,
        originTilt: Int,
        shift: Double,
    ): Pair<Float, Float> {
        // Every caller with the same phase and origins gets the same centre; only shift separates
        // fixtures on the orbit.
        val (centerX, centerY) = followCenter(originPan, originTilt)
        // Angle advances 0.18 turn per phase unit plus the caller's shift; the point is then
        // clamped to 0.06..0.94.
        val angle = FOLLOW_RATE * phase * PI * 2.0 + shift
        return (
            centerX + cos(angle).toFloat() * FOLLOW_RADIUS
        ).coerceIn(0.06f, 0.94f) to (
            centerY + sin(angle).toFloat() * FOLLOW_RADIUS
        ).coerceIn(0.06f, 0.94f)
    }

    /** The shift that makes the follow orbit reach this spot at [phase]. */
    fun followShift(
        point: Pair<Float, Float>,
        originPan: Int,
        originTilt: Int,
        phase: Double,
    ): Double {
        // Inverts followSpot's angle: followSpot at the same phase with this shift points from the
        // centre toward point, landing at orbit radius 0.24 rather than exactly on point unless it
        // lies on the orbit.
        val (centerX, centerY) = followCenter(originPan, originTilt)
        return atan2(
            (point.second - centerY).toDouble(),
            (point.first - centerX).toDouble(),
        ) - FOLLOW_RATE * phase * PI * 2.0
    }

    /**
     * DMX aim that points a fixture at a stage target just above the floor. The
     * direction is split into yaw and tilt, taken relative to the fixture's own
     * yaw/tilt, and scaled by the pan and tilt sweeps around DMX 127.
     */
    fun followAim(fixture: Fixture, targetX: Float, targetY: Float): FixtureAim {
        // Offsets in world metres from the fixture to the target; the target sits at height −1.13,
        // just above the floor height −1.15.
        val dx = stageWorldX(targetX) - stageWorldX(fixture.x)
        // dy is negative for a truss fixture and small for one on the floor, depending on lift.
        val dy = -1.13f - stageWorldY(fixture.floor, fixture.lift)
        val dz = stageWorldZ(targetY) - stageWorldZ(fixture.y)
        val length = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
            .coerceAtLeast(0.0001f)
        val wx = dx / length
        val wy = dy / length
        val wz = dz / length
        // Yaw from the horizontal direction: 0 along +Z, growing toward +X.
        val yaw = Math.toDegrees(atan2(wx.toDouble(), wz.toDouble())).toFloat()
        val horizontal = kotlin.math.sqrt((wx * wx + wz * wz).toDouble()).toFloat()
        // Floor fixtures measure tilt from straight up and hung fixtures from straight down, so a
        // target directly below a truss fixture gives tilt 0.
        val gravity = if (fixture.floor) wy else -wy
        val tilt = Math.toDegrees(atan2(horizontal.toDouble(), gravity.toDouble())).toFloat()
        // Pan is taken relative to the fixture's own yaw and wrapped to ±180°, so it never reaches
        // the full 270° sweep; its DMX value stays within about 127 ± 85.
        val panDeg = wrapDegrees(yaw - fixture.yaw)
        val tiltDeg = tilt - fixture.tilt
        // Degrees to DMX around 127: pan 90° gives 90 / 270 × 127 + 127 ≈ 169.3, rounded to 169;
        // tilt 45° gives 45 / 135 × 127 + 127, also 169. Both are clamped to 0..255.
        val panDmx = (
            panDeg / STAGE_PAN_SWEEP * PAN_CENTER + PAN_CENTER
        ).roundToInt().coerceIn(0, 255)
        val tiltDmx = (
            tiltDeg / STAGE_TILT_SWEEP * PAN_CENTER + PAN_CENTER
        ).roundToInt().coerceIn(0, 255)
        return FixtureAim(panDmx, tiltDmx)
    }

    /**
     * Brings any angle into −180..180 by whole turns: 540 gives 180, and −270 gives 90.
     */
    private fun wrapDegrees(value: Float): Float {
        var result = value
        while (result > 180f) result -= 360f
        while (result < -180f) result += 360f
        return result
    }

    /**
     * Inclusive 1-based DMX range of one fixture on one output, with its name for notes.
     */
    private data class Range(val output: Int, val start: Int, val end: Int, val name: String)
}
