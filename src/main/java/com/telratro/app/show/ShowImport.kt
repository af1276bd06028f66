/*
 * Turns imported bytes into a ShowFile by sniffing the content: a zip signature means an MVR, a
 * leading "{" means the app's own format, a leading "<" means console XML, and delimited text
 * means a console CSV patch. The XML, CSV and MVR readers each collect RawFixture records (source
 * id, universe and address, optional 3D position, channel roles); the XML reader also collects
 * RawCue records holding per-fixture role values. All three hand these to build, which places
 * fixtures on a 0..1 stage, stacks missing addresses, shares one FixtureType per name and channel
 * set, and turns cues into cumulative scenes. merge folds a freshly imported patch into the
 * current show so existing scenes keep pointing at their fixtures. The helpers at the end wrap DOM
 * walking, case-insensitive attribute lookup and in-memory unzipping.
 */
package com.telratro.app.show

import java.io.StringReader
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Importa o show de outras fontes:
 *  - show do próprio app
 *  - CSV de patch do console
 *  - XML de patch e cues do console
 *  - .mvr (GrandMA3)
 */
object ShowImport {

    /**
     * Universes are folded onto this many outputs by modulo in build, e.g. universe 6 becomes
     * output (6 - 1) % 4 = 1.
     */
    private const val OUTPUTS = 4

    /**
     * Result of read: the built show plus a label for where it came from.
     */
    data class Imported(val show: ShowFile, val source: String)

    /**
     * Per-fixture data as read from a source, before ids, types and addresses are settled; roles
     * is mutable so the XML reader can add the roles it finds in cue values.
     */
    private data class RawFixture(
        val sourceId: String,     // id que as cenas usam
        val name: String,
        val typeName: String,
        val universe: Int,        // universo de origem (1..)
        val address: Int,         // endereço no universo (0 = sem patch)
        val x: Float?, val y: Float?, val z: Float?,
        val roles: MutableSet<ChannelRole>,
    )

    /**
     * One cue of a console sequence; column is the index shared by every cue of the same sequence,
     * and values keep the first value seen for each fixture and role.
     */
    private data class RawCue(
        val sequence: String,
        val name: String,
        val column: Int,
        val seconds: Int,
        val values: MutableMap<String, MutableMap<ChannelRole, Double>>, // sourceId -> papel -> valor
    )

    /**
     * The checks run in order: zip signature first, then the text prefixes, then CSV, because JSON
     * and XML text also contain commas. Empty text falls through to the final exception unless the
     * name ends in .csv, in which case readCsv reports that there are no fixtures.
     */
    fun read(bytes: ByteArray, name: String = ""): Imported {
        // Arquivo zip ("PK"): MVR
        if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            return Imported(readMvr(bytes), "")
        }
        val text = String(bytes, Charsets.UTF_8).trimStart(*charArrayOf())
        // Formato do próprio app
        if (text.startsWith("{")) {
            // Any decode failure is rethrown as IllegalArgumentException, so callers only handle
            // one exception type for bad input.
            val show = try {
                ShowCodec.decode(text)
            } catch (e: Exception) {
                throw IllegalArgumentException("")
            }
            // A decoded show with no fixtures is rejected like the other formats.
            if (show.fixtures.isEmpty()) throw IllegalArgumentException("Esse show não tem aparelhos.")
            return Imported(show, "")
        }
        if (text.startsWith("<")) return readXml(text)
        /**
         * A single comma or semicolon anywhere is enough to try the text as CSV.
         */
        if (name.endsWith(".csv", true) || text.contains(";") || text.contains(",")) {
            return Imported(readCsv(text), "")
        }
        throw IllegalArgumentException("")
    }

    /**
     * Incorpora um novo patch ao show que já está montado: as cenas e faixas
     * do show que tem cenas continuam valendo (são amarradas aos aparelhos
     * pelo id). Aparelhos que o patch também traz ganham nome, saída, endereço
     * e posição dele; os que só o patch traz entram no fim.
     */
    fun merge(current: ShowFile, incoming: ShowFile): ShowFile {
        // content is the show whose scenes survive: incoming when it has scenes or when current
        // has none, otherwise current. patch is the other show, used only if it has no scenes.
        // Examples: current with scenes plus a scene-less incoming patch gives content = current
        // and patch = incoming; both with scenes gives content = incoming and no patch; neither
        // with scenes gives content = incoming and patch = current.
        val content = if (incoming.scenes.isNotEmpty() || current.scenes.isEmpty()) incoming else current
        val patch = when {
            content !== incoming && incoming.scenes.isEmpty() -> incoming
            content !== current && current.scenes.isEmpty() -> current
            else -> null
        }
        val patchById = patch?.fixtures?.associateBy { it.id } ?: emptyMap()
        // Fixtures matched by id keep their type and id but take name (unless blank), output,
        // address and position from the patch.
        val fixtures = content.fixtures.map { fixture ->
            val placed = patchById[fixture.id] ?: return@map fixture
            fixture.copy(
                name = placed.name.ifBlank { fixture.name },
                output = placed.output,
                address = placed.address,
                x = placed.x,
                y = placed.y,
            )
        }
        val knownIds = fixtures.map { it.id }.toSet()
        // Patch fixtures unknown to content are appended in patch order; only the types they use
        // are brought over, and distinctBy keeps content's type when both share an id.
        val extraFixtures = patch?.fixtures?.filter { it.id !in knownIds } ?: emptyList()
        val usedTypes = extraFixtures.map { it.typeId }.toSet()
        val types = (content.types + (patch?.types?.filter { it.id in usedTypes } ?: emptyList()))
            .distinctBy { it.id }
        val allFixtures = fixtures + extraFixtures
        // Groups are dropped, and routes always come from current, filtered to fixtures still
        // present.
        return content.copy(
            types = types,
            fixtures = allFixtures,
            groups = emptyList(),
            // Só ficam as rotas de aparelhos que continuam no show
            routes = current.routes.filter { route -> allFixtures.any { it.id == route.showFixtureId } },
        )
    }

    // ---------- XML do console ----------

    private fun readXml(text: String): Imported {
        // Reads fixtures from Fixture and SubFixture elements, then cues from the whole tree, and
        // adds any fixture that only appears in cue values.
        val doc = parseXml(text)
        val fixtures = mutableListOf<RawFixture>()
        val fixtureParents = mutableSetOf<Element>()

        val all = mutableListOf<Element>()
        // Flat list of every element in document pre-order, so fixtures are imported in file
        // order.
        walk(doc) { all.add(it) }

        // Fixture com SubFixture identificado: quem entra são os SubFixture
        all.filter { tag(it) == "SubFixture" || tag(it) == "Fixture" }
            .forEach { el ->
                if (tag(el) == "Fixture" && descendants(el).any {
                        // A Fixture is skipped in favour of its sub-fixtures only when some
                        // descendant SubFixture carries an id or a patch; otherwise the Fixture
                        // itself is imported.
                        tag(it) == "SubFixture" && (idOf(it) != null || patchOf(it) != null)
                    }
                ) fixtureParents.add(el)
            }
        all.filter { it !in fixtureParents && (tag(it) == "SubFixture" || tag(it) == "Fixture") }
            .forEach { el ->
                val patch = patchOf(el)
                // Without an id the patch stands in, e.g. patch (2, 17) gives id "2.17"; with
                // neither, the element is ignored.
                val id = idOf(el) ?: patch?.let { "${it.first}.${it.second}" } ?: return@forEach
                // Duplicate ids keep the first element seen.
                if (fixtures.any { it.sourceId == id }) return@forEach
                val place = placeOf(el)
                fixtures.add(
                    RawFixture(
                        sourceId = id,
                        name = attr(el, "name") ?: "Aparelho $id",
                        typeName = typeNameOf(el),
                        universe = patch?.first ?: 1,
                        address = patch?.second ?: 0,
                        x = place?.x, y = place?.y, z = place?.z,
                        roles = mutableSetOf(),
                    )
                )
            }

        // Aparelhos que só aparecem nos valores das cenas
        val cues = mutableListOf<RawCue>()
        // Cues are gathered starting with the sequence name "Show" for values outside any Sequence
        // element.
        collectCues(doc, "Show", cues)
        for (cue in cues) for (sourceId in cue.values.keys) {
            // Fixtures referenced only by cue values enter with universe 1 and address 0, so build
            // stacks them after the patched ones.
            if (fixtures.none { it.sourceId == sourceId }) {
                fixtures.add(RawFixture(sourceId, "Aparelho $sourceId", "Aparelho", 1, 0, null, null, null, mutableSetOf()))
            }
        }
        // Every role a cue sets on a fixture becomes one of its channels; first cannot fail
        // because the loop above added each missing id.
        for (cue in cues) for ((sourceId, levels) in cue.values) {
            fixtures.first { it.sourceId == sourceId }.roles.addAll(levels.keys)
        }

        if (fixtures.isEmpty()) throw IllegalArgumentException("Esse show não tem aparelhos.")

        val source = when {
            text.contains("grandma2", true) || "major_vers" in text || "SubFixture" in text || "" in text -> ""
            else -> ""
        }
        return Imported(build(fixtures, cues), source)
    }

    // ---------- CSV do console ----------

    private fun readCsv(text: String): ShowFile {
        // Lines are trimmed and blank lines dropped, so data rows are never empty.
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.isEmpty()) throw IllegalArgumentException("Esse show não tem aparelhos.")
        // The delimiter is picked from the first line only, with ties going to ';', e.g.
        // "1;Spot;1.1" picks ';'.
        val delimiter = if (lines.first().count { it == ';' } >= lines.first().count { it == ',' }) ';' else ','
        val rows = lines.map { line -> line.split(delimiter).map { it.trim().trim(*charArrayOf()) } }

        val header = rows.first().map { it.lowercase() }
        // A first row counts as a header if any cell mentions fix, patch, name or type; it is then
        // excluded from the data.
        val hasHeader = header.any { "fix" in it || "patch" in it || "name" in it || "type" in it }
        val data = if (hasHeader) rows.drop(1) else rows

        // Returns -1 without a header or when no header cell contains any of the names;
        // getOrNull(-1) later yields null, so missing columns fall back to defaults.
        fun col(vararg names: String): Int = if (!hasHeader) -1 else header.indexOfFirst { c -> names.any { c.contains(it) } }

        // The fixture id is taken from the first column when no id header matches.
        val colFix = col("fix id", "fixture id", "fixtureid", "fixid").let { if (it < 0) 0 else it }
        val colName = col("name")
        val colType = col("type", "fixturetype")
        val colAddr = col("patch", "address", "")
        // Without a header the address is assumed to be in the second column; with a header but no
        // address column nothing is read and build stacks the address.
        val colAddrFallback = if (colAddr < 0) (if (hasHeader) -1 else 1) else colAddr

        val fixtures = mutableListOf<RawFixture>()
        for (cells in data) {
            // Rows whose id cell is missing, blank or "-" are skipped.
            val sourceId = cells.getOrNull(colFix)?.takeIf { it.isNotBlank() && it != "-" } ?: continue
            // An address that parsePatch rejects leaves the fixture unpatched (universe 1, address
            // 0).
            val addr = cells.getOrNull(colAddrFallback)?.let { parsePatch(it) }
            fixtures.add(
                RawFixture(
                    sourceId = sourceId,
                    name = cells.getOrNull(colName)?.takeIf { it.isNotBlank() } ?: "Aparelho $sourceId",
                    typeName = cells.getOrNull(colType)?.takeIf { it.isNotBlank() } ?: "Dimmer",
                    universe = addr?.first ?: 1,
                    address = addr?.second ?: 0,
                    x = null, y = null, z = null,
                    roles = mutableSetOf(ChannelRole.DIMMER),
                )
            )
        }
        if (fixtures.isEmpty()) throw IllegalArgumentException("Esse show não tem aparelhos.")
        return build(fixtures, emptyList())
    }

    // ---------- .mvr do GrandMA3 ----------

    private fun readMvr(bytes: ByteArray): ShowFile {
        // Reads the MVR zip fully into memory; the scene description entry is required.
        val root = unzip(bytes)
        val sceneXml = root.entries.firstOrNull { it.key.endsWith("GeneralSceneDescription.xml", true) }?.value
            ?: throw IllegalArgumentException("Esse arquivo não é um MVR da MA3.")

        // Modos dos GDTFs, por arquivo, em ordem de canal
        val gdtfModes = mutableMapOf<String, List<GdtfMode>>()
        for ((path, data) in root.filter { it.key.endsWith("", true) }) {
            // Each chosen entry is unzipped again as its own archive; entries without a
            // description.xml are skipped, and modes are keyed by the lower-cased file name
            // without folders.
            val inside = unzip(data)
            val desc = inside.entries.firstOrNull { it.key.endsWith("description.xml", true) }?.value ?: continue
            gdtfModes[path.substringAfterLast('/').lowercase()] = gdtfModes(desc)
        }

        val doc = parseXml(String(sceneXml, Charsets.UTF_8))
        val fixtures = mutableListOf<RawFixture>()
        // Every Fixture element in the scene becomes one fixture, identified by its fixture id or
        // else its uuid; repeated ids keep the first.
        walk(doc) { el ->
            if (tag(el) != "Fixture") return@walk
            val id = idOf(el) ?: attr(el, "uuid") ?: return@walk
            if (fixtures.any { it.sourceId == id }) return@walk
            val patch = patchOf(el)
            val place = placeOf(el)
            val gdtfSpec = attr(el, "") ?: ""
            val modeName = attr(el, "") ?: ""
            // Folder parts with either slash style are stripped so the name can be compared with
            // the zip entry names.
            val gdtfFile = gdtfSpec.substringAfterLast('/').substringAfterLast('\\').lowercase()
            val modes = gdtfModes.entries.firstOrNull { sameGdtf(gdtfFile, it.key) }?.value
            // The mode is matched by name ignoring case, falling back to the file's first mode;
            // with no matching GDTF the roles stay empty and build gives the fixture a single
            // dimmer channel.
            val mode = modes?.firstOrNull { it.name.equals(modeName, true) } ?: modes?.firstOrNull()
            fixtures.add(
                RawFixture(
                    sourceId = id,
                    name = attr(el, "name") ?: "Aparelho $id",
                    typeName = gdtfSpec.substringAfter('@').substringBefore("").ifBlank { attr(el, "name") ?: "Aparelho" },
                    universe = patch?.first ?: 1,
                    address = patch?.second ?: 0,
                    x = place?.x, y = place?.y, z = place?.z,
                    roles = mode?.roles?.toMutableSet() ?: mutableSetOf(),
                )
            )
        }
        if (fixtures.isEmpty()) throw IllegalArgumentException("Esse show não tem aparelhos.")
        return build(fixtures, emptyList())
    }

    /** Os canais DMX de um modo de um GDTF, já com o papel de cada um. */
    private data class GdtfMode(val name: String, val roles: List<ChannelRole>)

    /**
     * Lists each mode of a GDTF description with the roles of its DMX channels, in channel order.
     */
    private fun gdtfModes(xml: ByteArray): List<GdtfMode> {
        val doc = parseXml(String(xml, Charsets.UTF_8))
        val modes = mutableListOf<GdtfMode>()
        walk(doc) { el ->
            if (tag(el) != "") return@walk
            val channels = mutableListOf<Pair<Int, ChannelRole>>()
            // Walks the mode's DMXChannel elements; the offset uses only the number before any
            // comma, e.g. "3,4" gives 3, and channels without a readable offset are skipped.
            walk(el) { ch ->
                if (tag(ch) != "DMXChannel") return@walk
                val offset = attr(ch, "offset")?.substringBefore(',')?.trim()?.toIntOrNull() ?: return@walk
                // The role comes from the first LogicalChannel's attribute, or from the first
                // descendant that has one; channels whose attribute maps to no role are dropped.
                val logical = descendants(ch).firstOrNull { tag(it) == "LogicalChannel" } ?: return@walk
                val attribute = attr(logical, "attribute")
                    ?: descendants(logical).firstNotNullOfOrNull { attr(it, "attribute") } ?: return@walk
                val role = roleOf(attribute) ?: return@walk
                // Only the first channel found for each role is kept, so a mode never lists a role
                // twice.
                if (channels.none { it.second == role }) channels.add(offset to role)
            }
            // Sorting by offset puts the roles in DMX order, which is the channel order of the
            // types built later.
            modes.add(GdtfMode(attr(el, "name") ?: "", channels.sortedBy { it.first }.map { it.second }))
        }
        return modes
    }

    // ---------- monta o show ----------

    private fun build(rawFixtures: List<RawFixture>, cues: List<RawCue>): ShowFile {
        // Turns raw fixtures and cues into a ShowFile; the order of rawFixtures is kept throughout
        // because fixtures are later matched back to it by index.
        val placed = layout(rawFixtures)
        // Endereço ausente: empilha pela ordem de patch do próprio arquivo
        var nextAddr = 1
        val addressed = placed.map { rf ->
            val roles = rf.roles.toList().sortedBy { roleOrder.indexOf(it) }.ifEmpty { listOf(ChannelRole.DIMMER) }
            // Addresses outside 1..CHANNELS are stacked, e.g. two unpatched 3-channel fixtures get
            // 1 and 4; nextAddr is capped at CHANNELS, so overflowing fixtures pile onto the last
            // channel.
            val address = if (rf.address in 1..ShowEngine.CHANNELS) rf.address else {
                val at = nextAddr
                nextAddr = minOf(nextAddr + roles.size, ShowEngine.CHANNELS)
                at
            }
            rf to (roles to address)
        }

        // Tipos: um por nome e combinação de canais
        val types = mutableListOf<FixtureType>()
        val fixtures = addressed.map { (rf, spec) ->
            val (roles, address) = spec
            val typeName = rf.typeName.ifBlank { "Aparelho" }
            // The type key joins the lower-cased name with the role names, e.g.
            // "spot|PAN,TILT,DIMMER", so the same name with different channels makes separate
            // types.
            val signature = typeName.lowercase() + "|" + roles.joinToString(",")
            // An existing type with the same id is reused; otherwise a new one is created and
            // registered.
            val type = types.firstOrNull { it.id == "${slug(signature)}" } ?: FixtureType(
                id = "${slug(signature)}",
                name = typeName,
                channels = roles.map { ChannelDef(ShowCatalog.roleLabel(it), it) },
                kind = ShowCatalog.inferKind(typeName, rf.name),
            ).also { types.add(it) }
            Fixture(
                id = "${slug(rf.sourceId)}",
                name = rf.name,
                typeId = type.id,
                output = (maxOf(rf.universe - 1, 0)).coerceAtLeast(0) % OUTPUTS,
                address = address.coerceIn(1, ShowEngine.CHANNELS),
                x = rf.x ?: 0.5f,
                y = rf.y ?: 0.5f,
            )
        }
        // Pairs each source id with its built fixture by position, which holds because layout and
        // the maps above keep list order.
        val fixtureBySource = rawFixtures.mapIndexed { i, rf -> rf.sourceId to fixtures[i] }.toMap()

        // Canais com o valor que falta já posicionado (pan/tilt aparecem no meio)
        val typesById = types.associateBy { it.id }
        // One mutable level array per fixture, sized to its type, with PAN and TILT starting at
        // 127 and everything else at 0.
        val baseLevels = mutableMapOf<String, IntArray>()
        fixtures.forEach { f ->
            val type = typesById.getValue(f.typeId)
            baseLevels[f.id] = IntArray(type.channels.size) { i ->
                when (type.channels[i].role) {
                    ChannelRole.PAN, ChannelRole.TILT -> 127
                    else -> 0
                }
            }
        }

        // As cenas: os valores se acumulam de um cue para o seguinte
        val percentMode = cues.flatMap { it.values.values }.flatMap { it.values }.all { it <= 100.0 }
        val scenes = mutableListOf<SavedScene>()
        // Each cue writes into the same baseLevels arrays and the scene takes a copy, so a value
        // set in cue 1 carries into cue 2 unless cue 2 overwrites it.
        cues.forEachIndexed { number, cue ->
            for ((sourceId, levels) in cue.values) {
                val fixture = fixtureBySource[sourceId] ?: continue
                val type = typesById.getValue(fixture.typeId)
                val channels = baseLevels.getValue(fixture.id)
                for ((role, value) in levels) {
                    // A role the fixture's type has no channel for is ignored.
                    val slot = type.channels.indexOfFirst { it.role == role }
                    if (slot >= 0) channels[slot] = scale(value, percentMode)
                }
            }
            // Scene ids are the cue's index as text; order counts earlier cues in the same column,
            // so it restarts at 0 in each sequence.
            scenes.add(
                SavedScene(
                    id = "$number",
                    name = cue.name,
                    levels = baseLevels.mapValues { it.value.toList() },
                    column = cue.column,
                    order = cues.take(number).count { it.column == cue.column },
                    seconds = cue.seconds,
                )
            )
        }

        // Each column is named after the sequence of its first cue.
        val columnNames = cues.distinctBy { it.column }.associate { it.column to it.sequence }
        return ShowFile(
            types = types,
            fixtures = fixtures,
            scenes = scenes,
            triggers = emptyList(),
            cueIds = scenes.map { it.id },
            columnNames = columnNames,
        )
    }

    /** Onde colocar cada aparelho no palco 2D (0 a 1 nos dois eixos). */
    private fun layout(fixtures: List<RawFixture>): List<RawFixture> {
        // Uses real positions only when every fixture has x and y; one missing coordinate sends
        // all fixtures to the grid.
        if (fixtures.isEmpty()) return fixtures
        val hasPositions = fixtures.all { it.x != null && it.y != null }
        if (!hasPositions) return grid(fixtures)
        // Vista de cima: X no comprimento do palco, Y (ou Z) na profundidade
        val ys = fixtures.map { it.y ?: 0f }
        val zs = fixtures.map { it.z ?: 0f }
        // The depth axis is whichever of y or z varies more across the fixtures, as if viewed from
        // above.
        val useZ = spread(zs) > spread(ys)
        val xs = normalize(fixtures.map { it.x ?: 0f })
        val yn = normalize(if (useZ) zs else ys)
        // Replaces x and y with the normalised values; z is left as read.
        return fixtures.mapIndexed { i, rf -> rf.copy(x = xs[i], y = yn[i]) }
    }

    private fun grid(fixtures: List<RawFixture>): List<RawFixture> {
        // cols = ceil(sqrt(n)); e.g. 10 fixtures give 4 columns and 3 rows, and fixture 5 (col 1,
        // row 1) lands at x = 2/5 = 0.4, y = 2/4 = 0.5.
        val cols = ceil(sqrt(fixtures.size.toDouble())).toInt().coerceAtLeast(1)
        return fixtures.mapIndexed { i, rf ->
            val col = i % cols
            val row = i / cols
            val rows = ceil(fixtures.size.toDouble() / cols).toInt().coerceAtLeast(1)
            rf.copy(x = (col + 1f) / (cols + 1f), y = (row + 1f) / (rows + 1f))
        }
    }

    private fun normalize(values: List<Float>): List<Float> {
        if (values.isEmpty()) return values
        val min = values.minOrNull()!!
        val max = values.maxOrNull()!!
        // Equal values all become 0.5; otherwise they map to 0.12..0.88, e.g. min 0, max 10, value
        // 5 gives 0.12 + 0.5 * 0.76 = 0.5.
        return if (max - min < 0.0001f) values.map { 0.5f }
        else values.map { 0.12f + ((it - min) / (max - min)) * 0.76f }
    }

    /**
     * Range of the values, 0 for an empty list.
     */
    private fun spread(values: List<Float>) = if (values.isEmpty()) 0f else values.maxOrNull()!! - values.minOrNull()!!

    /**
     * Channel order used for built types; roles absent here sort before all of these.
     */
    private val roleOrder = listOf(
        ChannelRole.PAN, ChannelRole.TILT, ChannelRole.DIMMER, ChannelRole.RED, ChannelRole.GREEN,
        ChannelRole.BLUE, ChannelRole.WHITE, ChannelRole.AMBER, ChannelRole.STROBE, ChannelRole.GOBO,
        ChannelRole.PRISM, ChannelRole.PRISM_ROT, ChannelRole.FUMACA, ChannelRole.VENTILADOR,
    )

    // ---------- apanha os cues do XML ----------

    private fun collectCues(root: Element, sequence: String, into: MutableList<RawCue>) {
        // Recursive visit carrying the sequence name and the open cue down the tree; a new cue
        // applies only to the subtree of the element that started it.
        fun visit(el: Element, sequence: String, cue: RawCue?) {
            var seq = sequence
            var current = cue
            // An unnamed sequence is numbered from the count of distinct columns already seen plus
            // one.
            if (tag(el) == "Sequence") seq = attr(el, "name") ?: "Sequência ${into.map { it.column }.distinct().size + 1}"
            if (tag(el) == "") {
                val existing = into.firstOrNull { it.sequence == seq }
                // A new cue reuses the column of an earlier cue with the same sequence name,
                // otherwise takes one past the highest column so far (0 for the first); its
                // default name counts cues already in that sequence.
                current = RawCue(
                    sequence = seq,
                    name = attr(el, "name") ?: "Cena ${into.count { it.sequence == seq } + 1}",
                    column = existing?.column ?: ((into.map { it.column }.maxOrNull() ?: -1) + 1),
                    seconds = fadeSeconds(el),
                    values = mutableMapOf(),
                )
                into.add(current)
            }
            // Snapshot of current so the smart cast holds in the check below.
            val active = current
            if (active != null && tag(el) != "" && tag(el) != "Sequence") {
                // A value is stored only when the element has a number, an attribute name that
                // maps to a role, and a fixture id on itself or an ancestor; putIfAbsent keeps the
                // first value per fixture and role within one cue.
                val value = ownNumber(el)
                val role = if (value != null) attributeName(el)?.let { roleOf(it) } else null
                val sourceId = if (role != null) fixtureKey(el) else null
                if (sourceId != null && value != null && role != null) {
                    active.values.getOrPut(sourceId) { mutableMapOf() }.putIfAbsent(role, value)
                }
            }
            for (child in children(el)) visit(child, seq, current)
        }
        visit(root, sequence, null)
    }

    /** Em modo percentual, 0 a 100 vira 0 a 255; fora dele o valor já é DMX. */
    private fun scale(value: Double, percentMode: Boolean): Int {
        // Only values up to 100 are scaled in percent mode, e.g. 50 gives 127.5, rounded to 128;
        // raw values are clamped, so 300 becomes 255.
        val dmx = if (percentMode && value <= 100.0) value / 100.0 * 255.0 else value
        return dmx.roundToInt().coerceIn(0, 255)
    }

    private fun fadeSeconds(el: Element): Int {
        // Reads the first of fade, basic_fade or duration; e.g. "2.6" gives 3, anything
        // non-numeric gives 0, and the result is clamped to 0..60 seconds.
        val raw = attr(el, "fade", "basic_fade", "duration") ?: return 0
        raw.toDoubleOrNull()?.let { return it.roundToInt().coerceIn(0, 60) }
        return 0
    }

    private fun roleOf(attribute: String): ChannelRole? {
        // Case, spaces and punctuation are removed before matching, e.g. "Color_RGB_R" becomes
        // "colorrgbr" and maps to RED; the branches are tried top to bottom, so earlier matches
        // win.
        val a = attribute.lowercase().filter { it.isLetterOrDigit() }
        return when {
            a == "" || a == "int" || a.startsWith("dimmer") || a.startsWith("intensity") -> ChannelRole.DIMMER
            a in listOf("colorrgb1", "colorrgbr", "red", "colorr") -> ChannelRole.RED
            a in listOf("colorrgb2", "colorrgbg", "green", "colorg") -> ChannelRole.GREEN
            a in listOf("colorrgb3", "colorrgbb", "blue", "colorb") -> ChannelRole.BLUE
            a in listOf("colorrgb4", "colorrgbw", "white") || a.endsWith("white") -> ChannelRole.WHITE
            a in listOf("colorrgb5", "colorrgba", "amber") || a.endsWith("amber") -> ChannelRole.AMBER
            a == "" || (a.startsWith("") && !a.contains("tilt")) -> ChannelRole.PAN
            a == "tilt" || a.startsWith("tilt") -> ChannelRole.TILT
            "shutter" in a || a == "strobe" || a.startsWith("strobe") -> ChannelRole.STROBE
            "gobo" in a && "rot" !in a && "spin" !in a -> ChannelRole.GOBO
            "prism" in a && "rot" !in a -> ChannelRole.PRISM
            "prism" in a -> ChannelRole.PRISM_ROT
            "" in a || "haze" in a || "smoke" in a -> ChannelRole.FUMACA
            "blower" in a || a == "" -> ChannelRole.VENTILADOR
            else -> null
        }
    }

    // ---------- identificação ----------

    private fun idOf(el: Element): String? = (
        attr(el, "fixture_id", "fixtureid", "fix_id", "fixid", "fixtureID")
            ?: firstText(el, "FixtureID")
            ?: attr(el, "channel_id", "channelid", "", "chaid")
        )?.trim()?.takeIf { it.isNotEmpty() && it != "-" && it != "0" }

    /**
     * The type name comes from the element's own type attribute, then from the nearest Fixture
     * ancestor that has one, then from the element's name.
     */
    private fun typeNameOf(el: Element): String {
        val own = attr(el, "fixture_type_name", "fixture_type", "fixturetype", "")
        if (!own.isNullOrBlank()) return prettyType(own)
        var node: Node? = el.parentNode
        while (node is Element) {
            if (tag(node) == "Fixture") {
                attr(node, "fixture_type_name", "fixture_type", "fixturetype", "")
                    ?.let { return prettyType(it) }
            }
            node = node.parentNode
        }
        return attr(el, "name") ?: "Aparelho"
    }

    private fun prettyType(raw: String): String =
        raw.substringAfter('@').substringBefore("").trim().ifBlank { raw }

    /**
     * Tries a patch or address attribute first, then the text of the first leaf Address element;
     * text that does not parse is ignored.
     */
    private fun patchOf(el: Element): Pair<Int, Int>? {
        attr(el, "patch", "address")?.let { v -> parsePatch(v)?.let { return it } }
        firstText(el, "Address")?.let { v -> parsePatch(v)?.let { return it } }
        return null
    }

    /** "529" vira (2, 17). */
    private fun parsePatch(value: String): Pair<Int, Int>? {
        val text = value.trim().trim(*charArrayOf())
        if (text.isEmpty() || text == "-" || text == "(-)") return null
        return if ('.' in text) {
            val parts = text.split(*charArrayOf())
            val universe = parts[0].toIntOrNull() ?: return null
            val address = parts.getOrNull(1)?.toIntOrNull() ?: return null
            // A dotted address outside 1..CHANNELS is rejected, while a universe below 1 is raised
            // to 1.
            if (address !in 1..ShowEngine.CHANNELS) null else universe.coerceAtLeast(1) to address
        } else {
            val dmx = text.toIntOrNull() ?: return null
            // An absolute DMX number is split into universe and address, e.g. 1 gives (1, 1),
            // CHANNELS gives (1, CHANNELS) and CHANNELS + 1 gives (2, 1); values below 1 are
            // rejected.
            if (dmx < 1) null else ((dmx - 1) / ShowEngine.CHANNELS + 1) to ((dmx - 1) % ShowEngine.CHANNELS + 1)
        }
    }

    /**
     * Raw 3D position; any axis can be missing.
     */
    private data class Place(val x: Float?, val y: Float?, val z: Float?)

    private fun placeOf(el: Element): Place? {
        /**
         * The first Location element wins if it has any coordinate; only after that are the pos_x
         * attributes and then a matrix tried.
         */
        firstNamed(el, "Location")?.let { loc ->
            val x = attr(loc, "")?.toFloatOrNull()
            val y = attr(loc, "")?.toFloatOrNull()
            val z = attr(loc, "")?.toFloatOrNull()
            if (x != null || y != null || z != null) return Place(x, y, z)
        }
        // Coordenadas pos_x, pos_y e pos_z
        attr(el, "pos_x")?.toFloatOrNull()?.let {
            // pos_x alone is enough; pos_y and pos_z may stay null, in which case layout falls
            // back to the grid.
            return Place(it, attr(el, "pos_y")?.toFloatOrNull(), attr(el, "pos_z")?.toFloatOrNull())
        }
        // Matriz de 16 números: translação na 4ª coluna ou na última linha
        val matrix = firstNamed(el, "Matrix")?.textContent ?: ""
        val nums = Regex("").findAll(matrix).map { it.value.toFloat() }.toList()
        /**
         * When the last row is (0, 0, 0, 1) the translation is read from the fourth column at
         * indices 3 and 11, otherwise from the last row at 12 and 14; either way the returned y is
         * the third translation component and z is left null.
         */
        if (nums.size >= 16) {
            val rowMajor = abs(nums[12]) + abs(nums[13]) + abs(nums[14]) < 0.001f &&
                abs(nums[15] - 1f) < 0.001f
            return if (rowMajor) Place(nums[3], nums[11], null) else Place(nums[12], nums[14], null)
        }
        return null
    }

    /** Sobe a árvore até achar o id do aparelho que o valor enxerga. */
    private fun fixtureKey(el: Element): String? {
        // Starts at the value element itself and climbs; the first ancestor with an id wins, and
        // reaching a Sequence ends the search with null.
        var node: Node? = el
        while (node is Element) {
            idOf(node)?.let { return it }
            if (tag(node) == "" || tag(node) == "Sequence") return null
            node = node.parentNode
        }
        return null
    }

    private fun attributeName(el: Element): String? {
        // The element's own attribute name wins; otherwise the nearest ancestor's, stopping at a
        // Sequence boundary.
        attr(el, "attribute_name", "attribute")?.let { return it }
        var node: Node? = el.parentNode
        while (node is Element) {
            val t = tag(node)
            if (t == "" || t == "Sequence") return null
            attr(node, "attribute_name", "attribute")?.let { return it }
            node = node.parentNode
        }
        return null
    }

    private fun ownNumber(el: Element): Double? {
        // Attributes are tried first; element text counts only for the listed value-like tags, so
        // text elsewhere is never read as a value.
        for (k in listOf("value", "absolute")) attr(el, k)?.toDoubleOrNull()?.let { return it }
        if (tag(el) in setOf("Value", "Absolute", "Step", "ChannelValue")) {
            el.textContent.trim().toDoubleOrNull()?.let { return it }
        }
        return null
    }

    // ---------- XML e ZIP ----------

    private fun parseXml(text: String): Element {
        // Namespace awareness makes localName available to tag and attr; external entities and
        // external DTD loading are switched off, and runCatching lets parsers that reject one of
        // these features still be used.
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            runCatching { setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        }
        val doc = factory.newDocumentBuilder().parse(InputSource(StringReader(text)))
        return doc.documentElement
    }

    /**
     * Keeps every file entry in memory by name; directories are skipped and a repeated name keeps
     * its last contents.
     */
    private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
        val out = mutableMapOf<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) out[entry.name] = zip.readBytes()
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }
        return out
    }

    /**
     * Pre-order traversal: the element itself, then each child subtree in document order.
     */
    private fun walk(el: Element, visit: (Element) -> Unit) {
        visit(el)
        for (c in children(el)) walk(c, visit)
    }

    /**
     * Namespace prefixes are dropped, so "ma:Fixture" and "Fixture" compare equal.
     */
    private fun tag(el: Element): String = (el.localName ?: el.tagName).substringAfter(':')

    private fun children(el: Element): List<Element> {
        val nodes = el.childNodes
        val out = mutableListOf<Element>()
        for (i in 0 until nodes.length) (nodes.item(i) as? Element)?.let(out::add)
        return out
    }

    private fun descendants(el: Element): List<Element> {
        val out = mutableListOf<Element>()
        for (c in children(el)) {
            out.add(c)
            out.addAll(descendants(c))
        }
        return out
    }

    /**
     * Attribute names are compared lower-cased and without prefixes; the first listed name with a
     * non-blank value wins, and later attributes with the same local name overwrite earlier ones.
     */
    private fun attr(el: Element, vararg names: String): String? {
        val map = mutableMapOf<String, String?>()
        val a = el.attributes
        for (i in 0 until a.length) {
            val node = a.item(i)
            val local = (node.localName ?: node.nodeName).substringAfter(':').lowercase()
            map[local] = node.nodeValue
        }
        for (n in names) map[n.lowercase()]?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    private fun firstText(el: Element, name: String): String? {
        // Matches only leaf elements with non-blank text, depth-first, including el itself.
        if (tag(el).equals(name, true) && el.textContent.trim().isNotEmpty() && children(el).isEmpty()) {
            return el.textContent.trim()
        }
        for (c in children(el)) firstText(c, name)?.let { return it }
        return null
    }

    private fun firstNamed(el: Element, name: String): Element? {
        // Depth-first search that can return el itself.
        if (tag(el).equals(name, true)) return el
        for (c in children(el)) firstNamed(c, name)?.let { return it }
        return null
    }

    private fun slug(s: String): String =
        s.lowercase().replace(Regex(""), "-").trim(*charArrayOf()).ifBlank { "aparelho" }.take(48)

    /** Liga o arquivo citado na cena ao GDTF achado no zip de base. */
    private fun sameGdtf(fromScene: String, fromZip: String): Boolean {
        // The scene reference keeps only what follows '@' and its last path segment, compared
        // lower-cased with the zip entry's file name; a blank reference never matches.
        val spec = fromScene.substringAfter('@').substringAfterLast('/').substringAfterLast('\\').lowercase()
        val zip = fromZip.substringAfterLast('/').lowercase()
        if (spec.isBlank()) return false
        return spec == zip || spec.removeSuffix("").let { it == zip.removeSuffix("") }
    }
}
