package com.telratro.app

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telratro.app.I18n.t
import com.telratro.app.artnet.ArtNetClient
import com.telratro.app.artnet.ArtPollReply
import com.telratro.app.show.ChannelDef
import com.telratro.app.show.FixtureKind
import com.telratro.app.show.FixtureType
import com.telratro.app.show.ShowCatalog
import com.telratro.app.show.ShowCodec
import com.telratro.app.show.ShowEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Charsets

class ShowViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ShowRepository(app)
    private val scope = viewModelScope

    // ── estado do show ──
    val show = mutableStateOf(ShowCatalog.empty())
    val ip = mutableStateOf(repo.savedIp())
    val broadcast = mutableStateOf(repo.savedBroadcast())
    val connected = mutableStateOf(repo.savedOutputConnected())
    val status = mutableStateOf("")
    val discovered = mutableStateListOf<ArtPollReply>()
    val searching = mutableStateOf(false)

    private val client: ArtNetClient =
        ArtNetClient(viewModelScope) { Dmx.ARTDMX_FRAME_BYTES }
    private var searchJob: Job? = null

    /* Cancela uma pesquisa Art-Net anterior antes de iniciar outra. */

    fun search() {
        searchJob?.cancel()
        discovered.clear()
        searching.value = true
        status.value = t("Buscando interfaces Art-Net, inclusive 192.168.0.30.")
        // When no output is connected, the client is started just to poll. A start failure ends
        // the search at once, with searching reset and the error shown.
        if (!connected.value) try { client.start(client.prepare(ip.value, true), false) } catch (e: Exception) {
            searching.value = false
            status.value = e.message ?: t("Falha ao buscar na rede.")
            return
        }
        // Replies collect into discovered during this 4000 ms window. A later search cancels this
        // job, so a stale timer cannot overwrite the newer status.
        searchJob = scope.launch {
            delay(4000)
            searching.value = false
            when (discovered.size) {
                0 -> status.value = t("Nenhuma Lumikit PRO X4 respondeu.")
                // A single responder is picked automatically; with several, the user must choose
                // one.
                1 -> { pickNode(discovered.first()); status.value = t("Lumikit PRO X4 em %s. Toque em Conectar.", discovered.first().ip) }
                else -> status.value = t("Várias Lumikit PRO X4 responderam. Toque na desejada.")
            }
            // The client was started here only for this search, so it is stopped after the wait
            // unless a connection was made meanwhile; an active output connection is left running.
            if (!connected.value) client.stop()
        }
    }

    fun pickNode(reply: ArtPollReply) {
        ip.value = reply.ip
        // A picked node is addressed directly by its IP, so broadcast is turned off.
        broadcast.value = false
        status.value = t("Lumikit PRO X4 em %s. Toque em Conectar.", reply.ip)
    }

    fun addType(name: String, channels: List<ChannelDef>, kind: FixtureKind): Boolean {
        val clean = name.trim()
        // The name is checked after trimming, so a whitespace-only name is rejected.
        if (clean.isNotEmpty() && channels.isNotEmpty()) {
            update(show.value.copy(types = show.value.types + FixtureType(newId(), clean, channels, kind)))
            status.value = t("Tipo %s (%s) criado.", clean, ShowCatalog.kindLabel(kind))
            return true
        }
        status.value = t("O tipo precisa de nome e de ao menos um canal.")
        return false
    }

    fun updateType(typeId: String, name: String, channels: List<ChannelDef>, kind: FixtureKind): Boolean {
        val clean = name.trim()
        if (clean.isNotEmpty() && channels.isNotEmpty()) {
            // This check is needed because the map below would silently change nothing for an
            // unknown id.
            if (show.value.types.none { it.id == typeId }) {
                status.value = t("Tipo não encontrado.")
                return false
            }
            update(show.value.copy(types = show.value.types.map {
                if (it.id == typeId) it.copy(name = clean, channels = channels, kind = kind) else it
            }))
            status.value = t("Tipo %s (%s) atualizado.", clean, ShowCatalog.kindLabel(kind))
            return true
        }
        status.value = t("O tipo precisa de nome e de ao menos um canal.")
        return false
    }

    fun deleteType(typeId: String): Boolean {
        // A type cannot be removed while any fixture still refers to it.
        if (show.value.fixtures.any { it.typeId == typeId }) {
            status.value = t("Esse tipo ainda tem aparelhos incluídos.")
            return false
        }
        // An unknown id returns false without changing the status.
        val name = show.value.types.firstOrNull { it.id == typeId }?.name ?: return false
        update(show.value.copy(types = show.value.types.filterNot { it.id == typeId }))
        status.value = t("Tipo %s excluído.", name)
        return true
    }

    // Importa os tipos de aparelho do arquivo escolhido; ids já usados recebem um novo.
    fun importTypes(uri: Uri): Boolean {
        val text = runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull()
        // An unreadable file and an empty one both give the same message as malformed content.
        if (text.isNullOrBlank()) {
            status.value = t("Esse arquivo não é um tipo de aparelho.")
            return false
        }
        return try {
            val incoming = ShowCodec.decode(text)
            if (incoming.types.isEmpty()) {
                status.value = t("Esse arquivo não tem tipo de aparelho.")
                return false
            }
            val used = show.value.types.map { it.id }.toMutableSet()
            // Ids from earlier entries in the same file are also added to used, so duplicates
            // inside the file get a new id as well.
            val added = incoming.types.map { type ->
                val id = if (type.id in used) newId() else type.id
                used += id
                type.copy(id = id)
            }
            update(show.value.copy(types = show.value.types + added))
            status.value = if (added.size == 1) t("Tipo %s importado.", added.first().name)
            else t("%s tipos importados.", added.size)
            true
        } catch (e: Exception) {
            status.value = t("Esse arquivo não é um tipo de aparelho.")
            false
        }
    }

    /**
     * Primeiro endereço livre para um aparelho do tipo [typeId] na saída [output],
     * considerando os aparelhos já na planta. Retorna 1 quando o tipo não existe.
     */
    fun nextPatchAddress(output: Int, typeId: String): Int {
        val type = show.value.types.firstOrNull { it.id == typeId } ?: return 1
        return ShowEngine.nextAddress(show.value.fixtures, show.value.types.associateBy { it.id }, output, type.channels.size)
    }

    fun overlapOnAdd(name: String, typeId: String, output: Int, address: Int, quantity: Int = 1): List<String>? {
        val fixtures = plannedFixtures(name, typeId, output, address, quantity) ?: return null
        val types = show.value.types.associateBy { it.id }
        return ShowEngine.overlapNotes(show.value.fixtures, fixtures, types)
    }
}
