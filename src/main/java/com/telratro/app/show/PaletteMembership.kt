package com.telratro.app.show

object PaletteMembership {

    /**
     * [ids] adotados pela parte [name]. Removidos de onde estavam; parte que
     * esvazia some. Sem [ids], devolve o próprio [slots].
     */
    fun assign(
        slots: Map<String, Set<String>>,
        name: String,
        ids: Set<String>,
    ): Map<String, Set<String>> {
        if (ids.isEmpty()) return slots
        val out = LinkedHashMap<String, Set<String>>()
        for ((slot, members) in slots) {
            val left = members - ids
            if (left.isNotEmpty()) out[slot] = left
        }
        // Runs after the removal pass: an existing name keeps its place and remaining members,
        // otherwise it is appended last.
        out[name] = (out[name] ?: emptySet()) + ids
        return out
    }

    /** Nomes de parte que contêm QUALQUER um dos ids em [selected]. */
    fun namesOn(slots: Map<String, Set<String>>, selected: Set<String>): Set<String> =
        if (selected.isEmpty()) emptySet()
        else slots.filterValues { members -> selected.any(members::contains) }.keys

    /**
     * Reconstrói as partes agrupando [tracked] pelo nome que [colorOf] devolve;
     * ids sem nome ficam de fora.
     */
    fun rebuild(tracked: Set<String>, colorOf: (String) -> String?): Map<String, Set<String>> {
        val raw = LinkedHashMap<String, MutableSet<String>>()
        for (id in tracked) {
            // Ids without a name are skipped; names keep first-seen order.
            val name = colorOf(id) ?: continue
            raw.getOrPut(name) { mutableSetOf() }.add(id)
        }
        // Copies into read-only sets so callers cannot mutate the groups.
        return raw.mapValues { it.value.toSet() }
    }

}
