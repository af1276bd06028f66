/*
 * Holds the fixed catalog data for a lighting show and the helpers that turn it into labels and
 * defaults. The when-blocks map ChannelRole, EffectKind, PresetKind and FixtureKind values to text
 * through I18n.t, so each label is translated when it is called. empty() builds stock fixture
 * types whose channel lists come from prefixChannels, and prefixChannels builds them from the
 * private channel, strobeChannel, prismChannel and prismRotChannel helpers. inferKind guesses a
 * FixtureKind from free text. migrateParRgb rewrites a loaded ShowFile whose RGB type still has
 * only three color channels.
 */
package com.telratro.app.show

import com.telratro.app.I18n
import java.util.Locale

/** Catálogo de tipos de fábrica, cores, gobos e rótulos usados no show. */
object ShowCatalog {
    /**
     * Used by isDemoProject, which matches a project name against it without regard to case.
     */
    const val DEMO_PROJECT = "DEMO"
    /**
     * Trims the name, drops one trailing ".json" in any case, then compares without case: "
     * demo.JSON " becomes "demo" and matches, while "DEMO.json.json" becomes "DEMO.json" and does
     * not.
     */
    fun isDemoProject(name: String): Boolean =
        name.trim().let { if (it.endsWith(".json", true)) it.dropLast(5) else it }.equals(DEMO_PROJECT, true)
    fun demo(): ShowFile = ShowDemo.build()

    /**
     * The when is exhaustive, so a new ChannelRole will not compile until it gets a label here.
     * channel() and migrateParRgb also use these labels as default channel names, in the language
     * active at that moment.
     */
    fun roleLabel(role: ChannelRole) = when (role) {
        ChannelRole.RED -> I18n.t("Vermelho")
        ChannelRole.GREEN -> I18n.t("Verde")
        ChannelRole.BLUE -> I18n.t("Azul")
        ChannelRole.WHITE -> I18n.t("Branco")
        ChannelRole.AMBER -> I18n.t("Âmbar")
        ChannelRole.DIMMER -> I18n.t("Intensidade")
        ChannelRole.STROBE -> I18n.t("Strobo LED")
        ChannelRole.STROBE_COR -> I18n.t("Strobo cores")
        ChannelRole.VELOCIDADE -> I18n.t("Velocidade")
        ChannelRole.EFEITO -> I18n.t("Efeito")
        ChannelRole.FUMACA -> I18n.t("Fumaça")
        ChannelRole.VENTILADOR -> I18n.t("Ventilador")
        ChannelRole.PAN -> I18n.t("Pan")
        ChannelRole.TILT -> I18n.t("Tilt")
        ChannelRole.GOBO -> I18n.t("Gobo")
        ChannelRole.CORES -> I18n.t("Cores")
        ChannelRole.PRISM -> I18n.t("Prisma")
        ChannelRole.PRISM_ROT -> I18n.t("Rotação de prisma")
        ChannelRole.RESET -> I18n.t("Reinicialização")
        ChannelRole.OTHER -> I18n.t("Outro")
    }

    /** Função "Outro" com nome próprio: nome não vazio e diferente do genérico ("Outro"), ignorando caixa. */
    fun isCustomOther(channel: ChannelDef): Boolean {
        // Trimming first means a name like "  outro " still counts as the generic name, so the
        // check returns false for it.
        val name = channel.name.trim()
        return channel.role == ChannelRole.OTHER && name.isNotEmpty() && !name.equals("Outro", ignoreCase = true)
    }
    /** Nome de cada efeito, traduzido. */
    fun effectLabel(kind: EffectKind) = when (kind) {
        EffectKind.ARCO_IRIS -> I18n.t("Arco-íris")
        EffectKind.STROBO -> I18n.t("Strobo")
        EffectKind.PULSO -> I18n.t("Pulso")
        EffectKind.PERSEGUICAO -> I18n.t("Perseguição")
        // The PAN and TILT effects get their own wording here, which differs from the labels
        // roleLabel gives the PAN and TILT channel roles.
        EffectKind.PAN -> I18n.t("Varredura")
        EffectKind.TILT -> I18n.t("Aceno")
        EffectKind.CIRCULO -> I18n.t("Círculo")
        EffectKind.ONDA -> I18n.t("Onda")
        EffectKind.OITO -> I18n.t("Oito")
        EffectKind.CRUZADO -> I18n.t("Cruzado")
        EffectKind.LEQUE -> I18n.t("Leque")
        EffectKind.SEGUIDOR -> I18n.t("Seguidor")
        EffectKind.CORES_ALEATORIAS -> I18n.t("Cores aleatórias")
        EffectKind.GOBOS_ALEATORIOS -> I18n.t("Gobos aleatórios")
        EffectKind.DIMMER_SEQUENCIA -> I18n.t("Sequência")
        EffectKind.DIMMER_ALEATORIO -> I18n.t("Dimmer aleatório")
        EffectKind.DIMMER_PAR_IMPAR -> I18n.t("Par/Ímpar")
        EffectKind.STROBO_ALEATORIO -> I18n.t("Strobo aleatório")
        EffectKind.STROBO_CORES -> I18n.t("Strobo cores")
        EffectKind.PRISMAS_ALEATORIOS -> I18n.t("Prisma aleatório")
        EffectKind.RITMO -> I18n.t("Ritmo")
        EffectKind.GRADIENTE -> I18n.t("Gradiente")
    }

    /**
     * Exhaustive over PresetKind, like the other label functions, so a new preset must get a label
     * here.
     */
    fun presetLabel(kind: PresetKind) = when (kind) {
        PresetKind.PRETO -> I18n.t("Preto")
        PresetKind.ABERTO -> I18n.t("Aberto")
        PresetKind.VERMELHO -> I18n.t("Vermelho")
        PresetKind.VERDE -> I18n.t("Verde")
        PresetKind.AZUL -> I18n.t("Azul")
        PresetKind.BRANCO -> I18n.t("Branco")
    }

    /** Cores prontas, cada uma com sua marca (ColorMark). */
    val colors = listOf(
        ColorSwatch("Preto", ColorMark.BLOCO, 0, 0, 0, blackout = true),
        ColorSwatch("Branco", ColorMark.ARO, 255, 255, 255),
        ColorSwatch("Vermelho", ColorMark.GOTA, 255, 0, 0),
        ColorSwatch("Laranja", ColorMark.RAIO, 255, 48, 0),
        ColorSwatch("Amarelo", ColorMark.SOL, 255, 255, 0),
        ColorSwatch("Âmbar", ColorMark.LOSANGO, 255, 140, 0),
        ColorSwatch("Verde", ColorMark.FOLHA, 0, 255, 0),
        ColorSwatch("Ciano", ColorMark.ONDA, 0, 255, 255),
        ColorSwatch("Azul", ColorMark.ESTRELA, 0, 0, 255),
        ColorSwatch("Magenta", ColorMark.CORACAO, 255, 0, 255),
        ColorSwatch("Rosa", ColorMark.LUA, 255, 0, 96),
        ColorSwatch("Violeta", ColorMark.QUADRO, 48, 0, 255),
        ColorSwatch("Aberto", ColorMark.CRUZ, 255, 255, 255, 255, 255, open = true)
    )

    /** Gobos prontos (GoboMark) com o valor DMX de cada um. */
    val gobos = listOf(
        GoboSwatch("Aberto", GoboMark.ABERTO, 0),
        GoboSwatch("Círculo", GoboMark.CIRCULO, 16),
        GoboSwatch("Barras", GoboMark.BARRAS, 32),
        GoboSwatch("Estrela", GoboMark.ESTRELA, 48),
        GoboSwatch("Triângulo", GoboMark.TRIANGULO, 64),
        GoboSwatch("Pontos", GoboMark.PONTOS, 80),
        GoboSwatch("Quebra", GoboMark.QUEBRA, 96),
        GoboSwatch("Túnel", GoboMark.TUNEL, 112)
    )

    /** Show vazio, só com os tipos de fábrica. */
    fun empty() = ShowFile(
        types = listOf(
            stock(ATOMIC, "Atomic", FixtureKind.ATOMIC),
            stock(RGB, "Par LED", FixtureKind.PAR),
            stock(BEAM, "Moving beam", FixtureKind.BEAM),
            stock(MOVER, "Moving wash", FixtureKind.WASH),
            stock(COB, "Cob", FixtureKind.COB),
            stock(BRUTE, "Brute", FixtureKind.BRUTE),
            stock(HAZER, "Hazer", FixtureKind.FUMACA),
            stock(RIBALTA, "Ribalta", FixtureKind.RIBALTA),
            stock(DIMMER, "Dimmer", FixtureKind.DIMMER)
        ),
        emptyList(), emptyList(), emptyList(), emptyList()
    )

    /**
     * empty() uses nine of these ids. BEE and RGBW are not used by any stock type, and the MOVER
     * id is paired with FixtureKind.WASH there. migrateParRgb looks up the type whose id is RGB.
     */
    const val ATOMIC = "type-atomic"
    const val BEAM = "type-beam"
    const val BEE = "type-bee"
    const val BRUTE = "type-brute"
    const val COB = "type-cob"
    const val DIMMER = "type-dimmer"
    const val HAZER = "type-hazer"
    const val MOVER = "type-mover"
    const val RGB = "type-rgb"
    const val RGBW = "type-rgbw"
    const val RIBALTA = "type-ribalta"

    /**
     * Exhaustive over FixtureKind. WASH is labelled "Beam wash" and MOVER "Moving head", so the
     * label text does not simply repeat the enum name.
     */
    fun kindLabel(kind: FixtureKind) = when (kind) {
        FixtureKind.PAR -> I18n.t("Par")
        FixtureKind.COB -> I18n.t("Cob")
        FixtureKind.MOVER -> I18n.t("Moving head")
        FixtureKind.BEAM -> I18n.t("Beam")
        FixtureKind.WASH -> I18n.t("Beam wash")
        FixtureKind.BEE -> I18n.t("Bee-eye")
        FixtureKind.ATOMIC -> I18n.t("Atomic")
        FixtureKind.RIBALTA -> I18n.t("Ribalta")
        FixtureKind.BRUTE -> I18n.t("Brute")
        FixtureKind.FUMACA -> I18n.t("Fumaça")
        FixtureKind.DIMMER -> I18n.t("Dimmer")
    }

    /** Funções disponíveis para cada modelo. */
    fun kindRoles(kind: FixtureKind): List<ChannelRole> = when (kind) {
        // Every list contains DIMMER and OTHER. Every role that prefixChannels puts in a kind's
        // defaults also appears in that kind's list here.
        FixtureKind.PAR, FixtureKind.COB, FixtureKind.RIBALTA, FixtureKind.BRUTE -> listOf(
            ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE, ChannelRole.WHITE,
            ChannelRole.AMBER, ChannelRole.STROBE, ChannelRole.STROBE_COR, ChannelRole.CORES, ChannelRole.OTHER
        )
        FixtureKind.MOVER, FixtureKind.WASH, FixtureKind.BEE -> listOf(
            ChannelRole.PAN, ChannelRole.TILT, ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN,
            ChannelRole.BLUE, ChannelRole.WHITE, ChannelRole.AMBER, ChannelRole.STROBE, ChannelRole.GOBO,
            ChannelRole.PRISM, ChannelRole.PRISM_ROT, ChannelRole.CORES, ChannelRole.RESET, ChannelRole.OTHER
        )
        // The only difference from the moving-head list is that AMBER is missing.
        FixtureKind.BEAM -> listOf(
            ChannelRole.PAN, ChannelRole.TILT, ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN,
            ChannelRole.BLUE, ChannelRole.WHITE, ChannelRole.STROBE, ChannelRole.GOBO, ChannelRole.PRISM,
            ChannelRole.PRISM_ROT, ChannelRole.CORES, ChannelRole.RESET, ChannelRole.OTHER
        )
        FixtureKind.ATOMIC -> listOf(
            ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE, ChannelRole.WHITE,
            ChannelRole.STROBE, ChannelRole.STROBE_COR, ChannelRole.VELOCIDADE, ChannelRole.EFEITO,
            ChannelRole.CORES, ChannelRole.OTHER
        )
        FixtureKind.FUMACA -> listOf(
            ChannelRole.FUMACA, ChannelRole.VENTILADOR, ChannelRole.DIMMER, ChannelRole.OTHER
        )
        FixtureKind.DIMMER -> listOf(ChannelRole.DIMMER, ChannelRole.OTHER)
    }

    /**
     * Gives the default channels for a new type of each kind, and the list order becomes the
     * channel order of the type. Each call builds new ChannelDef objects with labels in the
     * current language. The PAR default of dimmer, red, green, blue is the same shape that
     * migrateParRgb produces.
     */
    fun prefixChannels(kind: FixtureKind): List<ChannelDef> = when (kind) {
        FixtureKind.PAR -> listOf(
            channel(ChannelRole.DIMMER), channel(ChannelRole.RED), channel(ChannelRole.GREEN), channel(ChannelRole.BLUE)
        )
        FixtureKind.COB, FixtureKind.RIBALTA -> listOf(
            channel(ChannelRole.DIMMER), channel(ChannelRole.RED), channel(ChannelRole.GREEN),
            channel(ChannelRole.BLUE), channel(ChannelRole.WHITE)
        )
        FixtureKind.MOVER, FixtureKind.WASH, FixtureKind.BEE -> listOf(
            channel(ChannelRole.PAN), channel(ChannelRole.TILT), channel(ChannelRole.DIMMER),
            channel(ChannelRole.RED), channel(ChannelRole.GREEN), channel(ChannelRole.BLUE),
            channel(ChannelRole.STROBE), prismChannel(), prismRotChannel(), channel(ChannelRole.RESET)
        )
        // Here the strobe uses the stepped strobeChannel, while the moving heads above use a plain
        // STROBE channel with no steps.
        FixtureKind.BEAM -> listOf(
            channel(ChannelRole.PAN), channel(ChannelRole.TILT), channel(ChannelRole.DIMMER),
            strobeChannel(ChannelRole.STROBE), channel(ChannelRole.GOBO), prismChannel(), prismRotChannel(),
            channel(ChannelRole.RED), channel(ChannelRole.GREEN), channel(ChannelRole.BLUE), channel(ChannelRole.RESET)
        )
        // Both strobe roles of the atomic use the same stepped table from strobeChannel.
        FixtureKind.ATOMIC -> listOf(
            channel(ChannelRole.DIMMER),
            strobeChannel(ChannelRole.STROBE), channel(ChannelRole.VELOCIDADE), channel(ChannelRole.RED), channel(ChannelRole.GREEN), channel(ChannelRole.BLUE), strobeChannel(ChannelRole.STROBE_COR)
        )
        FixtureKind.BRUTE -> listOf(channel(ChannelRole.DIMMER), channel(ChannelRole.WHITE), channel(ChannelRole.STROBE))
        FixtureKind.FUMACA -> listOf(channel(ChannelRole.FUMACA), channel(ChannelRole.VENTILADOR))
        FixtureKind.DIMMER -> listOf(channel(ChannelRole.DIMMER))
    }

    /**
     * Lowercases both names with Locale.ROOT and joins them with a space, then tests substrings in
     * order, and the first match wins. For example, "Strobe beam" gives ATOMIC because strobe is
     * tested before beam, "Beam wash" gives WASH, and two empty names give PAR. The branches never
     * return BEE.
     */
    fun inferKind(typeName: String, fixtureName: String = ""): FixtureKind {
        val text = "${typeName.lowercase(Locale.ROOT)} ${fixtureName.lowercase(Locale.ROOT)}"
        return when {
            text.contains("atomic") || text.contains("strobo") || text.contains("strobe") -> FixtureKind.ATOMIC
            text.contains("ribalta") || text.contains("barra") || text.contains("strip") || text.contains("batten") -> FixtureKind.RIBALTA
            text.contains("brute") || text.contains("mole") || text.contains("blinder") -> FixtureKind.BRUTE
            text.contains("fog") || text.contains("fuma") || text.contains("hazer") || text.contains("smoke") -> FixtureKind.FUMACA
            // Bee-eye spellings map to WASH rather than BEE. This test runs before "beam", but
            // "beam" contains none of these substrings, so "Moving beam" still reaches the BEAM
            // branch.
            text.contains("bee") || text.contains("b-eye") || text.contains("beye") || text.contains("bean") -> FixtureKind.WASH
            text.contains("cob") || text.contains("coby") -> FixtureKind.COB
            text.contains("wash") -> FixtureKind.WASH
            text.contains("beam") -> FixtureKind.BEAM
            text.contains("mov") || text.contains("head") -> FixtureKind.MOVER
            text.contains("dimmer") -> FixtureKind.DIMMER
            else -> FixtureKind.PAR
        }
    }

    /**
     * Acrescenta um canal de intensidade ao tipo "Par RGB" que só tem vermelho, verde e azul, e ajusta
     * as cenas dos fixtures desse tipo. Se o tipo não for só RGB, devolve o mesmo objeto.
     */
    fun migrateParRgb(show: ShowFile): ShowFile {
        // With no type whose id is RGB, the same show instance is returned unchanged.
        val type = show.types.firstOrNull { it.id == RGB } ?: return show
        // The roles must be exactly red, green, blue in that order. A type that has already been
        // migrated has four roles, so running this a second time returns the show untouched.
        if (type.channels.map { it.role } != listOf(ChannelRole.RED, ChannelRole.GREEN, ChannelRole.BLUE)) return show
        // The dimmer is prepended, so it becomes the first channel and its index shifts each old
        // channel up by one.
        val updated = type.copy(channels = listOf(ChannelDef(roleLabel(ChannelRole.DIMMER), ChannelRole.DIMMER)) + type.channels)
        // Only fixtures of this type get their scene levels rewritten. Other fixtures may also
        // have three-value levels, and those are left as they are.
        val fixtureIds = show.fixtures.filter { it.typeId == type.id }.map { it.id }.toSet()
        // Only level lists with exactly three entries change. For example, [0, 128, 0] becomes
        // [255, 0, 128, 0], [0, 0, 0] becomes [0, 0, 0, 0], and any other length is kept as it is.
        val scenes = show.scenes.map { scene ->
            scene.copy(levels = scene.levels.mapValues { (fixtureId, levels) ->
                // Intensidade cheia se alguma cor estiver acesa, senão zero.
                if (fixtureId in fixtureIds && levels.size == 3) listOf(if (levels.any { it > 0 }) 255 else 0) + levels else levels
            })
        }
        // Only the types and scenes are replaced, and the fixtures list passes through as it was.
        return show.copy(types = show.types.map { if (it.id == type.id) updated else it }, scenes = scenes)
    }

    /**
     * Builds a ChannelDef from just a translated name and a role, with no step table.
     */
    private fun channel(role: ChannelRole) = ChannelDef(roleLabel(role), role)

    /**
     * The step values rise from 0 to 230, and the step names are passed as they are, without
     * I18n.t.
     */
    private fun strobeChannel(role: ChannelRole) = ChannelDef(
        roleLabel(role), role, listOf(
            ChannelStep("Fechado", 0), ChannelStep("Aleatório", 30), ChannelStep("Fade in", 80),
            ChannelStep("Fade out", 130), ChannelStep("Pulso", 180), ChannelStep("Strobo", 230)
        )
    )

    /**
     * Used in both the moving-head and the beam defaults. Each call builds a new step list, with
     * values rising from 0 to 120.
     */
    private fun prismChannel() = ChannelDef(
        roleLabel(ChannelRole.PRISM), ChannelRole.PRISM, listOf(
            ChannelStep("Aberto", 0), ChannelStep("3 faces", 40), ChannelStep("5 faces", 80), ChannelStep("8 faces", 120)
        )
    )

    /**
     * Step values rise from 0 to 200. Like the prism helper, this is shared by the moving-head and
     * beam defaults.
     */
    private fun prismRotChannel() = ChannelDef(
        roleLabel(ChannelRole.PRISM_ROT), ChannelRole.PRISM_ROT, listOf(
            ChannelStep("Parado", 0), ChannelStep("Lento", 40), ChannelStep("Médio", 90),
            ChannelStep("Rápido", 127), ChannelStep("Invertido", 200)
        )
    )

    /**
     * Gives each stock type a new channel list from prefixChannels, with labels in the language
     * active when empty() is called.
     */
    private fun stock(id: String, name: String, kind: FixtureKind) = FixtureType(id, name, prefixChannels(kind), kind)

    /**
     * Zero-pads to three digits and clamps negative numbers to 0, so 7 gives "007" and -4 gives
     * "000". Wider numbers are not cut, so 1234 stays "1234".
     */
    fun dmx3(channel: Int) = "%03d".format(channel.coerceAtLeast(0))
    /**
     * Output numbers start at zero but are shown starting at one: output 0 is passed as "1" to
     * fill the %s slot of the translated text.
     */
    fun outputLabel(output: Int) = I18n.t("Universo %s", (output + 1).toString())
}
