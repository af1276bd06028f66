package com.telratro.app

import android.net.Uri

import java.io.File

/**
 * Um nó da árvore do pendrive: uma pasta ou um arquivo.
 *
 * De onde o NÓ vem:
 *  - `file` — de um caminho do sistema de arquivos.
 *  - `uri` + `documentId` — de uma árvore de documentos do Android.
 */
data class UsbNode(
    val name: String,
    val directory: Boolean,
    val file: File?,
    val uri: Uri?,
    val documentId: String?,
) {
    /**
     * Chave do nó: o caminho do arquivo, senão a URI, senão o nome.
     */
    fun key(): String = file?.absolutePath ?: uri?.toString() ?: name
}
