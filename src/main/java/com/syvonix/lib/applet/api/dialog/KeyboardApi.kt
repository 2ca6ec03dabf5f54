/*
 * Handles six keyboard and text-input bridge events for the applet's pages. The three update
 * events go through updateEditor, which finds the page core by "webviewId", passes the params as a
 * JSON string to its textEditorManager, and then reports success. Hiding the keyboard and reading
 * the selection act on the current page. showKeyboard toggles the soft input through
 * Bug5497Workaround.
 */
package com.syvonix.lib.applet.api.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.Bug5497Workaround
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

internal class KeyboardApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "KeyboardModule"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "hideKeyboard",
            "getSelectedTextRange",
            "updateInput",
            "showKeyboard",
            "updateNativeInput",
            "updateNativeTextArea"
        )
    }

    override fun invoke(event: String, params: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event params=$params")
        when (event) {
            "hideKeyboard" -> {
                hideKeyboard(callback)
            }
            "getSelectedTextRange" -> {
                getSelectedTextRange(callback)
            }
            "updateInput" -> {
                updateEditor(event, params, callback) {
                    it.textEditorManager.updateInput(params.toString(), null)
                }
            }
            "showKeyboard" -> {
                // This branch calls no callback.
                showKeyboard()
            }
            "updateNativeInput" -> {
                updateEditor(event, params, callback) {
                    it.textEditorManager.updateNativeInput(params.toString(), null)
                }
            }
            "updateNativeTextArea" -> {
                updateEditor(event, params, callback) {
                    it.textEditorManager.updateNativeTextArea(params.toString(), null)
                }
            }
        }
    }


    /**
     * Runs [actGetter] on the page core of the web view given by "webviewId",
     * then reports success for [event].
     */
    private fun updateEditor(
        event: String,
        params: JSONObject,
        callback: ICallback,
        actGetter: (PageCore) -> Unit
    ) {
        // getInt throws JSONException when "webviewId" is missing or not a number.
        val parsed = params.getInt("webviewId")
        // Success is reported only inside the block, so when no page core matches the id, the
        // callback is not called.
        host.withPageCore(parsed) {
            actGetter(it)
            callback.onSuccess(apiOk(event))
        }
    }

    private fun showKeyboard() {
        Bug5497Workaround.toggleSoftInput(host.activity)
    }

    private fun hideKeyboard(callback: ICallback) {
        // Each step is a safe call, so with no current page, page core or editor manager nothing
        // is dismissed, yet success is still reported.
        host.currentPage?.pageCore?.textEditorManager?.dismissKeyboard()
        callback.onSuccess(null)
    }

    private fun getSelectedTextRange(callback: ICallback) {
        val range: Pair<Int, Int>? = host.currentPage?.pageCore?.textEditorManager?.getSelection()
        // range is null when any link in the chain is null or getSelection returns null, and all
        // these cases are reported as "no focused input".
        if (range == null) {
            callback.fail("no focused input")
            return
        }
        // For example, a selection of (2, 5) answers {"start":2,"end":5}.
        callback.onSuccess(JSONObject().put("start", range.first).put("end", range.second))
    }

}
