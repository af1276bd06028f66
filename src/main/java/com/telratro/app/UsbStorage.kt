package com.telratro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import java.io.File

/**
 * Read-only access to show files on removable USB volumes. A volume is read straight from its
 * filesystem path when that is reachable, otherwise through a Storage Access Framework tree grant
 * the user approved in Android's own picker.
 */
object UsbStorage {

    private const val PREFS = "usb-drives"
    private val SHOW_EXTENSIONS = setOf("json", "xml", "csv", "mvr", "zip", "txt", "show")
    private val session = mutableMapOf<String, Uri>()

    /** Currently-mounted removable volumes — never the always-mounted primary/internal one. */
    fun connected(context: Context): List<UsbVolume> {
        val volumes = mountedVolumes(context)
        return volumes.mapIndexed { index, volume ->
            val root = volumeRoot(volume)
            val id = volumeId(volume, root, index)
            UsbVolume(
                id = id,
                label = usbTabLabel(index, volumes.size),
                root = root?.takeIf { it.isDirectory && it.listFiles() != null },
                tree = treeFor(context, id),
            )
        }
    }

    /** Intent for the OS-provided picker/permission dialog scoped to [volumeId]'s volume. */
    fun accessIntent(context: Context, volumeId: String): Intent? {
        val volumes = mountedVolumes(context)
        // Ids are rebuilt here exactly as connected() builds them, with the index in the same
        // filtered list, so an index-based "usb-N" id matches only while the volume order is
        // unchanged.
        val volume = volumes.firstOrNull { volumeId(it, volumeRoot(it), volumes.indexOf(it)) == volumeId }
            ?: return null
        // From Android 10 the tree picker opens on this volume; older releases ask for access to
        // the whole volume.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            volume.createOpenDocumentTreeIntent()
        } else {
            @Suppress("DEPRECATION")
            volume.createAccessIntent(null)
        }
    }

    /** Record and persist the tree URI a volume's picker dialog just returned permission for. */
    fun remember(context: Context, volumeId: String, uri: Uri) {
        // The session entry makes the grant usable at once; the preference copy only helps later
        // launches.
        session[volumeId] = uri
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(volumeId, uri.toString()).apply()
    }

    /**
     * Lists the folder at the top of [stack]. [stack] is empty for the volume's root listing; SAF
     * nodes carry their own `documentId`, so a child's id is resolvable without re-walking parent
     * segments.
     */
    fun entries(context: Context, volume: UsbVolume, stack: List<UsbNode>): List<UsbNode> {
        val current = stack.lastOrNull()
        // The volume root applies only to the top level; SAF nodes have no file, so deeper levels
        // of a tree browse stay in SAF even when the root is reachable.
        val dir = current?.file ?: volume.root.takeIf { stack.isEmpty() }
        if (dir != null) return listShowDirectory(dir).map { it.toNode() }

        val tree = volume.tree ?: return emptyList()
        val documentId = current?.documentId ?: DocumentsContract.getTreeDocumentId(tree)
        return listDocuments(context, tree, documentId)
    }

    /**
     * The file's raw bytes, from a direct filesystem path when one is available, otherwise
     * copied out through the approved tree URI. Null when the file can't be read.
     */
    fun readBytes(context: Context, node: UsbNode): ByteArray? {
        // With a direct path the URI is never tried; a failed file read returns null.
        node.file?.let { return runCatching { it.readBytes() }.getOrNull() }
        val uri = node.uri ?: return null
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }

    /**
     * Direct-filesystem counterpart of the SAF listing below — folders first, show files only,
     * hidden and system folders left out.
     */
    internal fun listShowDirectory(dir: File): List<File> {
        val children = dir.listFiles() ?: return emptyList()
        return children
            .filter { file ->
                when {
                    file.name.startsWith(".") -> false
                    file.isDirectory -> !file.name.equals("Android", ignoreCase = true) &&
                        !file.name.equals("LOST.DIR", ignoreCase = true) &&
                        !file.name.equals("System Volume Information", ignoreCase = true)
                    else -> isShowFile(file.name)
                }
            }
            .sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase() })
    }

    /**
     * "Cue.JSON" gives "json" and matches; "README" has no dot, gives "", and never matches.
     */
    internal fun isShowFile(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in SHOW_EXTENSIONS

    /**
     * Tab label for the Nth currently-mounted USB volume; a bare "USB" when only one is
     * connected.
     */
    internal fun usbTabLabel(index: Int, count: Int): String =
        if (count <= 1) "USB" else "USB ${index + 1}"

    private fun mountedVolumes(context: Context): List<StorageVolume> {
        val storage = context.getSystemService(StorageManager::class.java) ?: return emptyList()
        return storage.storageVolumes.filter {
            !it.isPrimary && it.isRemovable && (it.state == Environment.MEDIA_MOUNTED ||
                it.state == Environment.MEDIA_MOUNTED_READ_ONLY)
        }
    }

    /**
     * Prefer the volume UUID, then its mount path, then its position; only the position-based id
     * can point at a different drive once volumes are plugged or unplugged.
     */
    private fun volumeId(volume: StorageVolume, root: File?, index: Int): String =
        volume.uuid ?: root?.absolutePath ?: "usb-$index"

    private fun volumeRoot(volume: StorageVolume): File? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return volume.directory
        // Before Android 11, StorageVolume's filesystem path is only exposed via its hidden
        // `getPath()`. Best-effort only.
        return runCatching {
            val m = StorageVolume::class.java.getDeclaredMethod("getPath")
            m.isAccessible = true
            (m.invoke(volume) as? String)?.let(::File)
        }.getOrNull()
    }

    private fun treeFor(context: Context, volumeId: String): Uri? {
        // The in-memory grant is returned without checking persisted permissions, so a freshly
        // picked tree works for the rest of this process.
        session[volumeId]?.let { return it }

        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(volumeId, null) ?: return null
        val uri = Uri.parse(saved)
        // After a restart, a saved URI is used only while a persisted read grant still lists it; a
        // revoked grant counts as no tree.
        val stillValid = context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
        return uri.takeIf { stillValid }
    }

    private fun listDocuments(context: Context, tree: Uri, documentId: String): List<UsbNode> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // A failed or null query, such as on a lost grant, lists as an empty folder.
        val cursor = runCatching { context.contentResolver.query(childrenUri, projection, null, null, null) }.getOrNull() ?: return emptyList()

        return cursor.use {
            val idIndex = it.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameIndex = it.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeIndex = it.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            val nodes = mutableListOf<UsbNode>()

            while (it.moveToNext()) {
                val childId = if (idIndex >= 0) it.getString(idIndex) else null
                val name = if (nameIndex >= 0) it.getString(nameIndex) else null
                // A missing column gives index -1; rows without an id or name are skipped rather
                // than shown unnamed.
                if (childId.isNullOrBlank() || name.isNullOrBlank()) continue
                if (name.startsWith(".")) continue

                // A row with no MIME type is treated as a file, so it must still carry a show
                // extension.
                val mime = if (mimeIndex >= 0) it.getString(mimeIndex).orEmpty() else ""
                val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR
                if (isDir && (name.equals("Android", ignoreCase = true) || name.equals("LOST.DIR", ignoreCase = true) ||
                        name.equals("System Volume Information", ignoreCase = true))) continue
                if (!isDir && !isShowFile(name)) continue

                nodes += UsbNode(
                    name = name,
                    directory = isDir,
                    file = null,
                    uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId),
                    documentId = childId,
                )
            }

            nodes.sortedWith(compareBy<UsbNode> { !it.directory }.thenBy { node -> node.name.lowercase() })
        }
    }

    private fun File.toNode() = UsbNode(name, isDirectory, this, null, null)
}
