package com.telratro.app.show

import android.content.Context
import java.io.File

/** Persistência em JSON do show e dos arquivos de projeto. */
class ShowRepository(context: Context) {
    private val file = context.applicationContext.filesDir.resolve("show.json")

    /**
     * Rewrites the demo project first, so edits saved to it never last beyond the next load or
     * listing.
     */
    fun load(): ShowFile {
        ensureDemo()
        if (!file.exists()) return ShowCatalog.empty()
        // An unreadable or malformed file falls back to an empty show instead of failing; the file
        // is moved aside to show.json.bad first, so the next save doesn't overwrite the user's show.
        val loaded = runCatching { ShowCodec.decode(file.readText()) }
            .getOrElse { file.renameTo(file.resolveSibling("show.json.bad")); ShowCatalog.empty() }
        val migrated = ShowCatalog.migrateParRgb(loaded)
        // Writes the migrated show back, so the next load finds nothing left to migrate.
        if (migrated != loaded) save(migrated)
        return migrated
    }

    fun save(show: ShowFile) {
        file.writeText(ShowCodec.encode(show))
    }

    fun projectFiles(): List<File> {
        ensureDemo()
        return projectFolder()
            .listFiles { item -> item.isFile && item.extension.equals("json", ignoreCase = true) }
            .orEmpty()
            .sortedWith(
                compareByDescending<File> { ShowCatalog.isDemoProject(it.name) }
                    .thenByDescending { it.lastModified() },
            )
    }

    fun projectExists(name: String): Boolean = projectFile(name).isFile

    fun writeProjectFile(name: String, json: String): File {
        // A demo name never overwrites anything. It returns the regenerated demo file and ignores
        // json.
        if (ShowCatalog.isDemoProject(name)) {
            ensureDemo()
            return projectFile("DEMO")
        }
        return projectFile(name).also { it.writeText(json) }
    }

    fun deleteProjectFile(name: String): Boolean {
        if (ShowCatalog.isDemoProject(name)) return false
        val candidate = projectFile(name)
        val folder = projectFolder().canonicalFile
        // Deletes only files whose resolved location sits directly inside the projects folder.
        if (candidate.canonicalFile.parentFile != folder) return false
        return candidate.isFile && candidate.delete()
    }

    fun ensureDemo() {
        projectFile("DEMO").writeText(ShowCodec.encode(ShowCatalog.demo()))
    }

    private fun projectFolder(): File =
        file.parentFile!!.resolve("projetos").apply { mkdirs() }

    // Remove caracteres proibidos em nomes de arquivo, limita a 80 e garante a extensão .json.
    private fun projectFile(name: String): File {
        // For example, " a/b:c " becomes "abc.json", and a blank name becomes "Projeto.json".
        val clean = name.trim().replace(Regex("[\\\\/:*?\"<>|]"), "").take(80).ifEmpty { "Projeto" }
        val fileName = if (clean.endsWith(".json", ignoreCase = true)) clean else "$clean.json"
        return projectFolder().resolve(fileName)
    }
}
