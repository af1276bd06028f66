package com.telratro.app.show

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Gera a escolha de um cenário: qual cor/posição/padrão cada fixture assume, de acordo com o
 * papel de cada canal. A cor sai de uma chave única por beat; pan/tilt variam por fixture
 * conforme a posição dela no palco.
 */
object SceneLook {

    // Quantidade de padrões de movimento (pan/tilt) disponíveis.
    private const val MOTIONS = 8

    /** Semente global: vale o MESMO pra todo o telão num beat -- é o que deixa uniforme. */
    fun seedOf(pulse: RhythmPulse): Int = pulse.beatCount / 8

    /** Cor-chave do beat: muda a cada grupo de 8 beats. */
    fun keyOf(pulse: RhythmPulse): Int = pulse.beatCount / 8

    /**
     * Cores + pan/tilt + padrões de cada fixture do cenário.
     *
     *  - [seed] controla o movimento (pan/tilt) e o strobo.
     *  - [key] controla a cor, o gobo e o prisma.
     *  - [homes] = posição de referência (pan/tilt por fixture id); sem ela, usa 127/152.
     */
    fun pack(
        fixtures: List<Fixture>,
        typeOf: (Fixture) -> FixtureType?,
        seed: Int,
        key: Int = seed,
        homes: Map<String, Pair<Int, Int>> = emptyMap(),
        rhythm: Boolean = false
    ): LinkedHashMap<String, IntArray> {
        val out = LinkedHashMap<String, IntArray>()
        // Returning early keeps minOf from throwing on an empty list.
        if (fixtures.isEmpty()) return out
        val minX = fixtures.minOf { it.x }; val maxX = fixtures.maxOf { it.x }
        val minY = fixtures.minOf { it.y }; val maxY = fixtures.maxOf { it.y }
        val motion = pos(seed, MOTIONS)
        val goboPick = pos(key, ShowCatalog.gobos.size)
        val strobePick = pos(seed, 4)
        val prismPick = pos(key, 5)
        fixtures.forEachIndexed { index, fixture ->
            val type = typeOf(fixture) ?: return@forEachIndexed
            val home = homes[fixture.id]
            out[fixture.id] = levelsFor(
                fixture, type, index, fixtures.size.coerceAtLeast(1),
                minX, maxX, minY, maxY,
                colorFor(type.kind, key, rhythm), motion, goboPick,
                strobePick, prismPick,
                home?.first ?: 127, home?.second ?: 152, rhythm
            )
        }
        return out
    }

    /** Uma cabeça com a MESMA matriz (cor+pan+tilt+padrões) -- pro fan giratório/preview. */
    fun paint(
        fixture: Fixture, type: FixtureType, seed: Int, key: Int, index: Int, count: Int,
        minX: Float, maxX: Float, minY: Float, maxY: Float,
        originPan: Int, originTilt: Int,
        rhythm: Boolean = false
    ): IntArray = levelsFor(fixture, type, index, count.coerceAtLeast(1),
        minX, maxX, minY, maxY, colorFor(type.kind, key, rhythm), pos(seed, MOTIONS),
        pos(key, ShowCatalog.gobos.size), pos(seed, 4), pos(key, 5), originPan, originTilt, rhythm)

    /** Mapa id -> lista de níveis. */
    fun listed(packed: Map<String, IntArray>): LinkedHashMap<String, List<Int>> {
        val listed = LinkedHashMap<String, List<Int>>()
        for ((id, levels) in packed) listed[id] = levels.toList()
        return listed
    }

    /**
     * Look seguinte ao anterior: lê a cor atual de [previous] e passa para a próxima da paleta
     * (com wrap), repintando o pact inteiro. Sem anterior, a cor sai de [salt].
     */
    fun apart(
        fixtures: List<Fixture>, typeOf: (Fixture) -> FixtureType?,
        previous: Map<String, List<Int>>,
        homes: Map<String, Pair<Int, Int>> = emptyMap(),
        salt: Int = 0
    ): LinkedHashMap<String, IntArray> {
        // The same value drives both seed and key, so motion, strobe, colour, gobo and prism all
        // advance together. With no previous look, salt is wrapped into the palette size, e.g.
        // salt -1 with 10 hues gives 9.
        val nextSeed = if (previous.isEmpty()) pos(salt, hues().size)
        else pos(readStep(fixtures, typeOf, previous) + 1, hues().size)
        return pack(fixtures, typeOf, nextSeed, nextSeed, homes)
    }

    /** Alguma cabeça mudou entre os pacts [next] e [previous]? Sem nenhuma cabeça em comum,
     *  conta como mudou. */
    fun differs(next: Map<String, IntArray>, previous: Map<String, List<Int>>): Boolean {
        var compared = false
        for ((id, levels) in next) {
            val before = previous[id] ?: continue
            compared = true
            // Only the common prefix is compared; extra channels on either side are ignored.
            for (i in 0 until minOf(levels.size, before.size))
                if (levels[i] != before[i]) return true
        }
        // An empty next, or one sharing no id with previous, reports a change.
        return !compared
    }

    /** Lê o índice de paleta do pact [previous]: a primeira fixture não-móvel com cor decide;
     * só com movers, desfaz o deslocamento deles; sem cor nenhuma, devolve 0. */
    private fun readStep(
        fixtures: List<Fixture>, typeOf: (Fixture) -> FixtureType?, previous: Map<String, List<Int>>
    ): Int {
        var frontal: Int? = null
        for (fixture in fixtures) {
            val levels = previous[fixture.id] ?: continue
            val type = typeOf(fixture) ?: continue
            val step = colorIndex(type, levels) ?: continue
            if (movingKind(type.kind)) {
                // A mover's colour is only kept as a fallback. The first non-mover with colour
                // returns at once and wins, even if a mover came earlier in the list.
                if (frontal == null) frontal = step
                continue
            }
            return step
        }
        // Movers andam um passo à frente na paleta (ver colorFor).
        return frontal?.let { pos(it - 1, hues().size) } ?: 0
    }

    /** Cor da chave para o tipo: movers andam um passo à frente na paleta. */
    private fun colorFor(kind: FixtureKind, key: Int, rhythm: Boolean = false): ColorSwatch {
        val hues = hues(kind, rhythm)
        // readStep undoes this +1 when only movers are present. Any change to the offset must be
        // mirrored there.
        val offset = if (movingKind(kind)) 1 else 0
        return hues[pos(key + offset, hues.size)]
    }

    /** Pars/washes/atômicos/ribalta não recebem branco no modo ritmo. */
    fun blocksWhite(kind: FixtureKind) = kind == FixtureKind.PAR || kind == FixtureKind.WASH ||
            kind == FixtureKind.ATOMIC || kind == FixtureKind.RIBALTA

    private fun movingKind(kind: FixtureKind) =
        kind == FixtureKind.MOVER || kind == FixtureKind.BEAM || kind == FixtureKind.BEE

    /** Índice mais próximo da paleta pra mesma cor (RGB+W). */
    private fun colorIndex(type: FixtureType, levels: List<Int>): Int? {
        var r = 0; var g = 0; var b = 0; var w = 0; var hasColor = false
        type.channels.forEachIndexed { i, ch ->
            val v = levels.getOrElse(i) { 0 }
            when (ch.role) {
                ChannelRole.RED -> { r = v; hasColor = true }
                ChannelRole.GREEN -> { g = v; hasColor = true }
                ChannelRole.BLUE -> { b = v; hasColor = true }
                // White alone does not count as colour, so a fixture with only a white channel
                // yields null and is skipped.
                ChannelRole.WHITE -> w = v
                else -> {}
            }
        }
        if (!hasColor) return null
        val hues = hues()
        // Squared RGBW distance to each swatch; an exact match scores 0. This needs at least one
        // non-blackout swatch, because minBy throws on an empty range.
        val best = hues.indices.minBy {
            val p = hues[it]
            (p.red - r).let { d -> d * d } + (p.green - g).let { d -> d * d } +
                (p.blue - b).let { d -> d * d } + (p.white - w).let { d -> d * d }
        }
        return best
    }

    private fun levelsFor(
        fixture: Fixture, type: FixtureType, index: Int, count: Int,
        minX: Float, maxX: Float, minY: Float, maxY: Float,
        color: ColorSwatch, motion: Int, goboPick: Int,
        strobePick: Int, prismPick: Int,
        originPan: Int, originTilt: Int,
        rhythm: Boolean = false
    ): IntArray {
        val (pan, tilt) = aim(fixture, minX, maxX, minY, maxY, motion, originPan, originTilt)
        // In rhythm mode these kinds also get their white channel forced to 0, on top of the
        // palette losing white swatches.
        val white = rhythm && blocksWhite(type.kind)
        return IntArray(type.channels.size) { i ->
            val ch = type.channels[i]
            when (ch.role) {
            ChannelRole.RED -> color.red
            ChannelRole.GREEN -> color.green
            ChannelRole.BLUE -> color.blue
            ChannelRole.WHITE -> if (white) 0 else color.white
            ChannelRole.DIMMER -> if (type.kind == FixtureKind.FUMACA) 0 else 255
            ChannelRole.AMBER -> color.amber
            // Orientação: por fixture, conforme a posição no palco.
            ChannelRole.PAN -> pan
            ChannelRole.TILT -> tilt
            ChannelRole.GOBO -> wheel(ch, ShowCatalog.gobos.map { ChannelStep(it.name, it.dmx) }, goboPick)
            // Uses the gobo index and has no fallback, so a CORES channel without steps gets 0.
            ChannelRole.CORES -> wheel(ch, emptyList(), goboPick)
            ChannelRole.STROBE -> strobe(ch, strobePick)
            ChannelRole.STROBE_COR -> strobe(ch, strobePick)
            ChannelRole.PRISM -> wheel(ch, listOf(ChannelStep("Aberto", 0), ChannelStep("3 faces", 40),
                ChannelStep("5 faces", 80), ChannelStep("8 faces", 120)), prismPick)
            ChannelRole.PRISM_ROT -> wheel(
                ch,
                listOf(ChannelStep("Parado", 0), ChannelStep("Lento", 40),
                    ChannelStep("Médio", 90), ChannelStep("Rápido", 127), ChannelStep("Invertido", 200)),
                prismPick
            )
            // Same picks as strobe: 0 and 2 stay still, 1 and 3 move.
            ChannelRole.VELOCIDADE -> when (strobePick) {
                0, 2 -> 0   // velocidade fica parada
                else -> 160
            }
            ChannelRole.EFEITO -> if (strobePick == 3) stepNamed(ch, "Aleatório", 80) else 0
            ChannelRole.FUMACA, ChannelRole.VENTILADOR, ChannelRole.OTHER, ChannelRole.RESET -> 0
            }
        }
    }

    /** Pan/tilt de uma cabeça: desvio a partir da origem, conforme a posição no palco e o
     * padrão de movimento [m]. Fixtures de chão sempre olham pra cima. */
    private fun aim(f: Fixture, minX: Float, maxX: Float, minY: Float, maxY: Float, m: Int, oPan: Int, oTilt: Int): Pair<Int, Int> {
        // At minX this gives -1 and at maxX +1. If every fixture shares one x, it gives 0.
        val u = unit(f.x, minX, maxX) * 2f - 1f     // posição no palco [-1..1]
        val v = unit(f.y, minY, maxY) * 2f - 1f
        val panEvN = when (m) {
            1 -> -u; 2 -> u * 0.35f; 3 -> u * 0.8f
            4 -> v; 5 -> -v * 0.6f; 6 -> u * 0.5f + v * 0.4f; 7 -> -u * 0.7f + v * 0.3f
            else -> u
        }
        val tiltEvN = if (f.floor) -0.55f else when (m) {
            1 -> 0.55f; 2 -> v * 0.7f; 3 -> 0.45f; 4 -> -v * 0.5f
            5 -> 0.15f + u * 0.35f; 6 -> 0.6f; 7 -> -0.2f + v * 0.4f
            else -> 0.2f + v * 0.25f
        }
        // Pan swings up to ±40 and tilt up to ±70 around the origin. A floor fixture with oTilt
        // 152 gets 152 − 38.5 = 113.5, which rounds to 114.
        val pan = (oPan + panEvN * 40).roundToInt().coerceIn(0, 255)
        val tilt = (oTilt + tiltEvN * 70).roundToInt().coerceIn(0, 255)
        return pan to tilt
    }

    /**
     * strobePick is 0..3. Pick 1 pulses near 180, pick 3 strobes near 230, and picks 0 and 2 send
     * 0.
     */
    private fun strobe(ch: ChannelDef, strobePick: Int): Int = when (strobePick) {
        0, 2 -> 0   // strobo trava em zero
        else -> {
            val want = if (strobePick == 1) "Pulso" else "Strobo"
            stepNamed(ch, want, if (strobePick == 1) 180 else 230)
        }
    }

    /** Escolhe o STEP pelo índice (mod n) -- genérico, qualquer wheel. Vazio -> abstem (0). */
    private fun wheel(ch: ChannelDef, fallback: List<ChannelStep>, pick: Int): Int {
        val steps = ch.steps.ifEmpty { fallback }
        if (steps.isEmpty()) return 0
        return steps[pos(pick, steps.size)].dmx
    }
    private fun stepNamed(ch: ChannelDef, name: String, fallback: Int): Int {
        ch.steps.firstOrNull { it.name.equals(name, true) }?.let { return it.dmx }
        // Sem o nome, pega o step (DMX > 0) mais próximo do fallback.
        return ch.steps.filter { it.dmx > 0 }.minByOrNull { abs(it.dmx - fallback) }?.dmx ?: fallback
    }

    private fun hues(): List<ColorSwatch> = hues(FixtureKind.PAR, false)

    /** Paleta válida pro tipo da fixture: sem o slot de blackout; no modo ritmo, pars/washes/
     * atômicos/ribaltas e movers ficam sem as cores brancas. */
    private fun hues(kind: FixtureKind, rhythm: Boolean): List<ColorSwatch> {
        // Palette indices used by readStep and colorIndex refer to this filtered list.
        val full = ShowCatalog.colors.filter { !it.blackout }      // sem o slot "BLACKOUT"
        if (!rhythm) return full
        // Movers lose white swatches here but are not in blocksWhite, so their white channel still
        // takes color.white.
        return if (blocksWhite(kind) || movingKind(kind))
            full.filter { !whiteSwatch(it) }
        else full
    }

    /** Tem BRANCO de verdade (wheel aberto, W explícito, ou as três cores no máximo = luz branca)? */
    private fun whiteSwatch(c: ColorSwatch): Boolean =
        c.open || c.white > 0 || (c.red >= 250 && c.green >= 250 && c.blue >= 250)

    private fun unit(value: Float, min: Float, max: Float): Float {
        // A span under 0.001 would divide by almost zero, so the fixture is treated as centred.
        val s = max - min; if (s < 0.001f) return 0.5f
        return ((value - min) / s).coerceIn(0f, 1f)
    }

    /** `value % n` com wrap positivo. */
    private fun pos(value: Int, n: Int): Int {
        if (n <= 0) return 0
        // Wraps negatives, e.g. pos(-1, 5) = 4. An empty catalog (n = 0) gives 0.
        val m = value % n; return if (m < 0) m + n else m
    }
}
