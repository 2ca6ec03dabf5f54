/*
 * A content provider used only for its onCreate, which Android runs at process start before
 * Application.onCreate, to install ShareHost and the more-menu capsule handler. Every data
 * operation returns null or zero.
 */
package com.obviNex.plugin.yy_obvinex

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

import app.vallelio.ShareHost

class YyObvinexShareInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Returns false and installs nothing when the context is not an Application.
        val app = context?.applicationContext as? Application ?: return false
        ShareHost.install(app)
        MoreMenuManager.installCapsuleHandler(app)
        Log.d("YyObvinexShareInit", "ShareInitProvider onCreate pid=${android.os.Process.myPid()}")
        return true
    }

    /**
     * No data is stored: insert returns null, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun getType(uri: Uri): String? = null
}
