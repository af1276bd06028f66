/*
 * Converts a whole show model (ShowFile) to one JSON string and back with Android's built-in
 * org.json. encode writes each collection under a fixed key and pads positions, groups and exec
 * pads to fixed slot counts, using JSON null for empty slots, so an entry's array index is its
 * slot number. decode reads every key with opt getters, so missing or mistyped values fall back to
 * defaults. It then drops entries without an id, clamps numeric ranges and pads the slot lists
 * again. The main and house-level types and fixtures share one JSON shape; the nullable JSONArray
 * extensions at the bottom turn absent arrays into empty lists, so each section decodes on its
 * own.
 */
package com.telratro.app.show

import org.json.JSONArray
import org.json.JSONObject

/**
 * Codifica y decodifica un show completo a JSON con org.json del propio Android.
 * Los valores desconocidos o faltantes de cada entrada caen en un valor por defecto.
 */
object ShowCodec {

    /**
     * Builds one root JSONObject section by section and returns it as compact text; every section
     * is written even when its list is empty, so decode always finds an array or object under each
     * key.
     */
    fun encode(show: ShowFile): String {
        val root = JSONObject()
        val types = JSONArray()
        for (t in show.types) {
            val o = JSONObject()
            o.put("id", t.id)
            o.put("name", t.name)
            // Enums are stored by constant name; decode reads them back with valueOf, so renaming
            // a constant makes older files fall back (channel roles to OTHER, kinds to
            // ShowCatalog.inferKind).
            o.put("kind", t.kind.name)
            val chans = JSONArray()
            t.channels.forEach { ch ->
                val c = JSONObject()
                c.put("name", ch.name)
                c.put("role", ch.role.name)
                val steps = JSONArray()
                ch.steps.forEach { s ->
                    val st = JSONObject()
                    st.put("name", s.name)
                    st.put("dmx", s.dmx)
                    steps.put(st)
                }
                c.put("steps", steps)
                chans.put(c)
            }
            o.put("channels", chans)
            types.put(o)
        }
        root.put("types", types)

        val fixtures = JSONArray()
        for (f in show.fixtures) {
            val o = JSONObject()
            o.put("id", f.id)
            o.put("name", f.name)
            o.put("typeId", f.typeId)
            o.put("output", f.output)
            o.put("address", f.address)
            // Float fields are widened to Double so they go through the numeric put overload;
            // decode reads them with optDouble and narrows them back to Float.
            o.put("x", f.x.toDouble())
            o.put("y", f.y.toDouble())
            o.put("yaw", f.yaw.toDouble())
            o.put("tilt", f.tilt.toDouble())
            o.put("lift", f.lift.toDouble())
            o.put("floor", f.floor)
            val defaults = JSONArray()
            // Stored as plain arrays; on decode, defaults are clamped to 0..255 and invert entries
            // that are not booleans become false.
            f.defaults.forEach { defaults.put(it) }
            o.put("defaults", defaults)
            val invert = JSONArray()
            f.invert.forEach { invert.put(it) }
            o.put("invert", invert)
            fixtures.put(o)
        }
        root.put("fixtures", fixtures)

        val scenes = JSONArray()
        for (sc in show.scenes) {
            val o = JSONObject()
            o.put("id", sc.id)
            o.put("name", sc.name)
            o.put("column", sc.column)
            // When "order" is absent, decode uses the scene's index in the raw array instead.
            o.put("order", sc.order)
            o.put("seconds", sc.seconds)
            o.put("pause", sc.pause)
            val effs = JSONArray()
            // Effects are written by enum name; decode silently drops names that no longer match
            // an EffectKind.
            sc.effects.forEach { effs.put(it.name) }
            o.put("effects", effs)
            val effFx = JSONArray()
            sc.effectFixtures.forEach { effFx.put(it) }
            o.put("effectFixtures", effFx)
            val levels = JSONObject()
            // Levels become an object keyed by fixture id holding an int array; for scenes, decode
            // keeps every key, including empty arrays.
            for ((fid, gs) in sc.levels) {
                val arr = JSONArray()
                gs.forEach { arr.put(it) }
                levels.put(fid, arr)
            }
            o.put("levels", levels)
            scenes.put(o)
        }
        root.put("scenes", scenes)

        val triggers = JSONArray()
        for (t in show.triggers) {
            val o = JSONObject()
            o.put("id", t.id)
            o.put("name", t.name)
            o.put("sceneId", t.sceneId)
            triggers.put(o)
        }
        root.put("triggers", triggers)

        val cues = JSONArray()
        show.cueIds.forEach { cues.put(it) }
        root.put("cueIds", cues)

        // 60 ranuras fijas de posiciones; las vacías se guardan como null.
        val positions = JSONArray()
        // Truncates or null-pads to exactly POSITION_SLOTS entries, e.g. 3 stored positions give 3
        // objects followed by nulls up to the slot count.
        val posSlots = show.positions.take(POSITION_SLOTS).toMutableList()
        while (posSlots.size < POSITION_SLOTS) posSlots.add(null)
        for (pos in posSlots) {
            // A position with no aims and neither pan nor tilt is written as null, the same as an
            // empty slot; decodePosition would turn it into null anyway.
            if (pos == null || (pos.aims.isEmpty() && pos.pan == null && pos.tilt == null)) {
                positions.put(JSONObject.NULL); continue
            }
            // Two shapes: when per-fixture aims exist, only they and the name are written and any
            // top-level pan/tilt is not stored; otherwise the single pan/tilt pair is written.
            if (pos.aims.isNotEmpty()) {
                val o = JSONObject()
                if (pos.name.isNotBlank()) o.put("name", pos.name)
                val aims = JSONArray()
                for ((fid, fa) in pos.aims) {
                    val a = JSONObject(); a.put("id", fid)
                    // Null values are omitted rather than written, because decodePosition uses
                    // has() to tell "not set" from 0.
                    fa.pan?.let { a.put("pan", it) }
                    fa.tilt?.let { a.put("tilt", it) }
                    aims.put(a)
                }
                o.put("aims", aims); positions.put(o)
            } else {
                val o = JSONObject()
                if (pos.name.isNotBlank()) o.put("name", pos.name)
                pos.pan?.let { o.put("pan", it) }
                pos.tilt?.let { o.put("tilt", it) }
                positions.put(o)
            }
        }
        root.put("positions", positions)

        val cnames = JSONObject()
        // JSON keys must be strings, so Int columns are written as decimal text; decode parses
        // them back with toIntOrNull and skips keys that are not numbers.
        for ((col, n) in show.columnNames) cnames.put(col.toString(), n)
        root.put("columnNames", cnames)

        // 20 ranuras fijas de grupos.
        val groups = JSONArray()
        // Twenty fixed slots; a group whose id list is empty is still written here, but decode
        // turns it into a null slot.
        val groupSlots = show.groups.take(20).toMutableList()
        while (groupSlots.size < 20) groupSlots.add(null)
        for (g in groupSlots) {
            if (g == null) { groups.put(JSONObject.NULL); continue }
            val go = JSONObject()
            go.put("name", g.name)
            val ids = JSONArray()
            g.fixtureIds.forEach { ids.put(it) }
            go.put("fixtures", ids)
            groups.put(go)
        }
        root.put("groups", groups)

        // Alcance del piso. Se guarda siempre.
        root.put("floorMinX", show.floorMinX.toDouble())
        // On decode, missing min values default to 0 and missing max values to 1.
        root.put("floorMinY", show.floorMinY.toDouble())
        root.put("floorMaxX", show.floorMaxX.toDouble())
        root.put("floorMaxY", show.floorMaxY.toDouble())

        // Anotaciones por canal.
        val annos = JSONArray()
        for (a in show.annotations) {
            val o = JSONObject()
            o.put("output", a.output)
            o.put("channel", a.channel)
            // The role is stored by name; on decode an unknown role becomes OTHER, and a missing
            // "name" defaults to that role's label.
            o.put("role", a.role.name)
            o.put("name", a.name)
            annos.put(o)
        }
        root.put("annotations", annos)

        // 10 ejecutores de disparo directo (cada uno su set de niveles).
        val pads = JSONArray()
        // Ten fixed slots; a pad with no levels is written as null, which matches decode, where
        // any pad whose levels end up empty becomes null.
        val padSlots = show.execPads.take(10).toMutableList()
        while (padSlots.size < 10) padSlots.add(null)
        for (p in padSlots) {
            if (p == null || p.levels.isEmpty()) { pads.put(JSONObject.NULL); continue }
            val po = JSONObject()
            if (p.name.isNotBlank()) po.put("name", p.name)
            val effs = JSONArray(); p.effects.forEach { effs.put(it.name) }
            po.put("effects", effs)
            val effFx = JSONArray(); p.effectFixtures.forEach { effFx.put(it) }
            po.put("effectFixtures", effFx)
            val levels = JSONObject()
            for ((fid, gs) in p.levels) {
                val arr = JSONArray(); gs.forEach { arr.put(it) }
                levels.put(fid, arr)
            }
            po.put("levels", levels)
            pads.put(po)
        }
        root.put("execPads", pads)

        // ── Führungsebene ────────────────────────────────────────────────────
        val houseTypes = JSONArray()
        // House types and fixtures use the helper encoders, which produce the same shape as the
        // main sections; decode runs both through the same field mapping.
        for (t in show.houseTypes) houseTypes.put(encodeType(t))
        root.put("houseTypes", houseTypes)

        val houseFixtures = JSONArray()
        for (f in show.houseFixtures) houseFixtures.put(encodeFixture(f))
        root.put("houseFixtures", houseFixtures)

        val routes = JSONArray()
        // Each route pairs a show fixture id with a house fixture id under the short keys "show"
        // and "house".
        for (r in show.routes) {
            val o = JSONObject()
            o.put("show", r.showFixtureId)
            o.put("house", r.houseFixtureId)
            routes.put(o)
        }
        root.put("routes", routes)

        return root.toString()
    }

    /**
     * Writes the same fields and nesting as the inline type loop in encode; a format change must
     * be made in both places, or the main and house sections will differ.
     */
    private fun encodeType(t: FixtureType): JSONObject {
        val o = JSONObject()
        o.put("id", t.id); o.put("name", t.name); o.put("kind", t.kind.name)
        val chans = JSONArray()
        t.channels.forEach { ch ->
            val c = JSONObject()
            c.put("name", ch.name); c.put("role", ch.role.name)
            val steps = JSONArray()
            ch.steps.forEach { s ->
                val st = JSONObject(); st.put("name", s.name); st.put("dmx", s.dmx)
                steps.put(st)
            }
            c.put("steps", steps)
            chans.put(c)
        }
        o.put("channels", chans)
        return o
    }

    /**
     * Same field set as the inline fixture loop in encode, including the Float-to-Double widening;
     * keep the two in step.
     */
    private fun encodeFixture(f: Fixture): JSONObject {
        val o = JSONObject()
        o.put("id", f.id); o.put("name", f.name); o.put("typeId", f.typeId)
        o.put("output", f.output); o.put("address", f.address)
        o.put("x", f.x.toDouble()); o.put("y", f.y.toDouble())
        o.put("yaw", f.yaw.toDouble()); o.put("tilt", f.tilt.toDouble())
        o.put("lift", f.lift.toDouble()); o.put("floor", f.floor)
        val defaults = JSONArray(); f.defaults.forEach { defaults.put(it) }
        o.put("defaults", defaults)
        val invert = JSONArray(); f.invert.forEach { invert.put(it) }
        o.put("invert", invert)
        return o
    }

    /** Decodifica un JSON a un [ShowFile]; sin tipos válidos usa los del catálogo vacío. */
    fun decode(text: String): ShowFile {
        // Text that is not a JSON object makes this constructor throw JSONException, which decode
        // does not catch; below this point most shape errors turn into defaults or dropped
        // entries.
        val root = JSONObject(text)

        // Types without an id or without any channel are dropped; if none survive, typesOut later
        // substitutes the types from ShowCatalog.empty().
        val types = root.optJSONArray("types").toList(::decodeType)
            .filter { it.id.isNotBlank() && it.channels.isNotEmpty() }

        // Defaults when keys are missing: output 0, address 1, x and y 0.1, angles and lift 0.
        // Fixtures without an id are dropped; typeId is not matched against the decoded types.
        val fixtures = root.optJSONArray("fixtures").toList { o ->
            Fixture(
                id = o.optString("id"),
                name = o.optString("name"),
                typeId = o.optString("typeId"),
                output = o.optInt("output"),
                address = o.optInt("address", 1),
                x = o.optDouble("x", 0.1).toFloat(),
                y = o.optDouble("y", 0.1).toFloat(),
                yaw = o.optDouble("yaw", 0.0).toFloat(),
                tilt = o.optDouble("tilt", 0.0).toFloat(),
                lift = o.optDouble("lift", 0.0).toFloat(),
                floor = o.optBoolean("floor", false),
                defaults = o.optJSONArray("defaults").intList().map { it.coerceIn(0, 255) },
                invert = o.optJSONArray("invert").boolList()
            )
        }.filter { it.id.isNotBlank() }

        val scenesArr = root.optJSONArray("scenes")
        val scenes = mutableListOf<SavedScene>()
        if (scenesArr != null) {
            for (i in 0 until scenesArr.length()) {
                // Non-object entries become an empty object and are then skipped by the blank-id
                // check, but i still counts them, so the order fallback follows the raw array:
                // [junk, scene without "order"] gives that scene order 1.
                val o = scenesArr.optJSONObject(i) ?: JSONObject()
                val levels = mutableMapOf<String, List<Int>>()
                val lv = o.optJSONObject("levels") ?: JSONObject()
                // Every key is kept, even with an empty array; elements that are not numbers read
                // as 0 through optInt.
                lv.keys().forEach { fid -> levels[fid] = lv.optJSONArray(fid).intList() }
                val id = o.optString("id")
                // seconds defaults to 6 and pause to 0, both clamped to 0..999, so a stored 1500
                // loads as 999.
                if (id.isNotBlank()) scenes.add(
                    SavedScene(
                        id = id,
                        name = o.optString("name"),
                        levels = levels,
                        column = o.optInt("column", 0),
                        order = if (o.has("order")) o.optInt("order") else i,
                        seconds = o.optInt("seconds", 6).coerceIn(0, 999),
                        pause = o.optInt("pause", 0).coerceIn(0, 999),
                        effects = o.optJSONArray("effects").stringList().mapNotNull { n ->
                            runCatching { EffectKind.valueOf(n) }.getOrNull()
                        },
                        effectFixtures = o.optJSONArray("effectFixtures").stringList()
                            .filter { it.isNotBlank() }
                    )
                )
            }
        }

        // A trigger needs both an id and a sceneId; the sceneId is not checked against the decoded
        // scenes.
        val triggers = root.optJSONArray("triggers").toList { o ->
            Trigger(o.optString("id"), o.optString("name"), o.optString("sceneId"))
        }.filter { it.id.isNotBlank() && it.sceneId.isNotBlank() }

        val cues = root.optJSONArray("cueIds").stringList().filter { it.isNotBlank() }

        val posArr = root.optJSONArray("positions")
        val positions = mutableListOf<SavedPosition?>()
        if (posArr != null) {
            // Entries past POSITION_SLOTS are ignored, and the list is null-padded afterwards, so
            // the result always has exactly that many slots.
            val n = minOf(posArr.length(), POSITION_SLOTS)
            for (i in 0 until n) {
                // optJSONObject yields null for JSON null or non-object entries, and
                // decodePosition maps that to an empty slot.
                positions.add(decodePosition(posArr.optJSONObject(i)))
            }
        }
        while (positions.size < POSITION_SLOTS) positions.add(null)

        val cnames = mutableMapOf<Int, String>()
        val cn = root.optJSONObject("columnNames") ?: JSONObject()
        // Names are trimmed; blank names and keys that do not parse as Int are skipped.
        cn.keys().forEach { k ->
            val col = k.toIntOrNull() ?: return@forEach
            val name = cn.optString(k).trim()
            if (name.isNotEmpty()) cnames[col] = name
        }

        val groupsArr = root.optJSONArray("groups")
        val groups = mutableListOf<SavedGroup?>()
        if (groupsArr != null) {
            val n = minOf(groupsArr.length(), 20)
            for (i in 0 until n) {
                // isNull is true for an explicit JSON null, so the slot stays empty without trying
                // either shape.
                if (groupsArr.isNull(i)) { groups.add(null); continue }
                // Formato nuevo: {"name", "fixtures":[...]}; viejo: array de ids
                // (sin nombre → "Grupo NN").
                val obj = groupsArr.optJSONObject(i)
                val ids: List<String>
                val rawName: String
                if (obj != null) {
                    ids = obj.optJSONArray("fixtures").stringList().filter { it.isNotBlank() }
                    rawName = obj.optString("name")
                } else {
                    ids = groupsArr.optJSONArray(i).stringList().filter { it.isNotBlank() }
                    rawName = ""
                }
                // Unnamed groups get a one-based, two-digit name: the group at index 4 becomes
                // "Grupo 05".
                val name = rawName.trim().ifEmpty { "Grupo %02d".format(i + 1) }
                // A group with no non-blank fixture ids becomes an empty slot, even when it has a
                // name.
                groups.add(if (ids.isEmpty()) null else SavedGroup(name, ids))
            }
        }
        while (groups.size < 20) groups.add(null)

        // The catalog fallback applies only to the main types; houseTypes may stay empty.
        val typesOut = types.ifEmpty { ShowCatalog.empty().types }

        // Anotaciones por canal.
        val annotations = root.optJSONArray("annotations").toList { o ->
            val role = runCatching { ChannelRole.valueOf(o.optString("role")) }
                .getOrDefault(ChannelRole.OTHER)
            // The role label is used only when "name" is absent; a present but blank name is
            // removed by the filter, as are entries with output outside 0..3 or channel outside
            // 1..ShowEngine.CHANNELS.
            ChannelNote(
                output = o.optInt("output"),
                channel = o.optInt("channel"),
                role = role,
                name = o.optString("name", ShowCatalog.roleLabel(role))
            )
        }.filter { it.output in 0..3 && it.channel in 1..ShowEngine.CHANNELS && it.name.isNotBlank() }

        // Ejecutores de disparo directo.
        val padsArr = root.optJSONArray("execPads")
        val execPads = mutableListOf<ExecPad?>()
        if (padsArr != null) {
            val n = minOf(padsArr.length(), 10)
            for (i in 0 until n) {
                // An entry that is not an object gives o == null, so lv and levels stay empty and
                // the slot becomes null.
                if (padsArr.isNull(i)) { execPads.add(null); continue }
                val o = padsArr.optJSONObject(i)
                val lv = o?.optJSONObject("levels")
                val levels = mutableMapOf<String, List<Int>>()
                if (lv != null) lv.keys().forEach { fid ->
                    val gs = lv.optJSONArray(fid).intList()
                    // Unlike scenes, pads keep only fixtures with a non-empty level array, so a
                    // pad made only of empty arrays becomes null.
                    if (gs.isNotEmpty()) levels[fid] = gs
                }
                // o is non-null whenever levels is non-empty, so the safe calls here only satisfy
                // the nullable type.
                execPads.add(if (levels.isEmpty()) null else ExecPad(
                    name = o?.optString("name").orEmpty().trim(),
                    levels = levels,
                    effects = o?.optJSONArray("effects").stringList().mapNotNull { n ->
                        runCatching { EffectKind.valueOf(n) }.getOrNull()
                    },
                    effectFixtures = o?.optJSONArray("effectFixtures").stringList()
                        .filter { it.isNotBlank() }
                ))
            }
        }
        while (execPads.size < 10) execPads.add(null)

        // Alcance del piso: cae al por defecto si falta.
        val pminX = root.optDouble("floorMinX", 0.0).toFloat()
        val pminY = root.optDouble("floorMinY", 0.0).toFloat()
        // Values pass through unchanged, so the stored min and max are used as they are, without
        // reordering.
        val pmaxX = root.optDouble("floorMaxX", 1.0).toFloat()
        val pmaxY = root.optDouble("floorMaxY", 1.0).toFloat()

        // ── Führungsebene ────────────────────────────────────────────────────
        val houseTypes = root.optJSONArray("houseTypes").toList { o -> decodeType(o) }
            .filter { it.id.isNotBlank() && it.channels.isNotEmpty() }
        // House fixtures get the same defaults and id filter as the main fixture list.
        val houseFixtures = root.optJSONArray("houseFixtures").toList { o -> decodeFixture(o) }
            .filter { it.id.isNotBlank() }
        // A route needs both ids; neither is checked against the decoded fixtures.
        val routes = root.optJSONArray("routes").toList { o ->
            FixtureRoute(o.optString("show"), o.optString("house"))
        }.filter { it.showFixtureId.isNotBlank() && it.houseFixtureId.isNotBlank() }

        // The arguments are positional, so their order must match ShowFile's constructor parameter
        // order.
        return ShowFile(typesOut, fixtures, scenes, triggers, cues, positions, cnames, groups,
            pminX, pminY, pmaxX, pmaxY, annotations, execPads,
            houseTypes, houseFixtures, routes)
    }

    /**
     * Decodes one type: an unknown role becomes OTHER, and a missing channel name takes the role's
     * label.
     */
    private fun decodeType(o: JSONObject): FixtureType {
        // Steps without a name are discarded; a missing dmx reads as 0 and is not clamped.
        val channels = o.optJSONArray("channels").toList { c ->
            val role = runCatching { ChannelRole.valueOf(c.optString("role")) }
                .getOrDefault(ChannelRole.OTHER)
            // Pasos con nombre; los que no tienen nombre se descartan.
            val steps = c.optJSONArray("steps").toList { st ->
                ChannelStep(st.optString("name"), st.optInt("dmx"))
            }.filter { it.name.isNotBlank() }
            ChannelDef(c.optString("name", ShowCatalog.roleLabel(role)), role, steps)
        }
        val tName = o.optString("name")
        // A missing or unknown kind is inferred from the type name through ShowCatalog.inferKind.
        val kind = runCatching { FixtureKind.valueOf(o.optString("kind")) }
            .getOrNull() ?: ShowCatalog.inferKind(tName)
        return FixtureType(o.optString("id"), tName, channels, kind)
    }

    /**
     * Mirrors the inline fixture mapping in decode, with the same defaults and clamping.
     */
    private fun decodeFixture(o: JSONObject): Fixture = Fixture(
        id = o.optString("id"),
        name = o.optString("name"),
        typeId = o.optString("typeId"),
        output = o.optInt("output"),
        address = o.optInt("address", 1),
        x = o.optDouble("x", 0.1).toFloat(),
        y = o.optDouble("y", 0.1).toFloat(),
        yaw = o.optDouble("yaw", 0.0).toFloat(),
        tilt = o.optDouble("tilt", 0.0).toFloat(),
        lift = o.optDouble("lift", 0.0).toFloat(),
        floor = o.optBoolean("floor", false),
        defaults = o.optJSONArray("defaults").intList().map { it.coerceIn(0, 255) },
        invert = o.optJSONArray("invert").boolList()
    )

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun <T> JSONArray?.toList(transform: (JSONObject) -> T): List<T> {
        // A null array gives an empty list; non-object elements become an empty object, so
        // transform always runs and callers filter out the resulting blank ids.
        if (this == null) return emptyList()
        val out = mutableListOf<T>()
        for (i in 0 until length()) out.add(transform(optJSONObject(i) ?: JSONObject()))
        return out
    }

    /**
     * Prefers the aims shape whenever "aims" is an array, even if it yields nothing: for example
     * {"aims":[],"pan":10} gives null. Each aim needs a non-blank id and at least one of pan/tilt,
     * each clamped to 0..255, so {"id":"f1","pan":300} loads as pan 255, tilt null.
     */
    private fun decodePosition(o: JSONObject?): SavedPosition? {
        if (o == null) return null
        val aimsArr = o.optJSONArray("aims")
        if (aimsArr != null) {
            val map = linkedMapOf<String, FixtureAim>()
            for (i in 0 until aimsArr.length()) {
                val a = aimsArr.optJSONObject(i) ?: continue
                val fid = a.optString("id")
                if (fid.isBlank()) continue
                val pan = if (a.has("pan")) a.optInt("pan").coerceIn(0, 255) else null
                val tilt = if (a.has("tilt")) a.optInt("tilt").coerceIn(0, 255) else null
                if (pan != null || tilt != null) map[fid] = FixtureAim(pan, tilt)
            }
            return if (map.isEmpty()) null
            else SavedPosition(aims = map, name = o.optString("name").trim())
        }
        // Older single-aim shape: at least one of pan/tilt must be present, and each present value
        // is clamped to 0..255.
        if (!o.has("pan") && !o.has("tilt")) return null
        return SavedPosition(
            pan = if (o.has("pan")) o.optInt("pan").coerceIn(0, 255) else null,
            tilt = if (o.has("tilt")) o.optInt("tilt").coerceIn(0, 255) else null,
            name = o.optString("name").trim()
        )
    }

    /**
     * Elements that are not numbers become 0.
     */
    private fun JSONArray?.intList(): List<Int> {
        if (this == null) return emptyList()
        return (0 until length()).map { optInt(it) }
    }

    /**
     * Elements that are not booleans become false.
     */
    private fun JSONArray?.boolList(): List<Boolean> {
        if (this == null) return emptyList()
        return (0 until length()).map { optBoolean(it, false) }
    }

    /**
     * Each element is read through optString; callers remove blank results where needed.
     */
    private fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it) }
    }
}
