/*
 * Shows the patch list of fixtures beside a side panel that creates fixtures when nothing is
 * selected and edits the selected ones otherwise. Selection lives in model.selected: tapping a row
 * toggles it, and the panel switches between AddFixture and EditFixtures. Both panels ask the
 * model about channel overlaps before they write. A null answer does nothing, an empty list writes
 * at once, and a non-empty list is handed up as an Overlap. FixturesPage shows that Overlap in a
 * ConfirmDialog whose confirm key runs the stored action. A type change while editing goes through
 * fixtureDefaultsPageApplyType, which refits the per-channel initial values and invert flags to
 * the new type.
 */
package com.telratro.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.artnet.ArtNetClient
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.Fixture
import com.telratro.app.show.FixtureType
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

/** A question about overlapping channels, answered before the change is made. */
private class Overlap(val notes: List<String>, val confirm: String, val action: () -> Unit)

/**
 * O patch: a lista dos aparelhos incluídos com os avisos, e ao lado criar aparelhos ou editar os
 * escolhidos (tipo, saída, endereço, valores iniciais e inversão), testar os canais, localizar e
 * excluir.
 */
@Composable
fun FixturesPage(model: ShowViewModel) {
    val show = model.show.value
    val selected = model.selected.value
    /**
     * The pending overlap question is held here, not in the panels, so the dialog is drawn at page
     * level. The panels set it through their callbacks, and the dialog's trailing callback clears
     * it.
     */
    var overlap by remember { mutableStateOf<Overlap?>(null) }
    AdaptiveStack(Modifier.fillMaxWidth(), gap = 16.dp) {
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            item {
                // The warnings and the empty-patch notice share the first list item, so they
                // scroll away with the rows.
                model.warnings().forEach { Text(it, color = red, fontSize = 13.sp) }
                if (show.fixtures.isEmpty()) Text(I18n.t("Nenhum aparelho incluído"), color = Cream)
            }
            // Rows are keyed by fixture id, so each row keeps its identity when the fixture list
            // is reordered or trimmed.
            items(show.fixtures, key = { it.id }) { fixture ->
                val chosen = fixture.id in selected
                Row(
                    Modifier.testTag("fixture:${fixture.id}").fillMaxWidth().then(if (chosen) Modifier.backlitRed() else Modifier.backlitGray())
                        .clickable { model.toggleSelected(fixture.id) }.padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(fixture.name, color = white, modifier = Modifier.weight(1f))
                    // The type name is looked up by typeId. A fixture whose type is not in
                    // show.types shows an empty name.
                    Text(show.types.firstOrNull { it.id == fixture.typeId }?.name.orEmpty(), color = Cream, modifier = Modifier.weight(1f))
                    // Outputs are stored zero-based and shown plus one. Output 0 at address 12
                    // reads as "1." followed by ShowCatalog.dmx3(12).
                    Text(I18n.t("%s.%s", fixture.output + 1, ShowCatalog.dmx3(fixture.address)), color = white)
                }
            }
        }
        // Targets keep the show's fixture order. Selected ids that no longer match a fixture are
        // dropped here.
        val targets = show.fixtures.filter { it.id in selected }
        Column(Modifier.weight(1.4f)) {
            if (targets.isEmpty()) {
                AddFixture(model) { overlap = it }
            } else {
                // Keying on the id list throws away EditFixtures' remembered fields whenever the
                // selection changes. Those fields are seeded only once, from the first target, so
                // without the key they would keep showing the previous fixture's values.
                key(targets.map { it.id }) { EditFixtures(model, targets) { overlap = it } }
            }
        }
    }
    /**
     * The dialog text is the heading followed by one line per overlap note.
     */
    overlap?.let { ask ->
        ConfirmDialog(I18n.t("Canais sobrepostos") + "\n" + ask.notes.joinToString("\n"), ask.confirm, ask.action) { overlap = null }
    }
}

/**
 * Draws a horizontally scrolling row with one key per type and marks the key whose id equals
 * chosen as active. A pick reports the whole FixtureType.
 */
@Composable
private fun TypeKeys(types: List<FixtureType>, chosen: String, onPick: (FixtureType) -> Unit) {
    Text(I18n.t("Tipo de aparelho"), color = white, fontSize = 12.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        types.forEach { type -> SquareKey(type.name, { onPick(type) }, active = type.id == chosen) }
    }
}

/**
 * Draws one key per output index, from 0 up to but not including ArtNetClient.OUTPUTS, labelled by
 * ShowCatalog.outputLabel. The key equal to chosen is shown active.
 */
@Composable
internal fun OutputKeys(chosen: Int, onPick: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (output in 0 until ArtNetClient.OUTPUTS) SquareKey(ShowCatalog.outputLabel(output), { onPick(output) }, active = output == chosen)
    }
}

/** Cria um lote de aparelhos, com o próximo endereço livre oferecido. */
@Composable
private fun AddFixture(model: ShowViewModel, ask: (Overlap) -> Unit) {
    val types = model.show.value.types
    var name by remember { mutableStateOf("") }
    // With no types in the show, the type starts blank and nothing is marked active.
    var typeId by remember { mutableStateOf(types.firstOrNull()?.id.orEmpty()) }
    var output by remember { mutableStateOf(0) }
    var quantity by remember { mutableStateOf("1") }
    // The address follows the next free one until the user types another.
    var address by remember(typeId, output, model.show.value.fixtures.size) { mutableStateOf("${model.nextPatchAddress(output, typeId)}") }
    Column(Modifier.testTag("add").padding(4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(I18n.t("Criar aparelho"), color = white, fontSize = 18.sp)
        ConsoleField(I18n.t("Nome"), name, { name = it })
        TypeKeys(types, typeId) { typeId = it.id }
        OutputKeys(output) { output = it }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConsoleField(I18n.t("Endereço DMX"), address, { address = it }, number = true)
            ConsoleField(I18n.t("Quantidade"), quantity, { quantity = it }, number = true)
        }
        SquareKey(I18n.t("Incluir"), {
            // Blank or non-numeric text in either field is passed on as 0.
            val at = address.toIntOrNull() ?: 0
            val count = quantity.toIntOrNull() ?: 0
            // There are three outcomes. A null answer adds nothing. An empty list adds at once
            // with false as the last argument. A non-empty list waits for confirmation and then
            // adds with true.
            val notes = model.overlapOnAdd(name, typeId, output, at, count)
            if (notes != null) {
                if (notes.isEmpty()) model.addFixture(name, typeId, output, at, count, false)
                else ask(Overlap(notes, I18n.t("Incluir")) { model.addFixture(name, typeId, output, at, count, true) })
            }
        }, color = red)
    }
}

/**
 * Edita os aparelhos escolhidos, todos do mesmo tipo: o tipo (com os valores refeitos para ele), a
 * saída e o endereço de um aparelho só, e por canal o valor inicial e a inversão.
 */
@Composable
private fun EditFixtures(model: ShowViewModel, targets: List<Fixture>, ask: (Overlap) -> Unit) {
    val show = model.show.value
    val first = targets.first()
    // If the first target's type is missing from the show, the panel draws nothing at all.
    val originType = show.types.firstOrNull { it.id == first.typeId } ?: return
    // Location, output, address and the live channel test are offered only when exactly one
    // fixture is being edited.
    val single = targets.size == 1
    val selectedTypeId = remember { mutableStateOf(originType.id) }
    // The initial values are seeded from the first target only. A channel with no stored value
    // starts at 0, so there is always one entry per channel of the origin type.
    val texts = remember { mutableStateListOf<String>().apply { originType.channels.indices.forEach { add("${first.defaults.getOrElse(it) { 0 }}") } } }
    // The invert flags are seeded the same way, with false for any missing flag.
    val inverted = remember { mutableStateListOf<Boolean>().apply { originType.channels.indices.forEach { add(first.invert.getOrElse(it) { false }) } } }
    var output by remember { mutableStateOf(first.output) }
    var address by remember { mutableStateOf("${first.address}") }
    var doomed by remember { mutableStateOf(false) }
    // The displayed type follows the pending choice and falls back to the origin type if that
    // choice has left the show.
    val type = show.types.firstOrNull { it.id == selectedTypeId.value } ?: originType
    // Levels come from the live frame; revision tells this panel when it changed.
    model.revision.intValue
    LazyColumn(Modifier.testTag("edit"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(I18n.t("Editar aparelho") + ": " + if (single) first.name else I18n.t("%s aparelhos", targets.size), color = white, fontSize = 18.sp)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (single) {
                    SquareKey(I18n.t("Localizar"), { model.toggleLocate(first.id) }, active = first.id in model.located.value)
                }
                SquareKey(I18n.t("Excluir aparelho"), { doomed = true }, color = red)
                SquareKey(I18n.t("Salvar"), {
                    // Channel text that does not parse is saved as 0.
                    val defaults = texts.map { it.toIntOrNull() ?: 0 }
                    // Only a single fixture can count as moved. An address field that does not
                    // parse never equals the stored address, so it also counts as a move.
                    val moved = single && (output != first.output || address.toIntOrNull() != first.address)
                    // If the type is unchanged and nothing moved, only values and flags are saved,
                    // with no overlap check.
                    if (selectedTypeId.value == originType.id && !moved) {
                        model.saveFixtureDefaults(targets.map { it.id }, defaults, inverted.toList())
                    } else {
                        val ids = targets.map { it.id }
                        // With several fixtures, both at and out are null, so saveFixtureEdit
                        // receives no placement for them.
                        val at = if (single) address.toIntOrNull() ?: 0 else null
                        val out = if (single) output else null
                        // The overlap check always gets a number: the typed address for one
                        // fixture, or 1 when at is null. It also gets the output state, which for
                        // several fixtures stays the first target's output.
                        val notes = model.overlapOnEdit(ids, selectedTypeId.value, output, at ?: 1, single)
                        if (notes != null) {
                            // The save closure captures the values parsed at the moment of the
                            // press. It runs directly, or later from the confirm dialog.
                            val save = { model.saveFixtureEdit(ids, selectedTypeId.value, out, at, defaults, inverted.toList(), true) }
                            if (notes.isEmpty()) save() else ask(Overlap(notes, I18n.t("Salvar")) { save() })
                        }
                    }
                }, color = red)
            }
        }
        item {
            // The picked type, the type list, the origin type and the panel's state lists go into
            // a FixtureDefaultsApplyAction, which is invoked immediately.
            TypeKeys(show.types, selectedTypeId.value) { FixtureDefaultsApplyAction(it, show.types, originType, texts, inverted, selectedTypeId)() }
        }
        // The output keys and the address field appear only for a single fixture. They edit local
        // state until Salvar is pressed.
        if (single) item {
            OutputKeys(output) { output = it }
            ConsoleField(I18n.t("Endereço DMX"), address, { address = it }, number = true)
        }
        // The live test uses the saved fixture's id, its address and its channel indices. It is
        // therefore shown only for one fixture that is still on its saved type.
        defaultRows(model, first, type, texts, inverted, single && type.id == originType.id)
    }
    // Pressing Excluir only raises this question. Deletion happens on confirm, and dismissing the
    // dialog clears doomed.
    if (doomed) {
        val question = if (single) I18n.t("Apagar %s?", first.name) else I18n.t("Apagar %s aparelhos?", targets.size)
        ConfirmDialog(question, I18n.t("Apagar"), { model.deleteFixtures(targets.map { it.id }) }) { doomed = false }
    }
}

/** One row per channel of [type]: initial value, invert, and (for one fixture of its own type) the live test. */
private fun LazyListScope.defaultRows(
    model: ShowViewModel,
    fixture: Fixture,
    type: FixtureType,
    texts: SnapshotStateList<String>,
    inverted: SnapshotStateList<Boolean>,
    testing: Boolean,
) {
    // There is one row per channel index of the shown type. Keys combine the type id and the
    // index, so switching type gives fresh rows. The content-type function is built from
    // FixtureDefaultsItemsDefaultContentType, which returns null for every item.
    val rows = type.channels.indices.toList()
    items(
        count = rows.size,
        key = FixtureDefaultsItemsKeyLambda({ "${type.id}:$it" }, rows),
        contentType = FixtureDefaultsItemsContentTypeLambda(FixtureDefaultsItemsDefaultContentType, rows),
    ) { index ->
        val channel = type.channels[index]
        Row(Modifier.testTag("default:$index"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${index + 1}. ${channel.name}", color = white, modifier = Modifier.width(160.dp))
            // Reads past the end of texts show "0", and writes past the end are dropped. This
            // keeps a row whose index exceeds the list from throwing.
            ConsoleField(I18n.t("Valor inicial"), texts.getOrElse(index) { "0" }, { if (index < texts.size) texts[index] = it }, number = true)
            // An invert key appears only for pan, tilt and strobe channels.
            if (channel.role == ChannelRole.PAN || channel.role == ChannelRole.TILT || channel.role == ChannelRole.STROBE) {
                SquareKey(I18n.t("Inverter"), { if (index < inverted.size) inverted[index] = !inverted[index] },
                    active = inverted.getOrElse(index) { false })
            }
            // Reset channels get no test controls.
            if (testing && channel.role != ChannelRole.RESET) {
                val level = model.level(fixture.id, index)
                // The fader is labelled with the absolute address: a fixture at 10 shows
                // ShowCatalog.dmx3(12) on channel index 2.
                Fader(ShowCatalog.dmx3(fixture.address + index), level, { model.setFixtureChannel(fixture.id, index, it) }, travel = 48.dp)
                // The step keys send the level read at composition, minus or plus one, to
                // testFixtureSlot.
                SquareKey("-", { model.testFixtureSlot(fixture.id, index, level - 1) })
                SquareKey("+", { model.testFixtureSlot(fixture.id, index, level + 1) })
            }
        }
    }
}

/**
 * Switches the type option the edited fixtures will take, refitting each channel's initial value
 * and invert flag from the type chosen so far to the new one, channel by role.
 */
internal fun fixtureDefaultsPageApplyType(
    types: List<FixtureType>,
    originType: FixtureType,
    texts: SnapshotStateList<String>,
    inverted: SnapshotStateList<Boolean>,
    selectedTypeId: MutableState<String>,
    typeId: String,
) {
    // Picking the option already chosen changes nothing.
    if (typeId == selectedTypeId.value) return
    // Values are remapped from the pending choice, not the origin type, so repeated switches chain
    // one after another. An unknown pending id falls back to the origin type.
    val from = types.firstOrNull { it.id == selectedTypeId.value } ?: originType
    // An unknown target type leaves the values, the flags and the choice as they are.
    val to = types.firstOrNull { it.id == typeId } ?: return
    // Text that does not parse counts as 0 before ShowEngine.remapValues refits the values to the
    // new type.
    val values = ShowEngine.remapValues(from, to, texts.map { it.toIntOrNull() ?: 0 })
    val flags = ShowEngine.remapFlags(from, to, inverted.toList())
    // The lists are cleared and refilled in place, so the SnapshotStateList instances held by the
    // panel and the rows stay the same.
    texts.clear()
    texts.addAll(values.map { "$it" })
    inverted.clear()
    inverted.addAll(flags)
    // The type id is set last so the lists already match it. The next switch reads this id as its
    // source type.
    selectedTypeId.value = typeId
}
