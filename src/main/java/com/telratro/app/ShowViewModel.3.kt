package com.telratro.app

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.ChannelRole
import com.telratro.app.show.Fixture
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    private val show = mutableStateOf(ShowCatalog.empty())
    val status = mutableStateOf("Pronto. Defina os aparelhos abaixo.")
    val selected = mutableStateOf(setOf<String>())
    val blackout: MutableState<Boolean> = mutableStateOf(false)
    val smoke: MutableIntState = mutableIntStateOf(0)
    val strobe: MutableIntState = mutableIntStateOf(0)

    /**
     * Adiciona um lote de aparelhos ao show. Devolve false quando o lote é
     * inválido ou quando há sobreposição ainda não confirmada.
     */
    fun addFixture(
        name: String,
        typeId: String,
        output: Int,
        address: Int,
        quantity: Int,
        confirmOverlap: Boolean,
    ): Boolean {
        val fixtures = plannedFixtures(name, typeId, output, address, quantity) ?: return false
        // Sobreposição não é proibida: o app só avisa e pede confirmação.
        val types = show.value.types.associateBy { it.id }
        // The overlap check runs before anything is committed, so a rejected batch leaves the show
        // unchanged. Only the first note is shown.
        val overlaps = ShowEngine.overlapNotes(show.value.fixtures, fixtures, types)
        if (overlaps.isNotEmpty() && !confirmOverlap) {
            status.value = overlaps.first()
            return false
        }
        val type = types[typeId] ?: return false // a checagem acima já garantiu que o tipo existe
        update(show.value.copy(fixtures = show.value.fixtures + fixtures))
        // Com fumaça ou strobe ligados fora do blackout, reenvia a saída para o aparelho novo já recebê-los.
        val hasWheel = type.channels.any { it.role == ChannelRole.FUMACA }
        val newWheelOn = hasWheel && smoke.intValue > 0
        val hasStrobe = type.channels.any { it.role == ChannelRole.STROBE }
        val newStrobeOn = hasStrobe && strobe.intValue > 0
        // Only the new fixtures' output is resent.
        if ((newWheelOn || newStrobeOn) && !blackout.value) push(setOf(output))
        val given = name.trim()
        val label = given.ifEmpty { type.name }
        // The label only appears in the single-fixture message. Batches report the count instead.
        status.value = if (quantity == 1) {
            I18n.t("%s no %s, canal %s.", label, ShowCatalog.outputLabel(output), ShowCatalog.dmx3(address))
        } else {
            I18n.t("%s aparelhos no %s, a partir do canal %s.", quantity, ShowCatalog.outputLabel(output), ShowCatalog.dmx3(address))
        }
        return true
    }

    /**
     * Monta o lote de aparelhos a criar, numerando "Nome 1", "Nome 2" etc. quando a
     * quantidade é maior que 1. Null quando não há o que montar (com a mensagem).
     */
    private fun plannedFixtures(
        name: String,
        typeId: String,
        output: Int,
        address: Int,
        quantity: Int,
    ): List<Fixture>? {
        val type = show.value.types.firstOrNull { it.id == typeId }
        if (type == null) {
            status.value = I18n.t("Escolha um tipo de aparelho.")
            return null
        }
        val channels = type.channels.size
        if (channels < 1) {
            status.value = I18n.t("Esse tipo não tem canais.")
            return null
        }
        if (quantity < 1) {
            status.value = I18n.t("Informe a quantidade.")
            return null
        }
        val given = name.trim()
        val label = given.ifEmpty { type.name }
        // output is zero-based, and the message shows it as universes 1 to 4.
        if (output !in 0..3 || address !in 1..512) {
            status.value = I18n.t("Endereço de 1 a 512 e um dos universos 1 a 4.")
            return null
        }
        // Cabe na grade: o último bloco precisa terminar até o canal 512.
        val starts = List(quantity) { address + it * channels }
        // Blocks are packed back to back, so every block must end at channel 512 or below. For
        // example, address 500 with 8 channels and quantity 2 gives starts 500 and 508, and 508 +
        // 7 = 515 is rejected.
        if (starts.any { it !in 1..512 || it + channels - 1 > 512 }) {
            status.value = I18n.t("A quantidade não cabe a partir do canal %s.", ShowCatalog.dmx3(address))
            return null
        }
        // Slots continue after the fixtures already in the show, so a new batch does not land on
        // top of the earlier ones.
        val base = show.value.fixtures.size
        // Palco: grade 4 colunas, linha a cada 4 (x em 4%–70%, y em 8%+).
        return starts.mapIndexed { i, start ->
            val slot = base + i
            // For example, slot 5 is column 1 and row 1, giving x = 0.04 + 0.22 = 0.26 and y =
            // 0.30. Column 3 reaches x = 0.70. Rows keep growing with no upper limit.
            Fixture(
                id = newId(),
                name = if (quantity == 1) label else "$label ${i + 1}",
                typeId = typeId,
                output = output,
                address = start,
                x = 0.04f + (slot % 4) * 0.22f,
                y = 0.08f + (slot / 4) * 0.22f,
            )
        }
    }

    /**
     * Monta a edição em lote dos selecionados, sem tocar em nada se o lote for
     * inválido. Com [relocate], só o primeiro muda de tipo, saída e endereço;
     * sem ele, todos só trocam de tipo. Null quando não há o que aplicar.
     */
    private fun plannedEdits(
        ids: Collection<String>,
        typeId: String,
        output: Int,
        address: Int,
        relocate: Boolean,
    ): List<Fixture>? {
        val type = show.value.types.firstOrNull { it.id == typeId }
        if (type == null) {
            status.value = I18n.t("Escolha um tipo de aparelho.")
            return null
        }
        val channels = type.channels.size
        if (channels < 1) {
            status.value = I18n.t("Esse tipo não tem canais.")
            return null
        }
        val chosen = ids.toSet()
        val original = show.value.fixtures.filter { it.id in chosen }
        // When no id matches, null is returned without a status message.
        if (original.isEmpty()) return null
        if (relocate) {
            if (output !in 0..3 || address !in 1..512) {
                status.value = I18n.t("Endereço de 1 a 512 e um dos universos 1 a 4.")
                return null
            }
            // With relocate, only the first of the chosen fixtures is checked and returned. The
            // others are left out of the result.
            if (address + channels - 1 > 512) {
                status.value = I18n.t("%s não cabe a partir do canal %s.", original.first().name, ShowCatalog.dmx3(address))
                return null
            }
            return listOf(original.first().copy(typeId = typeId, output = output, address = address))
        }
        val updated = original.map { f -> f.copy(typeId = typeId) }
        // Without relocate, each fixture keeps its address, so a type with more channels can push
        // a fixture past 512. The first fixture that overflows is named in the message.
        val overflow = updated.firstOrNull { it.address + channels - 1 > 512 }
        if (overflow != null) {
            status.value = I18n.t("%s não cabe a partir do canal %s.", overflow.name, ShowCatalog.dmx3(overflow.address))
            return null
        }
        return updated
    }

    /** Remove aparelhos (e os tira das cenas, grupos e seleção). Grupos que ficam vazios viram null. */
    fun deleteFixtures(ids: Collection<String>) {
        val doomed = ids.toSet()
        if (doomed.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.filterNot { it.id in doomed },
                scenes = current.scenes.map { it.copy(levels = it.levels - doomed) },
                groups = current.groups.map { group ->
                    val trimmed = group?.fixtureIds?.filterNot { it in doomed }.orEmpty()
                    // map keeps the list length, so an emptied group becomes null in place rather
                    // than being removed. The other groups keep their positions.
                    if (group != null && trimmed.isNotEmpty()) group.copy(fixtureIds = trimmed) else null
                },
            ),
        )
        // Deleted ids are dropped from the selection so it never points at fixtures that no longer
        // exist.
        selected.value = selected.value - doomed
    }

    /** Move aparelhos pelo palco (relativo); [persist] segue para update. */
    fun moveFixtures(ids: Set<String>, dx: Float, dy: Float, persist: Boolean = true) {
        if (ids.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    if (f.id !in ids) f else f.copy(x = f.x + dx, y = f.y + dy)
                },
            ),
            persist = persist,
        )
    }

    /** Aponta aparelhos (gesto do palco): yaw com volta completa, tilt limitado. */
    fun aimFixtures(ids: Set<String>, dyaw: Float, dtilt: Float, persist: Boolean = true) {
        if (ids.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    if (f.id !in ids) {
                        f
                    } else {
                        // Kotlin's % keeps the sign of the dividend, so a negative sum stays
                        // negative and gets 360 added. For example, yaw 10 with dyaw -40 gives
                        // -30, which is stored as 330.
                        val yaw = (f.yaw + dyaw) % 360f
                        f.copy(yaw = if (yaw < 0) yaw + 360f else yaw, tilt = (f.tilt + dtilt).coerceIn(-80f, 80f))
                    }
                },
            ),
            persist = persist,
        )
    }

    /**
     * Posa vários aparelhos de uma vez: posição, altura, yaw normalizado e tilt
     * limitado como em [aimFixtures].
     */
    internal fun poseFixtures(poses: Map<String, FixturePose>, persist: Boolean = true) {
        if (poses.isEmpty()) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    val p = poses[f.id] ?: return@map f
                    // Same wrap as in aimFixtures, but the pose is absolute. For example, 370
                    // becomes 10 and -90 becomes 270.
                    val yaw = p.yaw % 360f // normaliza para 0..360
                    f.copy(
                        x = p.x,
                        y = p.y,
                        yaw = if (yaw < 0) yaw + 360f else yaw,
                        tilt = p.tilt.coerceIn(-80f, 80f),
                        lift = p.lift,
                    )
                },
            ),
            persist = persist,
        )
    }

    /** Sobe/desce aparelhos no palco (relativo). */
    fun liftFixtures(ids: Set<String>, dlift: Float, persist: Boolean = true) {
        // A zero delta returns early, so nothing is updated or persisted.
        if (ids.isEmpty() || dlift == 0f) return
        val current = show.value
        update(
            current.copy(
                fixtures = current.fixtures.map { f ->
                    if (f.id !in ids) f else f.copy(lift = f.lift + dlift)
                },
            ),
            persist = persist,
        )
    }

}
