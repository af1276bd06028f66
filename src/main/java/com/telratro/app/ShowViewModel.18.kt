package com.telratro.app

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.telratro.app.show.FixtureRoute
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowCodec
import com.telratro.app.show.ShowFile
import com.telratro.app.show.ShowImport
import com.telratro.app.show.ShowRepository

class ShowViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: ShowRepository
    private val show = mutableStateOf(ShowCatalog.empty())
    private lateinit var live: Array<ByteArray>

    private lateinit var status: MutableState<String>
    private lateinit var selected: MutableState<Set<String>>
    private lateinit var typeFilter: MutableState<String?>
    private lateinit var effectFixtureIds: MutableState<Set<String>>
    private lateinit var activeColor: MutableState<String?>
    private lateinit var activeGobo: MutableState<String?>
    private lateinit var activeScene: MutableState<String?>
    private lateinit var copiedSceneId: MutableState<String?>
    private lateinit var activePads: MutableState<Set<Int>>
    private lateinit var cueIndex: MutableIntState

    private lateinit var projectName: MutableState<String?>

    // Roteamento em edição e aparelho da estrutura localizado.
    private lateinit var routeOpen: MutableState<Boolean>
    private lateinit var routeDraft: MutableState<List<FixtureRoute>>
    private lateinit var locatedHouse: MutableState<String?>
    private lateinit var houseLive: Array<ByteArray>
    private lateinit var armedShow: MutableSet<String>
    private var houseLocked = false
    private var preserveHouseLive = false
    private var execUnderlayHeld = false
    private var execPadEffects = false
    companion object
    private lateinit var routeBaseline: List<FixtureRoute>

    fun saveLocalProject(name: String, quiet: Boolean): Boolean {
        if (ShowCatalog.isDemoProject(name)) {
            status.value = I18n.t("O projeto DEMO é fixo.")
            return false
        }
        return try {
            val file = repository.writeProjectFile(name, ShowCodec.encode(show.value))
            // The repository may adjust the name, so the stored project name comes from the file
            // actually written.
            projectName.value = file.nameWithoutExtension
            if (!quiet) status.value = I18n.t("Projeto %s salvo.", file.nameWithoutExtension)
            true
        } catch (e: Exception) {
            status.value = I18n.t("Não foi possível salvar o projeto.")
            false
        }
    }

    fun deleteLocalProject(name: String): Boolean {
        if (ShowCatalog.isDemoProject(name)) {
            status.value = I18n.t("O projeto DEMO é fixo.")
            return false
        }
        val deleted = repository.deleteProjectFile(name)
        status.value = I18n.t(
            if (deleted) "Projeto excluído." else "Não foi possível excluir o projeto."
        )
        return deleted
    }

    fun readLocalProject(name: String): Boolean {
        val file = repository.projectFiles().firstOrNull { it.name == name } ?: return false
        // The project name changes only when the file parsed, so a bad file keeps the previous
        // name.
        return applyProjectText(runCatching { file.readText() }.getOrNull()).also { opened ->
            if (opened) projectName.value = file.nameWithoutExtension
        }
    }

    fun importLocalProject(name: String): Boolean {
        val file = repository.projectFiles().firstOrNull { it.name == name } ?: return false
        return importShowBytes(runCatching { file.readBytes() }.getOrNull(), file.name)
    }

    fun importShowData(bytes: ByteArray?, name: String): Boolean = importShowBytes(bytes, name)

    fun openProjectData(bytes: ByteArray?): Boolean =
        applyProjectText(bytes?.toString(Charsets.UTF_8))

    fun writeProject(uri: Uri): Boolean = try {
        val context: Application = getApplication()
        context.contentResolver.openOutputStream(uri)?.use { stream ->
            stream.write(ShowCodec.encode(show.value).toByteArray(Charsets.UTF_8))
        } ?: error("sem arquivo")
        status.value = I18n.t("Projeto salvo.")
        true
    } catch (e: Exception) {
        status.value = I18n.t("Não foi possível salvar o projeto.")
        false
    }

    fun readProject(uri: Uri): Boolean {
        val text = runCatching {
            val context: Application = getApplication()
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes().toString(Charsets.UTF_8)
            }
        }.getOrNull()
        return applyProjectText(text)
    }

    private fun applyProjectText(text: String?): Boolean {
        if (text.isNullOrBlank()) {
            status.value = I18n.t("Esse arquivo não é um projeto do dmxwifi.")
            return false
        }
        return try {
            applyShow(
                ShowCodec.decode(text),
                I18n.t("Projeto aberto. O último sinal continua até uma cena, efeito ou fader.")
            )
        } catch (e: Exception) {
            status.value = I18n.t("Esse arquivo não é um projeto do dmxwifi.")
            false
        }
    }

    private fun applyShow(next: ShowFile, message: String): Boolean {
        stopEffect()
        dropLocate()
        locatedHouse.value = null
        selected.value = emptySet()
        typeFilter.value = null
        activeColor.value = null; activeGobo.value = null
        activeScene.value = null; copiedSceneId.value = null
        activePads.value = emptySet()
        execUnderlayHeld = false; execPadEffects = false; effectFixtureIds.value = emptySet(); cueIndex.intValue = -1
        // The flag is consumed here, so it affects only one applyShow call. A later project open
        // clears the structure output again.
        if (preserveHouseLive) {
            preserveHouseLive = false
        } else {
            houseLive.forEach { it.fill(0) }
            armedShow.clear()
            houseLocked = false
        }
        // With no structure, the routing screen has nothing to link, so it is closed.
        if (next.houseFixtures.isEmpty()) routeOpen.value = false
        update(next)
        status.value = message
        return true
    }

    fun openRoute() {
        if (show.value.houseFixtures.isEmpty()) {
            status.value = I18n.t("Traga um show para vincular com a estrutura.")
            return
        }
        beginRoute()
    }

    fun cancelRoute() {
        routeDraft.value = routeBaseline
        // Reverting the draft alone is not enough, because the show's routes may hold draft edits.
        // update runs only when they differ from the baseline.
        if (show.value.routes != routeBaseline) update(show.value.copy(routes = routeBaseline))
        closeRoute()
    }

    fun saveRoute() {
        routeBaseline = routeDraft.value
        status.value = I18n.t("Roteamento salvo.")
        closeRoute()
    }

    fun closeRoute() {
        // This is read before the two fields are cleared. The outputs are resent only if routing
        // or a located fixture was actually active, so a second close sends nothing.
        val wasOpen = routeOpen.value || locatedHouse.value != null
        locatedHouse.value = null
        routeOpen.value = false
        // Ao sair do vínculo, reenvia as quatro saídas.
        if (wasOpen) dispatch((0 until 4).toSet())
    }

    // Traz um show de fora. Os aparelhos da estrutura deste palco são
    // preservados e os do arquivo são roteados para ela. Sem estrutura
    // definida, o patch local vira a estrutura.
    fun importShow(uri: Uri): Boolean {
        val context: Application = getApplication()
        val resolver = context.contentResolver
        // Missing or unreadable display-name metadata falls back to the URI's last path segment,
        // or to an empty name.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment.orEmpty()
        val bytes = runCatching {
            resolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        return importShowBytes(bytes, name)
    }

    fun importShowText(text: String?): Boolean =
        if (text.isNullOrBlank())
            false.also { status.value = I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.") }
        else importShowBytes(text.toByteArray(Charsets.UTF_8), "show.txt")

    private fun importShowBytes(bytes: ByteArray?, name: String): Boolean {
        if (bytes == null || bytes.isEmpty()) {
            status.value = I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.")
            return false
        }
        val current = show.value
        // With no structure defined yet, the local patch becomes the structure. An empty result
        // here means there is nothing to route onto, so the import stops before anything changes.
        val fixtures = current.houseFixtures.ifEmpty { current.fixtures }
        val types = if (current.houseFixtures.isNotEmpty()) current.houseTypes else current.types
        if (fixtures.isEmpty()) {
            status.value = I18n.t("A estrutura local precisa de aparelhos no patch.")
            return false
        }
        val imported = try {
            ShowImport.read(bytes, name)
        } catch (error: IllegalArgumentException) {
            // An IllegalArgumentException from the reader carries a message meant for the user, so
            // it is shown as is. Other failures get the generic text.
            status.value = error.message ?: I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.")
            return false
        } catch (e: Exception) {
            status.value = I18n.t("Esse arquivo não é um show do dmxwifi, da MA2 ou da MA3.")
            return false
        }
        // Show MA sobre patch MA com estrutura definida: complementa em vez
        // de substituir. Um show dmxwifi sempre substitui.
        val maveis = current.houseFixtures.isNotEmpty() &&
            imported.source != "dmxwifi" &&
            current.fixtures.all { it.id.startsWith("ma-") } &&
            imported.show.fixtures.all { it.id.startsWith("ma-") }
        // Everything from here on runs only after the file parsed. A failed import leaves the
        // current show and live output untouched.
        stopEffect()
        // Only a replacing import records the structure. A complementing MA import keeps the one
        // already in place.
        if (!maveis) rememberHouse(fixtures, types)
        live.forEach { it.fill(0) }
        armedShow.clear()
        // This flag has to be set before applyShow, which checks it and clears it. While set,
        // applyShow keeps houseLive and houseLocked as they are, instead of zeroing the
        // structure's output and unlocking it.
        preserveHouseLive = true
        houseLocked = true
        projectName.value = null
        val merged = if (maveis) ShowImport.merge(current, imported.show) else imported.show
        // The structure always survives an import. On replace the routes are emptied, because the
        // old routes link fixtures of the previous map.
        val adopted = merged.copy(
            houseTypes = types,
            houseFixtures = fixtures,
            routes = if (maveis) merged.routes else emptyList() // complemento preserva o roteamento
        )
        // applyShow always returns true, so routing opens and all four outputs are resent after
        // every successful import.
        return applyShow(
            adopted,
            broughtMessage(imported.source, adopted)
        ).also {
            beginRoute()
            dispatch(0.until(4).toSet())
        }
    }

    /**
     * Any source other than MA2 or MA3 is labelled as dmxwifi. A count of exactly one uses the
     * singular wording.
     */
    private fun broughtMessage(source: String, show: ShowFile): String {
        val origin = when (source) {
            "MA2" -> I18n.t("da MA2")
            "MA3" -> I18n.t("da MA3")
            else -> I18n.t("do dmxwifi")
        }
        val fixtures = if (show.fixtures.size == 1) {
            I18n.t("1 aparelho")
        } else {
            I18n.t("%s aparelhos", show.fixtures.size)
        }
        val scenes = if (show.scenes.size == 1) {
            I18n.t("1 cena")
        } else {
            I18n.t("%s cenas", show.scenes.size)
        }
        return I18n.t(
            "Show %s aberto. %s, %s. Vincule cada aparelho do mapa com um aparelho da estrutura.",
            origin, fixtures, scenes
        )
    }

}
