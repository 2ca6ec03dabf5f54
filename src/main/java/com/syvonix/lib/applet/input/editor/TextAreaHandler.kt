/*
 * Drives a multi-line text area on top of the shared text editor base. It parses update and show
 * parameters, maps confirm types to keyboard actions, aligns text and reports sizes to the current
 * page. A keyboard action sends a confirm event carrying the combined height of the keyboard and
 * confirm bar. onDestroy reports changes in line count and then moves the editor. Heights reach
 * the page both in dp or px and in rpx. The properties object holds confirmType and
 * showConfirmBar: setup resets them, and showInput and updateParams overwrite them.
 */
package com.syvonix.lib.applet.input.editor

import android.text.SpannableString
import android.text.Spanned
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.ShowTextAreaParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.model.UpdateTextAreaParams
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.widget.LineHeightSpan
import org.json.JSONException
import org.json.JSONObject

internal class TextAreaHandler(
    pageCore: PageCore,
    pageWebView: PageCoreView,
    inputType: TextEditorEditText.InputType,
    delay: Long,
    compatMode: Boolean,
) : BaseTextEditor(
    pageCore, pageWebView, inputType, delay, compatMode
) {

    /**
     * Starts at -1, so the first line count seen always differs from it and is reported.
     */
    private var lastLineCount = -1

    companion object {
        const val TAG = "TextArea"
    }

    init {
        // setup ends by replacing confirmType with "return" and showConfirmBar with false,
        // whatever values the base had set.
        setup()
    }

    override fun updateParams(updateParamsStr: String?): UpdateParams? {
        return if (updateParamsStr.isNullOrEmpty()) {
            null
        } else {
            // A null or empty string returns null without parsing, and a parse failure is printed
            // and also gives null. Only showConfirmBar is copied into properties here, and only
            // when the JSON contains it.
            val updateParams: UpdateTextAreaParams? = try {
                gSon.fromJson(updateParamsStr, UpdateTextAreaParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (updateParams != null) {
                updateParams.showConfirmBar?.let { showConfirmBar ->
                    properties.showConfirmBar = showConfirmBar
                }
            }
            updateParams
        }
    }

    override fun setConfirmType(type: String?) {
        properties.confirmType = type.orDefault("return")
        // The when switches on the raw type, so "return", null and any value not listed all give
        // IME_ACTION_NONE. The no-extract-UI flag is always ORed in.
        editText.imeOptions = when (type) {
            "send" -> EditorInfo.IME_ACTION_SEND
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            "done" -> EditorInfo.IME_ACTION_DONE
            else -> EditorInfo.IME_ACTION_NONE
        } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
    }

    override fun setTextAlign(textAlign: String) {
        // Left, right and unknown values keep the text at the top; only center also centers it
        // vertically.
        when (textAlign) {
            "left" -> editText.gravity = Gravity.TOP or Gravity.START
            "center" -> editText.gravity = Gravity.CENTER
            "right" -> editText.gravity = Gravity.TOP or Gravity.END
            else -> editText.gravity = Gravity.TOP or Gravity.START
        }
    }

    override fun getEditorHeight(): Int {
        val viewHeight = editText.height
        val textHeight = editText.layout?.height ?: (hideKeyboard() * editText.lineHeight)
        val maxHeight = editText.maxHeight
        return if (maxHeight > 0) {
            viewHeight.coerceAtMost(textHeight.coerceAtMost(maxHeight))
        } else {
            viewHeight.coerceAtMost(textHeight)
        }
    }

    override fun setup() {
        super.setup()

        // Send, search, go and done consume the action and hide the keyboard unless confirmHold is
        // set. Every other action, such as next or none, still sends a confirm event but returns
        // false so the default handling runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_DONE
            ) {
                sendConfirmEvent()
                if (!properties.confirmHold) {
                    KeyboardUtils.hideKeyboard(activity)
                }
                true
            } else {
                sendConfirmEvent()
                false
            }
        }
        properties.confirmType = "return"
        properties.showConfirmBar = false
    }

    override fun isTextArea(): Boolean {
        // Whether the editor counts as a text area depends only on the showConfirmBar flag.
        return properties.showConfirmBar
    }

    override fun onDestroy() {
        // Reports only when the line count has changed since the last report, so repeated calls
        // with the same line count send nothing.
        val lineCount = editText.lineCount
        if (lastLineCount != lineCount) {
            lastLineCount = lineCount
            val lineHeight = editText.lineHeight
            val height = editText.layout?.height ?: (lastLineCount * lineHeight)
            // Pixels to rpx, where the screen is 750 rpx wide
            val heightRpx = (height * (750f / activity.windowWidth())).toInt()
            // Example: a height of 120 px on a 1080 px wide window gives 120 × 750 / 1080 = 83.3,
            // truncated to heightRpx 83.
            val params = JSONObject()
            params.put("inputId", editText.inputId)
            params.put("height", activity.pxToDp(height).toInt())
            params.put("heightRpx", heightRpx)
            params.put("lineCount", lastLineCount)
            params.put("lineHeight", activity.pxToDp(lineHeight).toInt())
            sendToCurrentPage("custom_event_onTextareaLineChange", params.toString())
            FLog.d(TAG, "custom_event_onTextareaLineChange : $params")
            // After reporting, the editor is repositioned for the current keyboard height, because
            // the text area's height may have changed.
            adjustTextEditorPositionDelayed(getKeyboardHeight())
        }
    }

    /**
     * Number of lines to size the text area by: the cursor's line when there are several lines, otherwise one.
     */
    fun hideKeyboard(): Int {
        var lines = 1
        if (editText.lineCount > 1) {
            // getLineForOffset is zero-based, hence the plus one. Without a layout lineNumber is 0
            // and lines stays 1.
            val lineNumber = editText.layout?.getLineForOffset(editText.selectionStart)?.plus(1) ?: 0
            if (lineNumber >= 1) {
                lines = lineNumber
            }
        }
        return lines
    }

    override fun sendConfirmEvent() {
        val confirmBar = host.textAreaConfirmBar
        // h covers the keyboard plus the confirm bar and is sent in raw pixels: 800 + 120 = 920
        // px, which on a 1080 px window is 638 rpx.
        val h = getKeyboardHeight() + confirmBar.height
        val hRpx = (h * (750f / activity.windowWidth())).toInt()
        val params = JSONObject()
        // A JSONException stops filling at the failing key, but the event is still sent with the
        // keys put so far.
        try {
            params.put("inputId", editText.inputId)
            params.put("height", h)
            params.put("heightRpx", hRpx)
            params.putOpt("cursor", editText.selectionStart)
            params.putOpt("value", editText.text.toString())
            params.put("lineCount", editText.lineCount)
            params.put("lineHeight", activity.pxToDp(editText.lineHeight).toInt())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendToCurrentPage("custom_event_onKeyboardConfirm", params.toString())
    }

    override fun setInputType(editText: TextEditorEditText, password: Boolean?, type: String?) {
        // Text areas are always multi-line. The password and type arguments are ignored.
        editText.isSingleLine = false
    }

    override fun applyShowStyle(params: ShowParams) {
        // The show style step for a text area only makes the editor multi-line.
        setInputType(editText)
    }

    fun updateTextArea(data: String?, callbackId: String?): UpdateTextAreaParams? {
        FLog.d(TAG, "updateTextArea $data, $callbackId")
        // applyUpdate's result is used only when it is an UpdateTextAreaParams. Otherwise nothing
        // is applied, no callback is invoked and null is returned.
        val params = applyUpdate(data, callbackId) as? UpdateTextAreaParams
        params?.let {
            it.autoHeight?.let { autoHeight ->
                setScrollBarEnabled(!autoHeight)
            }
            val json = JSONObject()
            try {
                json.put("inputId", it.inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The callback receives a JSON object that holds only the inputId.
            host.invokeCallbackHandler(callbackId, json.toString())
        }
        return params
    }

    override fun showInput(params: ShowParams) {
        super.showInput(params)
        if (params is ShowTextAreaParams) {
            // autoHeight true turns the scroll bar off; false turns it on.
            setScrollBarEnabled(!params.autoHeight)
            properties.showConfirmBar = params.showConfirmBar
            // With a line height, the default value is wrapped in a LineHeightSpan over its whole
            // length. The span is inclusive at both ends, so text typed at either edge takes it
            // too, and the converted height is also stored as a tag. Without a line height, plain
            // text is set.
            params.style.lineHeight?.let { lineHeightRawPx ->
                val lineHeight = activity.dpToPx(lineHeightRawPx.toDouble().toFloat())
                val defValue = params.defaultValue
                val spannableString = SpannableString(defValue)
                spannableString.setSpan(
                    LineHeightSpan(lineHeight),
                    0,
                    defValue.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                editText.setTag(R.id.fin_applet_line_height, lineHeight)
                editText.setText(spannableString)
            } ?: kotlin.run {
                editText.setText(params.defaultValue)
            }
        }
    }
}
