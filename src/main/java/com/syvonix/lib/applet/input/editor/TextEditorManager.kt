/*
 * Keeps the native single-line inputs and text areas of one page, each in its own map keyed by
 * inputId, and routes bridge calls to them. Show and showKeyboard calls create an editor on first
 * use. Update calls parse only the inputId to find the target, then pass the raw JSON on. Remove
 * calls drop the entry and detach its view on the UI thread. setCurrentEditor records the active
 * editor, which keyboard dismissal, selection and height events then use. When the keyboard closes
 * with no focused editor, the page offset tracked by adjustScroll is undone.
 */
package com.syvonix.lib.applet.input.editor

import android.app.Activity
import android.util.LongSparseArray
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.model.UpdateInputParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.model.ShowInputParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.KeyboardUtils
import org.json.JSONException
import org.json.JSONObject

internal class TextEditorManager(
    private val activity: Activity,
    private val pageContext: PageCore,
    private val viewContainer: PageCoreView
) : PageCoreController {
    /**
     * Total vertical scroll applied by adjustScroll, summed over calls so it can later be
     * reversed; for example, scrolling by 120 and then by -30 leaves 90.
     */
    var scrollY: Int = 0
    /**
     * Last translationY set on both the container and the WebView; 0f means there is nothing to
     * undo.
     */
    var translationYValue: Float = 0f

    /**
     * Editor last passed to setCurrentEditor. It is cleared when that editor is removed or on
     * onDestroy. Null means no editor for selection, dismissal or height events.
     */
    private var currentEditor: BaseTextEditor? = null

    override fun getScrolledDelta(): Int = scrollY

    override fun getPageCoreView(): PageCoreView = viewContainer

    /**
     * Input editors keyed by inputId, filled by showInput and showKeyboard and emptied by
     * removeNativeInput and onDestroy.
     */
    private val inputs by lazy { LongSparseArray<InputEditor>() }
    /**
     * Text-area handlers keyed by inputId, filled by showTextArea and showTextAreaKeyboard and
     * emptied by removeNativeTextArea and onDestroy.
     */
    private val textAreas by lazy { LongSparseArray<TextAreaHandler>() }

    override fun adjustScroll(translationY: Float?, scrollYBy: Int?) {
        // The !! throws if the page has no WebView. The container and the WebView get the same
        // translation and scroll so the views in the container stay aligned with the web page.
        val pageWebView = pageContext.pageWebView.webView!!
        if (translationY != null) {
            viewContainer.translationY = translationY
            pageWebView.translationY = translationY
            translationYValue = translationY
        }

        if (scrollYBy != null) {
            viewContainer.scrollBy(0, scrollYBy)
            pageWebView.scrollBy(0, scrollYBy)
            // Accumulated so that scheduleHeightChange can scroll back by the negative of the
            // total.
            scrollY += scrollYBy
        }
    }

    /**
     * Shares applyInputUpdate with updateNativeInput; only the method name reported in a failure
     * callback differs.
     */
    override fun updateInput(params: String?, callbackId: String?) {
        applyInputUpdate("updateInput", params, callbackId)
    }

    override fun updateNativeInput(params: String?, callbackId: String?) {
        applyInputUpdate("updateNativeInput", params, callbackId)
    }

    override fun updateNativeTextArea(params: String?, callbackId: String?) {
        applyTextAreaUpdate("updateNativeTextArea", params, callbackId)
    }

    override fun removeNativeInput(params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            callbackFailure("removeNativeInput", callbackId)
            return
        }

        // optLong yields 0 when inputId is absent, so a missing id is looked up as 0. A parse
        // error reports failure and leaves inputId null, so the block below is skipped.
        val inputId = try {
            JSONObject(params).optLong("inputId")
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFailure("removeNativeInput", callbackId)
            null
        }

        inputId?.also { id ->
            val inputEditor = inputs[id]
            if (inputEditor == null) {
                callbackFailure("removeNativeInput", callbackId)
                return
            }

            // The view removal is posted to the UI thread while the map entry is removed at once.
            // The lambda holds its own reference, so the view is still removed after the entry is
            // gone.
            activity.runOnUiThread {
                viewContainer.removeView(inputEditor.editText)
            }

            inputs.remove(id)

            // Focus is forgotten only if it was this editor, so later keyboard events are not
            // routed to a removed view.
            if (currentEditor == inputEditor) {
                currentEditor = null
            }
        }
    }

    override fun showTextArea(params: String?): TextEditorEditText? {
        val textParams = parseTextAreaParams(params)
        if (textParams != null) {
            val inputId = textParams.inputId
            if (inputId != null) {
                // An existing handler is returned unchanged, so params are applied only when it is
                // first created; a later call with new params does not reach it.
                val textAreaHandler = textAreas[inputId] ?: run {
                    // Created with true as the last argument, unlike showTextAreaKeyboard, which
                    // passes false and hands the params to show instead.
                    TextAreaHandler(pageContext, viewContainer, TextEditorEditText.InputType.TEXTAREA, inputId, true).also { newHandler ->
                        textAreas.put(inputId, newHandler)
                        newHandler.applyParams(textParams)
                    }
                }
                return textAreaHandler.editText
            }
        }
        return null
    }

    override fun removeNativeTextArea(params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            callbackFailure("removeNativeTextArea", callbackId)
            return
        }

        // Same id handling as removeNativeInput: an absent inputId reads as 0.
        val inputId = try {
            JSONObject(params).optLong("inputId")
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFailure("removeNativeTextArea", callbackId)
            null
        }

        if (inputId != null) {
            val textAreaHandler = textAreas[inputId]
            if (textAreaHandler == null) {
                callbackFailure("removeNativeTextArea", callbackId)
                return
            }

            activity.runOnUiThread {
                viewContainer.removeView(textAreaHandler.editText)
            }

            textAreas.remove(inputId)

            if (currentEditor == textAreaHandler) {
                currentEditor = null
            }
        }
    }

    override fun dismissKeyboard() {
        val editor = currentEditor?.editText
        // Nothing is hidden for an editor still in its pre-show state.
        if (editor != null && !editor.isPreShow()) {
            // A custom keyboard is hidden by the host, the system one through the input method
            if (editor.isCustomKeyboard()) {
                pageContext.host.getIDKeyboard().hide()
            } else {
                KeyboardUtils.hideKeyboard(activity)
            }
        }
    }

    override fun hideKeyboard() {
        val editor = currentEditor
        // Only a text area gets a confirm event; a current InputEditor is left as it is.
        if (editor is TextAreaHandler) {
            editor.sendConfirmEvent()
        }
    }

    override fun showInput(params: String?): TextEditorEditText? {
        val inputParams = parseInputParams(params)
        if (inputParams != null) {
            val inputId = inputParams.inputId
            if (inputId != null) {
                // As with text areas, an existing editor is reused without reapplying params.
                var inputEditor = inputs[inputId]
                if (inputEditor == null) {
                    inputEditor = InputEditor(pageContext, viewContainer, TextEditorEditText.InputType.INPUT, inputId, true)
                    inputs.put(inputId, inputEditor)
                    inputEditor.applyParams(inputParams)
                }
                return inputEditor.editText
            }
        }
        return null
    }

    override fun updateTextAreaBridge(params: String?, callbackId: String?) {
        // Same path as updateNativeTextArea, under a different failure name.
        applyTextAreaUpdate("textarea_updateInput", params, callbackId)
    }

    override fun showTextAreaKeyboard(params: String?, callbackId: String?) {
        val textParams = parseTextAreaParams(params)
        val inputId = textParams?.inputId
        // Missing or unparseable params, or params without an inputId, fail the call before any
        // editor is created.
        if (textParams == null || inputId == null) {
            callbackFailure("textarea_showKeyboard", callbackId)
            return
        }

        // A handler made here gets no applyParams; show receives the full params instead, and an
        // existing handler is reused.
        var handler = textAreas[inputId]
        if (handler == null) {
            handler = TextAreaHandler(pageContext, viewContainer, TextEditorEditText.InputType.TEXTAREA, inputId, false)
            textAreas.put(inputId, handler)
        }

        handler.show(textParams)

        // Success is reported as a JSON object holding only the inputId, for example
        // {"inputId":7}. Without a callbackId nothing is sent.
        if (!callbackId.isNullOrBlank()) {
            val result = JSONObject()
            try {
                result.put("inputId", inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            pageContext.invokeCallbackHandler(callbackId, result.toString())
        }
    }

    override fun showKeyboard(params: String?, callbackId: String?) {
        val inputParams = parseInputParams(params)
        val inputId = inputParams?.inputId
        if (inputParams == null || inputId == null) {
            callbackFailure("showKeyboard", callbackId)
            return
        }

        // Mirrors showTextAreaKeyboard for single-line inputs, including the false creation flag
        // and the inputId-only callback.
        var editor = inputs[inputId]
        if (editor == null) {
            editor = InputEditor(pageContext, viewContainer, TextEditorEditText.InputType.INPUT, inputId, false)
            inputs.put(inputId, editor)
        }

        editor.show(inputParams)

        if (!callbackId.isNullOrBlank()) {
            val result = JSONObject()
            try {
                result.put("inputId", inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            pageContext.invokeCallbackHandler(callbackId, result.toString())
        }
    }

    override fun setCurrentEditor(editor: BaseTextEditor) {
        this.currentEditor = editor
    }

    override fun getSelection(): Pair<Int, Int>? {
        val editor = currentEditor?.editText
        // Returns null both when there is no current editor and when its view has lost focus.
        if (editor == null || !editor.hasFocus()) {
            return null
        }
        return Pair(editor.selectionStart, editor.selectionEnd)
    }

    override fun getFocusedInputId(): Long {
        // -1 marks that no editor is current.
        return currentEditor?.editText?.inputId ?: -1
    }

    override fun onHeightAndOrientation(oldOrientation: Int, newOrientation: Int) {
        FLog.d(TAG, "onOrientationChanged $oldOrientation, $newOrientation")
        // The orientation is forwarded only when the check in runIfFocused passes; otherwise
        // nothing happens.
        runIfFocused({ editor ->
            editor?.onOrientationChanged(newOrientation)
        })
    }

    override fun scheduleHeightChange(
        height: Int,
        orientation: Int,
        isKeyboardShown: Boolean
    ) {
        FLog.d(TAG, "onKeyboardHeightChanged $height, $orientation, $isKeyboardShown")
        // With a focused editor, the new height goes to that editor. Otherwise a height of 0
        // resets the page: translationYValue 40f and scrollY 90 give adjustScroll(0f, -90), which
        // leaves scrollY at 0. A value already at zero is passed as null, so that part is skipped.
        runIfFocused({ editor ->
            editor?.onKeyboardHeightChanged(height)
        }) {
            // Keyboard closed without a focused editor: undo any page adjustment
            if (height == 0) {
                FLog.d(
                    TAG,
                    "onKeyboardHeightChanged adjustByTranslationY:$translationYValue adjustByScrollYBy:$scrollY",
                )
                adjustScroll(
                    if (translationYValue == 0f) null else 0f,
                    if (scrollY == 0) null else -scrollY,
                )
            }
        }
    }

    override fun onPause() {
        // Stops keyboard height events for this manager until onResume adds it back.
        pageContext.keyboardHeightProvider.removeListener(this)
    }

    override fun onResume() {
        pageContext.keyboardHeightProvider.addListener(this)
    }

    override fun onDestroy() {
        // Unregisters the manager and drops every editor reference and the focus.
        pageContext.keyboardHeightProvider.removeListener(this)
        inputs.clear()
        textAreas.clear()
        currentEditor = null
    }

    /**
     * Returns null for null or empty input and for JSON that Gson cannot map, logging the
     * exception. Callers treat null as failure.
     */
    private fun parseTextAreaParams(params: String?): ShowTextAreaParams? {
        return if (params.isNullOrEmpty()) {
            null
        } else {
            try {
                gSon.fromJson(params, ShowTextAreaParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Same contract for input params, except that blank strings are also rejected up front.
     */
    private fun parseInputParams(params: String?): ShowInputParams? {
        return if (params.isNullOrBlank()) {
            null
        } else {
            try {
                gSon.fromJson(params, ShowInputParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    private fun callbackFailure(errMsg: String, callbackId: String?) {
        // A failure is sent only when there is a callback to receive it. errMsg is the bridge
        // method name, wrapped by apiFailString.
        if (errMsg.isNotBlank() && !callbackId.isNullOrBlank()) {
            pageContext.invokeCallbackHandler(callbackId, apiFailString(errMsg))
        }
    }

    /**
     * The focus test is the Boolean returned by the current editor's editText.clearListeners(),
     * and that call is made on every invocation. The main action runs only when it returns true.
     * With no editor, or a false result, onNotFocused runs if one was given.
     */
    private fun runIfFocused(function: (BaseTextEditor?) -> Unit, onNotFocused: (() -> Unit)? = null) {
        if (currentEditor?.editText?.clearListeners() == true) {
            function(currentEditor)
        } else {
            onNotFocused?.invoke()
        }
    }

    /**
     * Parses params only to find the target by inputId, then passes the original string on so the
     * editor reads the other fields itself. Each failure path reports under the given method name.
     */
    private fun applyInputUpdate(method: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            callbackFailure(method, callbackId)
            return
        }

        val updateParams = try {
            gSon.fromJson(params, UpdateInputParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFailure(method, callbackId)
            null
        }

        updateParams?.also { updateParam ->
            val inputEditor = inputs[updateParam.inputId]
            if (inputEditor == null) {
                callbackFailure(method, callbackId)
                return
            }

            inputEditor.updateInput(params, callbackId)
        }
    }

    /**
     * Text-area counterpart of applyInputUpdate, looking up the target in textAreas.
     */
    private fun applyTextAreaUpdate(method: String, params: String?, callbackId: String?) {
        if (params.isNullOrBlank()) {
            callbackFailure(method, callbackId)
            return
        }

        val updateParams = try {
            gSon.fromJson(params, UpdateTextAreaParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            callbackFailure(method, callbackId)
            null
        }

        updateParams?.also { param ->
            val textAreaHandler = textAreas[param.inputId]
            if (textAreaHandler == null) {
                callbackFailure(method, callbackId)
                return
            }

            textAreaHandler.updateTextArea(params, callbackId)
        }
    }

    companion object {
        private const val TAG = "TextEditorManager"
    }
}
