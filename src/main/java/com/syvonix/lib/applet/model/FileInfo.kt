package com.syvonix.lib.applet.model

import android.net.Uri

/** A chosen file: its address and, when it has one, its path on the device. */
class FileInfo(val uri: Uri?, val path: String?)
