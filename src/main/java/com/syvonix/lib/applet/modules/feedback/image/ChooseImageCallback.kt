/*
 * Turns the JSON result of a "chooseImage" event into ImageChooseFile entries for a subclass to
 * handle. onSuccess reads the tempFiles array and resolves each entry's path to a local absolute
 * path through the app config held by FinAppEnv. It marks files above 10 MiB as over the limit,
 * then passes the list with the isOverChoose flag to handleImages. Every failure ends in
 * handleFail, with an empty JSONObject when no result is given: a missing result, a missing
 * tempFiles key or no resolvable file. Cancel and activity-launch callbacks do nothing.
 */
package com.syvonix.lib.applet.modules.feedback.image

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

abstract class ChooseImageCallback(private val context: Context, maxImage: Int) : ICallback {
    override fun getEvent(): Event {
        return Event("chooseImage", JSONObject().toString())
    }

    abstract fun handleImages(list: List<ImageChooseFile>, over: Boolean)
    abstract fun handleFail(json: JSONObject)

    override fun onCancel(result: JSONObject) {

    }

    override fun onCancel() {

    }

    override fun onFail(result: JSONObject?) {
        handleFail(result ?: JSONObject())
    }

    override fun onFail() {
        handleFail(JSONObject())
    }

    override fun onSuccess(result: JSONObject?) {
        FLog.d("ChooseImageCallBack", "result = $result")
        if (result != null && result.has("tempFiles")) {
            val tempFiles = result.optJSONArray("tempFiles") ?: JSONArray()
            val isOverChoose = result.optBoolean("isOverChoose", false)
            val len = tempFiles.length()
            val imagePathList = ArrayList<ImageChooseFile>()
            for (i in 0 until len) {
                // Entries that are not JSON objects are skipped without failing the whole result.
                val child = tempFiles.optJSONObject(i) ?: continue
                if (child.has("path")) {
                    // If finContext or appConfig is null, path is null and the entry is dropped,
                    // as is an entry whose resolved path is empty.
                    val path = FinAppEnv.finContext
                        ?.appConfig
                        ?.getLocalFileAbsolutePath(context, child.optString("path"))
                    if (!path.isNullOrEmpty()) {
                        val file = File(path)
                        // The limit is 10,485,760 bytes. File.length() returns 0 for a file that
                        // does not exist, so such a file is kept and marked as not over the limit.
                        if (file.length() > 10 * 1024 * 1024) {
                            //超过10m
                            imagePathList.add(ImageChooseFile(file, true))
                        } else {
                            imagePathList.add(ImageChooseFile(file, false))
                        }
                    }
                }
            }
            if (imagePathList.isEmpty()) {
                // Reached when every entry was skipped, so subclasses see handleFail with an empty
                // object rather than an empty list.
                this.onFail()
            } else {
                handleImages(imagePathList, isOverChoose)
            }
        } else {
            this.onFail()
        }
    }

    override fun startActivity(intent: Intent) {
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
    }

}
