package com.telratro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

/**
 * O testador de canais: qualquer canal de qualquer saída no fader, zerar tudo, e uma anotação por
 * canal. O testador fica ligado enquanto a seção está aberta.
 */
@Composable
fun TesterDesk(model: ShowViewModel) {
    val testers = if (LocalMetrics.current.phone) 4 else 8
    var output by remember { mutableIntStateOf(0) }
    var first by remember { mutableIntStateOf(1) }
    var noting by remember { mutableStateOf<Int?>(null) }
    DisposableEffect(Unit) {
        model.setChannelTester(true)
        OnDispose(model::setChannelTester)
    }
    // Levels come from the live frame; revision tells this desk when it changed.
    model.revision.intValue
    AdaptiveStack(gap = 24.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                OutputKeys(output) { output = it }
                ConsoleField(I18n.t("Canais"), "$first", { text ->
                    text.toIntOrNull()?.let { first = it.coerceIn(1, ShowEngine.CHANNELS - testers + 1) }
                }, number = true)
                SquareKey(I18n.t("Zerar tudo"), model::clearAllDmx, color = red)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (channel in first until first + testers) {
                    Column(Modifier.testTag("tester:$channel"), horizontalAlignment = Alignment.CenterHorizontally) {
                        val level = model.dmxLevel(output, channel)
                        Fader(ShowCatalog.dmx3(channel), level, { model.setDmxChannel(output, channel, it) })
                        Row {
                            SquareKey("-", { model.setDmxChannel(output, channel, level - 1) })
                            SquareKey("+", { model.setDmxChannel(output, channel, level + 1) })
                        }
                        SquareKey(model.channelNote(output, channel)?.name ?: I18n.t("Anotações"), { noting = channel },
                            Modifier.width(88.dp), fontSize = 11.sp)
                    }
                }
            }
            Text(I18n.t("Ajuste fino"), color = Cream, fontSize = 12.sp)
        }
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(I18n.t("Anotações"), color = white, fontSize = 18.sp)
            val notes = model.show.value.annotations.filter { it.output == output }.sortedWith(ChannelNoteComparator())
            if (notes.isEmpty()) Text(I18n.t("Nenhuma anotação."), color = Cream)
            notes.forEach { note ->
                Text(I18n.t("Canal %s · %s", ShowCatalog.dmx3(note.channel), note.name), color = white)
            }
        }
    }
    noting?.let { channel -> NoteDialog(model, output, channel) { noting = null } }
}

/** Names a channel and gives it a role. */
@Composable
private fun NoteDialog(model: ShowViewModel, output: Int, channel: Int, onClose: () -> Unit) {
    val current = model.channelNote(output, channel)
    var name by remember { mutableStateOf(current?.name.orEmpty()) }
    var role by remember { mutableStateOf(current?.role ?: ChannelRole.OTHER) }
    ConsoleDialog(onClose, Modifier.testTag("note")) {
        Text(I18n.t("%s no %s, canal %s", I18n.t("Anotações"), ShowCatalog.outputLabel(output), ShowCatalog.dmx3(channel)), color = white)
        ConsoleField(I18n.t("Nome do canal"), name, { name = it })
        ChannelRole.entries.chunked(5).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { item -> SquareKey(ShowCatalog.roleLabel(item), { role = item }, active = item == role, fontSize = 11.sp) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            SquareKey(I18n.t("Salvar"), { if (model.saveChannelNote(output, channel, role, name)) onClose() }, color = red)
        }
    }
}
