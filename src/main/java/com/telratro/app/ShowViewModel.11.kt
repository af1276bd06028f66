package com.telratro.app

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.EffectKind
import com.telratro.app.show.EffectLayer
import com.telratro.app.show.GradientSetup
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowEngine

class ShowViewModel(application: Application) : AndroidViewModel(application) {

    private var followHold: Pair<Float, Float>? = null
    private var followShift: Double = 0.0
    private var lastEffect: EffectKind? = null
    val show = mutableStateOf(ShowCatalog.empty())
    val connected = mutableStateOf(false)
    val status = mutableStateOf("Conecte no Wi-Fi da PRO X4 e escolha um show.")
    val selected = mutableStateOf(setOf<String>())
    val runningEffect = mutableStateOf<EffectKind?>(null)
    val runningEffects = mutableStateOf<Set<EffectKind>>(emptySet())
    val gradient = mutableStateOf<GradientSetup?>(null)
    val effectFixtureIds = mutableStateOf(setOf<String>())
    val activeColor = mutableStateOf<String?>(null)
    val activeGobo = mutableStateOf<String?>(null)
    val colorSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    val goboSlots = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    /** Microphone sensitivity for the rhythm effect. */
    val rhythmSensitivity = mutableIntStateOf(75)
    /** Effects currently running and the fixtures they drive. */
    var effectRuns: List<EffectRun> = emptyList()
    /** Microphone-driven source for the rhythm effect. */
    val audio = AudioPulse(application)
    /** Pan/tilt origin of the current motion effect. */
    var motionOriginPan: Int = 0
    var motionOriginTilt: Int = 0
    /** Floor spot the follow effect tracks; null when inactive. */
    val followSpot = mutableStateOf<Pair<Float, Float>?>(null)

    /**
     * Runs [kind] on the effect targets, or stops it when the selection already
     * runs it. Another effect on the same layer gives up the affected fixtures.
     */
    fun startEffect(kind: EffectKind) {
        val targets = effectTargets()
        if (targets.isEmpty()) {
            status.value = I18n.t("Inclua aparelhos para rodar o efeito.")
            return
        }
        // Toggle off: pressing an effect that is already on the selection
        // stops it on every member that takes it.
        val takers = targets.filter { fixture -> typeOf(fixture)?.let { type ->
            ShowEngine.takesEffect(type, kind)
        } == true }
        // Toggling off only happens with an explicit selection. Without one, pressing an effect
        // that is already running starts it again instead of stopping it.
        if (selected.value.isNotEmpty() && takers.isNotEmpty() && kind in effectsOnSelection()) {
            stopKindOn(kind, takers.map { it.id }.toSet())
            return
        }
        // This status is remembered so a rhythm failure can be told apart from a plain "no fixture
        // takes it".
        val before = status.value
        if (!startEffectOn(kind, targets.map { it.id }.toSet())) {
            // Rhythm sets its own status when the microphone fails; keep it.
            // Otherwise say why nothing started, per effect family.
            if (kind == EffectKind.RITMO && status.value != before) return
            status.value = when (kind) {
                EffectKind.PAN ->
                    I18n.t("Nenhum aparelho tem canal Pan. No tipo, acrescente Pan na ordem do manual.")
                EffectKind.TILT ->
                    I18n.t("Nenhum aparelho tem canal Tilt. No tipo, acrescente Tilt na ordem do manual.")
                EffectKind.CIRCULO, EffectKind.ONDA, EffectKind.OITO,
                EffectKind.CRUZADO, EffectKind.LEQUE, EffectKind.SEGUIDOR ->
                    I18n.t("Nenhum aparelho tem canal Pan ou Tilt. No tipo, acrescente Pan e Tilt na ordem do manual.")
                EffectKind.GOBOS_ALEATORIOS -> I18n.t("Nenhum aparelho tem canal Gobo. No tipo, acrescente o canal Gobo na ordem do manual.")
                EffectKind.PRISMAS_ALEATORIOS -> I18n.t("Nenhum aparelho tem canal Prisma. No tipo, acrescente o canal Prisma na ordem do manual.")
                EffectKind.CORES_ALEATORIAS, EffectKind.GRADIENTE, EffectKind.ARCO_IRIS ->
                    I18n.t("Nenhum aparelho tem canal de cor.")
                EffectKind.DIMMER_SEQUENCIA, EffectKind.DIMMER_ALEATORIO, EffectKind.DIMMER_PAR_IMPAR ->
                    I18n.t("Nenhum aparelho tem canal de intensidade.")
                EffectKind.STROBO, EffectKind.STROBO_ALEATORIO ->
                    I18n.t("Nenhum aparelho tem canal de strobo ou intensidade.")
                EffectKind.STROBO_CORES -> I18n.t("Nenhum aparelho tem canal Strobo cores. No tipo Atomic, use Strobo LED e Strobo cores.")
                EffectKind.RITMO -> I18n.t("Nenhum aparelho tem canal de intensidade, cor, strobo, prisma, pan ou tilt.")
                else -> I18n.t("Inclua aparelhos para rodar o efeito.")
            }
            return
        }
        if (ShowEngine.layerOf(kind) == EffectLayer.COLOR) {
            // Starting an automatic colour effect takes the targets out of the
            // named colour slots.
            stripNamedSlot(colorSlots, targets.map { it.id }.toSet())
            // This becomes the first colour slot still left, or null when stripping emptied them
            // all.
            activeColor.value = colorSlots.value.keys.firstOrNull()
        }
        if (ShowEngine.layerOf(kind) == EffectLayer.GOBO) {
            stripNamedSlot(goboSlots, targets.map { it.id }.toSet())
            activeGobo.value = goboSlots.value.keys.firstOrNull()
        }
        // This count covers the whole run of this kind after merging, so it includes fixtures that
        // were added earlier.
        val count = effectRuns.firstOrNull { it.kind == kind }?.ids?.size ?: 0
        val label = ShowCatalog.effectLabel(kind)
        status.value = if (connected.value) I18n.t("%s em %s aparelhos.", label, count)
            else I18n.t("%s só na tela. Conecte na PRO X4 para enviar.", label)
    }

    /**
     * Runs [kind] on the fixtures among [ids] that take it. Returns false if none
     * does, or if the effect can't start.
     */
    private fun startEffectOn(kind: EffectKind, ids: Set<String>): Boolean {
        val matters = show.value.fixtures.filter { fixture ->
            fixture.id in ids && typeOf(fixture)?.let { ShowEngine.takesEffect(it, kind) } == true
        }
        if (matters.isEmpty()) return false
        // Gradient can only run once a gradient is set up.
        if (kind == EffectKind.GRADIENTE && gradient.value == null) return false

        val targetIds = matters.map { it.id }.toSet()
        val layer = ShowEngine.layerOf(kind)
        // The microphone only opens for the first rhythm run. Adding fixtures to a rhythm that is
        // already running doesn't reopen it or apply a new sensitivity.
        if (kind == EffectKind.RITMO && effectRuns.none { it.kind == EffectKind.RITMO }) {
            audio.sensitivity = rhythmSensitivity.intValue
            if (!audio.start()) {
                status.value = I18n.t("Não foi possível abrir o microfone.")
                return false
            }
        }
        // This is set before publishRuns so runningEffect prefers this kind.
        lastEffect = kind

        // One layer drives a fixture: strip the affected ids out of every other
        // effect on the same layer instead of dropping the whole brain.
        val updated = effectRuns.mapNotNull { run ->
            if (ShowEngine.layerOf(run.kind) != layer || run.kind == kind) return@mapNotNull run
            val remaining = run.ids - targetIds
            if (remaining.isEmpty()) null else run.copy(ids = remaining)
        }.toMutableList()
        // Origins are captured before the run list is touched, so they reflect each fixture's
        // current pan and tilt.
        val ownOrigins = captureOrigins(matters)
        // Snapshot each fixture's current look only for effects that need it.
        val snapshot = if (kind in LOOK_EFFECTS) captureLooks(matters) else emptyMap()
        val existing = updated.indexOfFirst { it.kind == kind }
        if (existing >= 0) {
            // Already running: add the fixtures, keeping origins and looks
            // captured earlier.
            val current = updated[existing]
            updated[existing] = current.copy(
                ids = current.ids + targetIds,
                origins = current.origins + ownOrigins.filterKeys { it !in current.origins },
                looks = current.looks + snapshot.filterKeys { it !in current.looks }
            )
        } else {
            // Without any captured origin or pan/tilt, the home position falls back to pan 127 and
            // tilt 152.
            val home = ownOrigins.values.firstOrNull() ?: panTiltOf(matters)
            updated += EffectRun(kind, targetIds, home?.first ?: 127, home?.second ?: 152, ownOrigins, snapshot)
        }
        // A new follow starts its spot at the centre of the floor.
        if (kind == EffectKind.SEGUIDOR && followSpot.value == null) {
            followShift = 0.0
            followHold = null
            val current = show.value
            // With floor X from 0 to 10 and Y from 0 to 6, the spot starts at (5, 3).
            followSpot.value = (current.floorMinX + current.floorMaxX) / 2f to
                (current.floorMinY + current.floorMaxY) / 2f
        }

        publishRuns(updated)
        restartEffectLoop()
        return true
    }

    /**
     * Applies a new effect-run list to every derived field at once: the active
     * list, the running-effect sets, the fixtures under effects, and the motion
     * origin.
     */
    private fun publishRuns(next: List<EffectRun>) {
        effectRuns = next
        val running = next.map { it.kind }.toSet()
        runningEffects.value = running
        // This is null when no run is left. Otherwise it is the last started kind if it is still
        // running, or else the last run in the list.
        runningEffect.value = lastEffect?.takeIf { it in running } ?: next.lastOrNull()?.kind
        effectFixtureIds.value = next.flatMap { it.ids }.toSet()
        // If no motion run exists, the motion origin keeps its previous values instead of being
        // cleared.
        val motion = motionRunForTargets() ?: next.firstOrNull { ShowEngine.isMotion(it.kind) }
        motion?.let { motionOriginPan = it.originPan; motionOriginTilt = it.originTilt }
    }

    /** Stops every effect on the given layers. */
    private fun dropLayers(layers: Set<EffectLayer>) {
        if (layers.isEmpty()) return
        val updated = effectRuns.filter { run -> ShowEngine.layerOf(run.kind) !in layers }
        // Nothing matched, so the commit is skipped and observers see no change.
        if (updated.size == effectRuns.size) return
        commitRuns(updated)
    }

    /** Drops the given fixture ids from effects of the given layers; a brain left
     *  with no fixtures is stopped. */
    private fun dropIdsFromLayers(ids: Set<String>, layers: Set<EffectLayer>) {
        if (ids.isEmpty() || layers.isEmpty()) return
        var changed = false
        val updated = effectRuns.mapNotNull { run ->
            if (ShowEngine.layerOf(run.kind) !in layers) return@mapNotNull run
            val remaining = run.ids - ids
            // Runs that share no id with the dropped set stay as the same object and don't mark a
            // change.
            if (remaining.size == run.ids.size) return@mapNotNull run
            changed = true
            if (remaining.isEmpty()) null else run.copy(ids = remaining)
        }
        if (!changed) return
        commitRuns(updated)
    }
}
