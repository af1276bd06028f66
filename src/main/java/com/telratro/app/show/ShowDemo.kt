/*
 * Builds a demonstration show in one call and returns it as a ShowFile. build() first works out
 * row depths and mirrored left-to-right slot layouts with mirroredSlots, splitAroundCenter and
 * spread. It then creates fixtures through line, hanging and standing, which take consecutive
 * start addresses from one mutable Packer per universe, so the order of those calls decides every
 * address. The fixtures are joined into one list, and ids() derives ID sets from it by prefix; the
 * group slices depend on the order of that list. Scenes and pads get their per-fixture channel
 * levels from look, which runs paint over each fixture type's channels.
 */
package com.telratro.app.show

/**
 * Show de exemplo: layout de varas com par, wash, beam e atomic em fileiras
 * espelhadas, movings e brutes no piso e ribaltas no fundo e nas laterais,
 * com cenas, grupos, posições e pads prontos.
 */
object ShowDemo {

    /**
     * Each call creates fresh Packers, so addresses restart at 1 in every universe each time
     * build() runs.
     */
    fun build(): ShowFile {
        // Fixture types come from the catalog's empty show. Every type id used below must exist
        // there, because type() uses first, which throws NoSuchElementException when nothing
        // matches.
        val types = ShowCatalog.empty().types

        // Universos: par+ribalta no 0 · atomic+brute no 1 · wash no 2 · beam no 3.
        val u0 = Packer(0); val u1 = Packer(1); val u2 = Packer(2); val u3 = Packer(3)
        // A misspelled type id therefore fails the whole build instead of producing a fixture
        // without a type.
        fun type(id: String) = types.first { it.id == id }

        // Altura comum de todas as varas.
        val lift = 0.2f

        // ===== layout de varas paralelas ============================================
        // Fileiras em profundidade, 1/12 do palco entre uma e outra.
        val rowPitch = 1f / 12f
        // Rows run from back to front with y rising. The back footlights sit at 0.5 - 3.5 × (1/12)
        // ≈ 0.208, and the following rows fall at about 0.292, 0.375, 0.458, 0.542 and 0.625, with
        // the floor two pitches further at about 0.792.
        val yRibBack = 0.50f - 3.5f * rowPitch   // ribaltas do fundo
        val yFundo = yRibBack + rowPitch         // par + wash + beam + atomic de fundo
        val yRibSide1 = yFundo + rowPitch        // ribaltas laterais, 1ª linha
        val yMeio = yRibSide1 + rowPitch         // par + wash + beam do meio
        val yRibSide2 = yMeio + rowPitch         // ribaltas laterais, 2ª linha
        val yFrente = yRibSide2 + rowPitch       // atomic frontal
        val yPiso = yFrente + 2f * rowPitch      // piso: 2 fileiras à frente da frente

        // Fileira de fundo: 27 posições espelhadas, com o atomic ímpar no centro.
        val fundoSlots = mirroredSlots("par" to 8, "wash" to 8, "beam" to 6, "atomic" to 5)
        // The 27 slots get 13 evenly spread x values from 0.04 to 0.46 (step 0.035), then 0.5 for
        // the center atomic, then 13 values from 0.54 to 0.96. Slot i of fundoSlots is placed at
        // fundoXs[i].
        val fundoXs = splitAroundCenter(fundoSlots.size)

        // Fileira do meio: 18 posições espelhadas, sem centro.
        val meioSlots = mirroredSlots("par" to 8, "wash" to 4, "beam" to 6)
        // The 18 slots split 9 and 9: left x runs from 0.04 to 0.46 in steps of 0.0525, right x
        // from 0.54 to 0.96, and nothing sits at 0.5.
        val meioXs = splitAroundCenter(meioSlots.size)

        // Atomic da frente: 5 posições.
        val frenteXs = splitAroundCenter(5)

        // Piso: washes, beams e brutes espelhados.
        val pisoSlots = mirroredSlots("wash" to 4, "beam" to 4, "brute" to 2)
        // The 10 floor slots come out as wash, beam, brute, wash, beam, beam, wash, brute, beam,
        // wash, at x 0.04, 0.145, 0.25, 0.355, 0.46, 0.54, 0.645, 0.75, 0.855 and 0.96.
        val pisoXs = splitAroundCenter(pisoSlots.size)
        // Keeps, in left-to-right order, the x of each slot whose type equals kind. slots and xs
        // line up index by index because each xs list was built from its own slots' size. For
        // example, the floor washes land at 0.04, 0.355, 0.645 and 0.96.
        fun xsOf(slots: List<String>, xs: List<Float>, kind: String) =
            slots.mapIndexedNotNull { i, s -> if (s == kind) xs[i] else null }

        // --- Varas e piso ---------------------------------------------------------
        val parBack = line("par", "PAR", "type-rgb", u0, type("type-rgb"), xsOf(fundoSlots, fundoXs, "par"),
            yFundo, lift, start = 1)
        // The Packers keep state. parBack was created first, so par-1..par-8 hold the lowest
        // addresses in universe 0, and parMid continues right after them. ribalta, created last,
        // follows in the same universe. Reordering these calls reorders the addresses.
        val parMid = line("par", "PAR", "type-rgb", u0, type("type-rgb"), xsOf(meioSlots, meioXs, "par"),
            yMeio, lift, start = 9)                     // IDs par-9..par-16

        // The back-row washes take the first addresses in universe 2 as wash-1..wash-8, with tilt
        // 24 instead of line's default 18.
        val eyeBack = line("wash", "Wash", "type-mover", u2, type("type-mover"), xsOf(fundoSlots, fundoXs, "wash"),
            yFundo, lift, tilt = 24f, start = 1)
        val eyeMid = line("wash", "Wash", "type-mover", u2, type("type-mover"), xsOf(meioSlots, meioXs, "wash"),
            yMeio, lift, tilt = 28f, start = 9)         // IDs wash-9..wash-12
        // The floor washes are standing fixtures numbered from 13, after the 12 hung washes. Those
        // left of x 0.5 get yaw 55 and the rest get -55, so with x at 0.04, 0.355, 0.645 and 0.96
        // two face each way.
        val eyeFloor = xsOf(pisoSlots, pisoXs, "wash").mapIndexed { i, cx ->
            standing("wash-${13 + i}", "Wash ${13 + i}", "type-mover", u2, type("type-mover"), cx, yPiso,
                yaw = if (cx < 0.5f) 55f else -55f)
        }                                               // wash-13..wash-16

        // The back row holds six beams, so they become beam-1..beam-6 and the middle row starts at
        // 7.
        val beamBack = line("beam", "Beam", "type-beam", u3, type("type-beam"), xsOf(fundoSlots, fundoXs, "beam"),
            yFundo, lift, tilt = 34f, start = 1)
        val beamMid = line("beam", "Beam", "type-beam", u3, type("type-beam"), xsOf(meioSlots, meioXs, "beam"),
            yMeio, lift, tilt = 38f, start = 7)         // IDs beam-7..beam-12
        // These use the same numbering and left/right yaw rule as the floor washes, with ±60. They
        // follow beam-1..beam-12 in universe 3.
        val beamFloor = xsOf(pisoSlots, pisoXs, "beam").mapIndexed { i, cx ->
            standing("beam-${13 + i}", "Beam ${13 + i}", "type-beam", u3, type("type-beam"), cx, yPiso,
                yaw = if (cx < 0.5f) 60f else -60f)     // beam-13..beam-16
        }

        // The back row holds five atomics, two on each side plus the center, so the front row
        // continues as atomic-6..atomic-10. The brutes, created afterwards, follow both rows in
        // universe 1.
        val atomicBack = line("atomic", "Atomic", "type-atomic", u1, type("type-atomic"),
            xsOf(fundoSlots, fundoXs, "atomic"), yFundo, lift, tilt = 12f, start = 1)
        val atomicFront = line("atomic", "Atomic", "type-atomic", u1, type("type-atomic"), frenteXs,
            yFrente, lift, tilt = 16f, start = 6)

        // Two brutes stand at x 0.25 and 0.75, with the default yaw 0, named brute-1 and brute-2.
        val brute = xsOf(pisoSlots, pisoXs, "brute").mapIndexed { i, cx ->
            standing("brute-${i + 1}", "Brute ${i + 1}", "type-brute", u1, type("type-brute"), cx, yPiso)
        }

        // --- 8 ribaltas, ribalta-1..8: 4 no fundo e 4 nas laterais (yaw ±90) ------
        val xLeft = fundoXs.first(); val xRight = fundoXs.last()
        // The back footlights sit at x 0.04, 0.46, 0.54 and 0.96. The side ones reuse the
        // outermost back-row x values, 0.04 and 0.96.
        val ribBackXs = splitAroundCenter(4)
        val ribalta = listOf(
            Triple(ribBackXs[0], yRibBack, 0f),
            Triple(ribBackXs[1], yRibBack, 0f),
            Triple(ribBackXs[2], yRibBack, 0f),
            Triple(ribBackXs[3], yRibBack, 0f),
            Triple(xLeft, yRibSide1, 90f),
            Triple(xRight, yRibSide1, -90f),
            Triple(xLeft, yRibSide2, 90f),
            Triple(xRight, yRibSide2, -90f),
        ).mapIndexed { i, (cx, cy, yaw) ->
            standing("ribalta-${i + 1}", "Ribalta ${i + 1}", "type-ribalta", u0, type("type-ribalta"), cx, cy, yaw)
        }

        // This concatenation order sets the order of each prefix in ids() below, and the Fundo,
        // Meio and floor slices rely on it. For example, ids("wash-") yields wash-1..8, then
        // 9..12, then 13..16.
        val fixtures = parBack + parMid + eyeBack + eyeMid + eyeFloor +
            beamBack + beamMid + beamFloor + atomicBack + atomicFront + brute +
            ribalta

        // ----- Conjuntos de IDs -----------------------------------------------------
        fun ids(prefix: String) = fixtures.filter { it.id.startsWith(prefix) }.map { it.id }
        // ids() keeps the order of fixtures. colorIds leaves out atomics and brutes.
        val colorIds = ids("par-") + ids("ribalta-") + ids("wash-") + ids("beam-")
        val moverIds = ids("wash-") + ids("beam-")
        // washFamily holds only pars and footlights, and it is the target of the dimmer chase,
        // gradient and Perseguição scenes.
        val washFamily = ids("par-") + ids("ribalta-")
        // Strobo: sem brutes nem ribaltas.
        val strobeIds = ids("par-") + ids("atomic-") + ids("beam-") + ids("wash-")
        // Piso: movings do piso, brutes e ribaltas.
        val floorIds = ids("wash-").drop(12) + ids("beam-").drop(12) + ids("brute-") +
            ids("ribalta-")

        // Each lookup uses first, so the catalog must hold a blackout entry, an open entry and
        // every name below, or the build throws. "Branco" is also the name paint() treats
        // specially on white channels.
        val black = ShowCatalog.colors.first { it.blackout }
        val open = ShowCatalog.colors.first { it.open }
        val white = ShowCatalog.colors.first { it.name == "Branco" }
        val red = ShowCatalog.colors.first { it.name == "Vermelho" }
        val green = ShowCatalog.colors.first { it.name == "Verde" }
        val blue = ShowCatalog.colors.first { it.name == "Azul" }
        val amber = ShowCatalog.colors.first { it.name == "Âmbar" }
        val magenta = ShowCatalog.colors.first { it.name == "Magenta" }
        val cyan = ShowCatalog.colors.first { it.name == "Ciano" }
        val orange = ShowCatalog.colors.first { it.name == "Laranja" }
        val pink = ShowCatalog.colors.first { it.name == "Rosa" }

        // ----- Cenas ----------------------------------------------------------------
        val scenes = listOf(
            scene("sc-preto", "Preto", 0, 0, look(fixtures, types, black, 0), seconds = 3),
            scene("sc-aberto", "Aberto", 0, 1, look(fixtures, types, open)),
            scene("sc-vermelho", "Vermelho", 0, 2, look(fixtures, types, red)),
            scene("sc-verde", "Verde", 0, 3, look(fixtures, types, green)),
            scene("sc-azul", "Azul", 0, 4, look(fixtures, types, blue)),
            scene("sc-ambar", "Âmbar", 0, 5, look(fixtures, types, amber)),
            scene("sc-magenta", "Magenta", 0, 6, look(fixtures, types, magenta)),
            scene("sc-ciano", "Ciano", 0, 7, look(fixtures, types, cyan)),

            scene("sc-cheio", "Cheio", 1, 0, look(fixtures, types, open)),
            scene("sc-par-impar", "Par/Ímpar", 1, 1, look(fixtures, types, blue),
                effects = listOf(EffectKind.DIMMER_PAR_IMPAR), targets = washFamily),
            scene("sc-sequencia", "Sequência", 1, 2, look(fixtures, types, red),
                effects = listOf(EffectKind.DIMMER_SEQUENCIA), targets = washFamily),
            scene("sc-aleatorio", "Dimmer aleatório", 1, 3, look(fixtures, types, magenta),
                effects = listOf(EffectKind.DIMMER_ALEATORIO), targets = washFamily),
            scene("sc-pulso", "Pulso", 1, 4, look(fixtures, types, pink),
                effects = listOf(EffectKind.PULSO), targets = colorIds),
            scene("sc-perseguicao", "Perseguição", 1, 5, look(fixtures, types, cyan),
                effects = listOf(EffectKind.PERSEGUICAO), targets = washFamily),

            scene("sc-strobo", "Strobo", 2, 0, look(fixtures, types, white, strobe = 230),
                effects = listOf(EffectKind.STROBO), targets = strobeIds),
            scene("sc-strobo-rand", "Strobo aleatório", 2, 1, look(fixtures, types, blue, strobe = 180),
                effects = listOf(EffectKind.STROBO_ALEATORIO), targets = strobeIds),
            scene("sc-strobo-cor", "Strobo cores", 2, 2, look(fixtures, types, red),
                effects = listOf(EffectKind.STROBO_CORES), targets = ids("atomic-")),
            scene("sc-atomic", "Atomic", 2, 3, look(fixtures, types, white,
                only = ids("atomic-").toSet())),

            scene("sc-circulo", "Círculo", 3, 0, look(fixtures, types, cyan),
                effects = listOf(EffectKind.CIRCULO), targets = moverIds),
            scene("sc-onda", "Onda", 3, 1, look(fixtures, types, blue),
                effects = listOf(EffectKind.ONDA), targets = moverIds),
            scene("sc-oito", "Oito", 3, 2, look(fixtures, types, green),
                effects = listOf(EffectKind.OITO), targets = moverIds),
            scene("sc-cruzado", "Cruzado", 3, 3, look(fixtures, types, amber),
                effects = listOf(EffectKind.CRUZADO), targets = moverIds),
            scene("sc-leque", "Leque", 3, 4, look(fixtures, types, magenta),
                effects = listOf(EffectKind.LEQUE), targets = moverIds),
            scene("sc-seguidor", "Seguidor", 3, 5, look(fixtures, types, red),
                effects = listOf(EffectKind.SEGUIDOR), targets = moverIds),
            scene("sc-pan", "Varredura", 3, 6, look(fixtures, types, orange),
                effects = listOf(EffectKind.PAN), targets = moverIds),
            scene("sc-tilt", "Aceno", 3, 7, look(fixtures, types, pink),
                effects = listOf(EffectKind.TILT), targets = moverIds),

            scene("sc-gobo", "Gobo", 4, 0, look(fixtures, types, blue, gobo = 0x30),
                effects = listOf(EffectKind.GOBOS_ALEATORIOS), targets = ids("beam-")),
            scene("sc-prisma", "Prisma", 4, 1, look(fixtures, types, cyan, prism = 0x50, prismRot = 0x5A),
                effects = listOf(EffectKind.PRISMAS_ALEATORIOS), targets = moverIds),
            scene("sc-arco", "Arco-íris", 4, 2, look(fixtures, types, open),
                effects = listOf(EffectKind.ARCO_IRIS), targets = colorIds),
            scene("sc-gradiente", "Gradiente", 4, 3, look(fixtures, types, red),
                effects = listOf(EffectKind.GRADIENTE), targets = washFamily),
            scene("sc-cores-rand", "Cores aleatórias", 4, 4, look(fixtures, types, open),
                effects = listOf(EffectKind.CORES_ALEATORIAS), targets = colorIds),
            scene("sc-ritmo", "Ritmo", 4, 5, look(fixtures, types, open),
                effects = listOf(EffectKind.RITMO), targets = fixtures.map { it.id }),

            scene("sc-abertura", "Abertura", 5, 0, look(fixtures, types, amber, tilt = 160),
                effects = listOf(EffectKind.LEQUE), targets = moverIds, seconds = 8),
            scene("sc-refrao", "Refrão", 5, 1, look(fixtures, types, magenta),
                effects = listOf(EffectKind.CIRCULO), targets = moverIds, seconds = 8),
            scene("sc-break", "Breakdown", 5, 2,
                look(fixtures, types, white, strobe = 230,
                    only = (ids("atomic-") + ids("brute-")).toSet()),
                effects = listOf(EffectKind.STROBO),
                targets = ids("atomic-") + ids("brute-")),
            scene("sc-final", "Final", 5, 3, look(fixtures, types, open, smoke = 200),
                seconds = 10),
        )

        // ----- Grupos / posições ---------------------------------------------------
        val groups = MutableList<SavedGroup?>(20) { null }
        // Groups fill the first 10 of the 20 slots; the rest stay null.
        groups[0] = SavedGroup("PAR LED", ids("par-"))
        groups[1] = SavedGroup("Beam", ids("beam-"))
        groups[2] = SavedGroup("Wash", ids("wash-"))
        groups[3] = SavedGroup("Ribalta", ids("ribalta-"))
        groups[4] = SavedGroup("Atomic", ids("atomic-"))
        groups[5] = SavedGroup("Brute", ids("brute-"))
        // Fundo takes the first ids of each prefix in the back-row counts 8, 8, 6 and 5. This
        // matches only because back-row fixtures come first in fixtures.
        groups[6] = SavedGroup("Fundo",
            ids("par-").take(8) + ids("wash-").take(8) + ids("beam-").take(6) + ids("atomic-").take(5))
        // Meio skips the back-row block and takes the next one: par-9..16, wash-9..12 and
        // beam-7..12.
        groups[7] = SavedGroup("Meio",
            ids("par-").drop(8) + ids("wash-").drop(8).take(4) + ids("beam-").drop(6).take(6))
        // floorIds dropped the first 12 washes and 12 beams, which leaves wash-13..16 and
        // beam-13..16, plus both brutes and all eight footlights.
        groups[8] = SavedGroup("Piso", floorIds)
        groups[9] = SavedGroup("Movings", moverIds)

        // Only the first three of the 60 position slots are filled.
        val positions = MutableList<SavedPosition?>(60) { null }
        // Every mover aims at pan 127 and tilt 160, and the two numbers after the map repeat that
        // same pan and tilt.
        positions[0] = SavedPosition(moverIds.associateWith { FixtureAim(127, 160) }, 127, 160, "Frente")
        // Cruzado: pan alternado entre movings vizinhos.
        positions[1] = SavedPosition(
            moverIds.mapIndexed { i, id -> id to FixtureAim(if (i % 2 == 0) 86 else 168, 148) }.toMap(),
            127, 148, "Cruzado")
        // Cruzado, just above, alternates by index over moverIds, whose order is wash-1..16 then
        // beam-1..16. So wash-1 gets pan 86, wash-2 gets 168, and so on. Alto uses tilt 96 for
        // every mover.
        positions[2] = SavedPosition(moverIds.associateWith { FixtureAim(127, 96) }, 127, 96, "Alto")

        // ----- Pads ------------------------------------------------------------------
        val pads = MutableList<ExecPad?>(10) { null }
        // Pads take their levels from look() just as scenes do. This pad passes dimmer 0
        // positionally, so every dimmer channel is 0.
        pads[0] = ExecPad("Preto", look(fixtures, types, black, 0))
        pads[1] = ExecPad("Aberto", look(fixtures, types, open))
        // This pad uses the same levels, effect and targets as the sc-strobo scene.
        pads[2] = ExecPad("Strobo", look(fixtures, types, white, strobe = 230),
            listOf(EffectKind.STROBO), strobeIds)
        // Ritmo targets every fixture id, as the sc-ritmo scene does.
        pads[3] = ExecPad("Ritmo", look(fixtures, types, open),
            listOf(EffectKind.RITMO), fixtures.map { it.id })

        // Every id in the scene list names a scene built above. The column map keys 0..5 match the
        // column numbers passed to scene(); for example, column 5 holds Abertura, Refrão,
        // Breakdown and Final.
        return ShowFile(
            types,
            fixtures,
            scenes,
            emptyList(),
            listOf("sc-abertura", "sc-vermelho", "sc-circulo", "sc-strobo", "sc-ritmo", "sc-preto"),
            positions,
            mapOf(0 to "Cores", 1 to "Intensidade", 2 to "Strobo",
                3 to "Movimento", 4 to "Looks", 5 to "Show"),
            groups,
            0.02f, 0.02f, 0.98f, 0.98f,
            execPads = pads,
        )
    }

    // --- layout de varas ---------------------------------------------------

    /** Address packer: one output universe, fixtures patched from address 1. */
    private class Packer(val output: Int) {
        /**
         * next starts at 1 and only grows. For a type with n channels, successive take calls
         * return 1, 1+n, 1+2n, so fixtures in one Packer never share addresses.
         */
        var next = 1
        /** Returns the 1-based start address for `size` channels. */
        fun take(size: Int): Int { val a = next; next += size; return a }
    }

    /**
     * Builds a row of hung fixtures, one per x, numbered start, start+1 and so on. Ids take the
     * form prefix-n, so prefix "par" with start 9 gives par-9 first. All fixtures in the row share
     * cy, lift, tilt and yaw.
     */
    private fun line(
        prefix: String,
        labelName: String,
        typeId: String,
        pk: Packer,
        type: FixtureType,
        xs: List<Float>,
        cy: Float,
        lift: Float,
        tilt: Float = 18f,
        yaw: Float = 0f,
        start: Int,
    ): List<Fixture> = xs.mapIndexed { i, cx ->
        val n = start + i
        // The last three arguments follow hanging's parameter order: lift, yaw, tilt. Swapping yaw
        // and tilt here would compile and exchange the two angles.
        hanging("$prefix-$n", "$labelName $n", typeId, pk, type, cx, cy, lift, yaw, tilt)
    }

    private fun hanging(
        id: String,
        name: String,
        typeId: String,
        pk: Packer,
        type: FixtureType,
        cx: Float,
        cy: Float,
        lift: Float,
        yaw: Float = 0f,
        tilt: Float = 18f,
    ): Fixture {
        // The start address is taken from the Packer here, so each call uses up type.channels.size
        // addresses. The last argument is false here and true in standing().
        return Fixture(id, name, typeId, pk.output, pk.take(type.channels.size),
            cx, cy, yaw, tilt, lift, false)
    }

    private fun standing(
        id: String,
        name: String,
        typeId: String,
        pk: Packer,
        type: FixtureType,
        cx: Float,
        cy: Float,
        yaw: Float = 0f,
    ): Fixture {
        // Standing fixtures take addresses the same way, but they always get tilt 0, lift 0 and
        // true as the last argument.
        return Fixture(id, name, typeId, pk.output, pk.take(type.channels.size), cx, cy,
            yaw, 0f, 0f, true)
    }

    // --- helpers -----------------------------------------------------------

    private fun look(
        fixtures: List<Fixture>,
        types: List<FixtureType>,
        color: ColorSwatch,
        dimmer: Int = 255,
        strobe: Int = 0,
        gobo: Int = 0,
        prism: Int = 0,
        prismRot: Int = 0,
        smoke: Int = 0,
        pan: Int = 127,
        tilt: Int = 152,
        only: Set<String>? = null,
    ): Map<String, List<Int>> = fixtures.associate { fixture ->
        val type = types.first { it.id == fixture.typeId }
        // Fixtures outside `only` get the blackout color at dimmer 0.
        val levels = if (only != null && fixture.id !in only) {
            // Excluded fixtures still get a full channel list, with strobe 0, pan 127 and tilt 152
            // from paint()'s defaults, so every fixture appears in the map.
            paint(type, ShowCatalog.colors.first { it.blackout }, 0)
        } else {
            paint(type, color, dimmer, strobe, gobo, prism, prismRot, smoke, pan, tilt)
        }
        // Keys are fixture ids. The ids built in build() are unique, so associate drops no entry.
        fixture.id to levels
    }

    /** DMX values (0..255) for every channel of `type` in the given color and levels. */
    private fun paint(
        type: FixtureType,
        color: ColorSwatch,
        dimmer: Int,
        strobe: Int = 0,
        gobo: Int = 0,
        prism: Int = 0,
        prismRot: Int = 0,
        smoke: Int = 0,
        pan: Int = 127,
        tilt: Int = 152,
    ): List<Int> = type.channels.map { channel ->
        when (channel.role) {
            // A fixture of kind FUMACA always gets dimmer 0, even in full-intensity looks.
            ChannelRole.DIMMER -> if (type.kind == FixtureKind.FUMACA) 0 else dimmer
            // FUMACA and VENTILADOR channels of any type carry the smoke level, which is 0 in
            // every look except Final, where it is 200.
            ChannelRole.FUMACA, ChannelRole.VENTILADOR -> smoke
            ChannelRole.RED -> color.red
            ChannelRole.GREEN -> color.green
            ChannelRole.BLUE -> color.blue
            // White goes to 255 for the open color and for "Branco"; every other color uses its
            // own white value.
            ChannelRole.WHITE -> if (color.open || color.name == "Branco") 255 else color.white
            // Amber goes to 255 only for the open color. The "Âmbar" swatch uses color.amber like
            // every other color.
            ChannelRole.AMBER -> if (color.open) 255 else color.amber
            ChannelRole.PAN -> pan
            ChannelRole.TILT -> tilt
            ChannelRole.STROBE, ChannelRole.STROBE_COR -> strobe
            // Speed is 160 whenever strobe is above 0, as in the looks at 230 and 180, and 0
            // otherwise.
            ChannelRole.VELOCIDADE -> if (strobe > 0) 160 else 0
            ChannelRole.GOBO -> gobo
            ChannelRole.PRISM -> prism
            // Prism rotation is sent only when prism is above 0. Prisma's 0x5A goes out because
            // its prism is 0x50, and every look with prism 0 sends 0.
            ChannelRole.PRISM_ROT -> if (prism > 0) prismRot else 0
            // The when has no else branch, so a new ChannelRole value needs a branch here before
            // this compiles. coerceIn then clamps every value to 0..255, so 300 becomes 255 and -5
            // becomes 0.
            ChannelRole.CORES, ChannelRole.EFEITO, ChannelRole.OTHER, ChannelRole.RESET -> 0
        }.coerceIn(0, 255)
    }

    /**
     * Wraps SavedScene and fixes the argument after seconds at 0. column must match a key of the
     * column-name map in build(), and seconds defaults to 6; Preto uses 3 and the Show column uses
     * 8 and 10.
     */
    private fun scene(
        id: String,
        name: String,
        column: Int,
        order: Int,
        levels: Map<String, List<Int>>,
        effects: List<EffectKind> = emptyList(),
        targets: List<String> = emptyList(),
        seconds: Int = 6,
    ) = SavedScene(id, name, levels, column, order, seconds, 0, effects, targets)

    /** Espalha `count` posições simetricamente em torno de x = 0.5; com contagem
     * ímpar, uma delas fica exatamente no centro. */
    private fun splitAroundCenter(count: Int, outer: Float = 0.04f, inner: Float = 0.04f): List<Float> {
        // A count of zero or less gives no positions, and a count of 1 gives only the center.
        if (count <= 0) return emptyList()
        if (count == 1) return listOf(0.5f)
        // Both sides get count/2, because the center is subtracted first for odd counts. So 5
        // gives 2 left, the center and 2 right, and 4 gives 2 and 2.
        val nL = count / 2
        val odd = count % 2 == 1
        val nR = count - nL - (if (odd) 1 else 0)
        // The left side spans outer..0.5-inner and the right 0.5+inner..1-outer. With the
        // defaults, nothing but the center falls between 0.46 and 0.54; for example, 4 gives 0.04,
        // 0.46, 0.54 and 0.96.
        return spread(nL, outer, 0.5f - inner) +
            (if (odd) listOf(0.5f) else emptyList()) +
            spread(nR, 0.5f + inner, 1f - outer)
    }

    /** Espelha os tipos: metade de cada lado, em rodízio, e o tipo ímpar no CENTRO. */
    private fun mirroredSlots(vararg counts: Pair<String, Int>): List<String> {
        val all = counts.sumOf { it.second }
        val rem = counts.associate { it.first to it.second }.toMutableMap()
        // O único tipo com contagem ímpar fica no centro.
        val center = rem.entries.singleOrNull { it.value % 2 == 1 }?.key
        if (center != null) rem[center] = rem[center]!! - 1
        val order = counts.map { it.first }
        // For the back row, 27 gives a halfTarget of 13. The halves par 4, wash 4, beam 3 and
        // atomic 2 (5 minus the center, halved) also sum to 13.
        val halfTarget = all / 2
        val half = rem.mapValues { it.value / 2 }.toMutableMap()
        // Fills one side round-robin in argument order, adding one of each type per pass while its
        // half lasts. The back row gives par, wash, beam, atomic twice, then par, wash, beam, then
        // par, wash.
        val side = buildList {
            while (size < halfTarget) {
                var added = false
                for (k in order) {
                    val left = half[k] ?: 0
                    if (left > 0 && size < halfTarget) {
                        add(k); half[k] = left - 1; added = true
                    }
                }
                // Stops once every half is used up, which ends the loop when the halves sum to
                // less than halfTarget.
                if (!added) break
            }
        }
        val withCenter = if (center != null) side + center else side
        // The result is one side, the optional center, then the same side reversed, so slot i and
        // slot size-1-i always hold the same type. The back row becomes 13 + 1 + 13 = 27 slots.
        return withCenter + side.asReversed()
    }

    /**
     * Spaces n values evenly from from to to, both ends included, and puts a single value at the
     * midpoint. For example, spread(5, 0.04, 0.46) gives 0.04, 0.145, 0.25, 0.355 and 0.46.
     */
    private fun spread(n: Int, from: Float, to: Float): List<Float> =
        when {
            n <= 0 -> emptyList()
            n == 1 -> listOf((from + to) / 2f)
            else -> List(n) { i -> from + (to - from) * i / (n - 1) }
        }

}
