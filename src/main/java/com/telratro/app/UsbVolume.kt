package com.telratro.app

import android.net.Uri
import java.io.File

/** One mounted removable volume, with whatever of it this app can actually reach. */
data class UsbVolume(
    val id: String,
    val label: String,
    /** Direct filesystem root, when reachable without going through SAF at all. */
    val root: File?,
    /** A stored SAF tree grant, when one has been requested and kept from before. */
    val tree: Uri?,
)
