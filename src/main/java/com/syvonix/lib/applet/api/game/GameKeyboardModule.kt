/*
 * Implements the game keyboard JS APIs. showGameKeyboard places an input bar at the bottom of the
 * activity's decor view, raises the soft keyboard and reports input, confirm, height and
 * completion events through gameManager.sendEvent. The bar is built lazily once and reused, and
 * whether it is attached to the decor view is the only record of whether the keyboard is showing.
 * Each showKeyboard call reconfigures the EditText, but it attaches the bar, the confirm listener
 * and the soft input only when the bar is not already attached; hideKeyboard undoes those steps. A
 * DebouncedHeightListener pads the bar above the keyboard and hides everything when the keyboard
 * goes away, and onPause also hides it.
 */
package com.syvonix.lib.applet.api.game

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.Keep

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.api.GsonJsApi
import com.syvonix.lib.applet.interfaces.api.JsApi
import com.syvonix.lib.applet.interfaces.api.JsonJsApi
import com.syvonix.lib.applet.interfaces.api.NoOpJsApi
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.pagehost.WebViewContainer
import com.syvonix.lib.applet.main.pagehost.holdKeyboard
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.dp2pxFloat
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.keyboard.DebouncedHeightListener

import org.json.JSONObject

internal class GameKeyboardModule(host: FinAppHomeActivity) : GameModuleBase(host) {

    private fun showKeyboard(params: ShowKeyboardParams) {
        val page = gameManager.currentPage
        if (page is WebViewContainer) {
            // This is set on every show and reset to null in hideKeyboard, so the two calls must
            // stay paired.
            page.webView.holdKeyboard = true
        }
        // The height listener is attached on every call, including repeat calls while the bar is
        // already showing, and is detached in hideKeyboard.
        keyboardWatchDog.attach(gameManager.keyboardHeightProvider)
        // An unknown confirmType falls back to the done action. IME_FLAG_NO_EXTRACT_UI keeps the
        // IME from replacing the game view with its fullscreen extract editor, for example in
        // landscape.
        input.imeOptions = when (params.confirmType) {
            "done" -> EditorInfo.IME_ACTION_DONE
            "next" -> EditorInfo.IME_ACTION_NEXT
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "go" -> EditorInfo.IME_ACTION_GO
            "send" -> EditorInfo.IME_ACTION_SEND
            else -> EditorInfo.IME_ACTION_DONE
        } or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.isSingleLine = !params.multiple
        // The filter is set before setText, so the default value is cut as well. With maxLength
        // 10, a 15-character defaultValue shows only its first 10 characters.
        input.filters = arrayOf(InputFilter.LengthFilter(params.maxLength))
        // Multi-line input grows to at most three lines and then scrolls.
        input.maxLines = 3
        input.setText(params.defaultValue)
        confirmButton.setText(confirmTypeLabels[params.confirmType] ?: R.string.fin_applet_game_input_button_done)
        // In single-line mode the IME action key confirms, so the button is hidden. In multiple
        // mode the button is the only way to confirm.
        confirmButton.visibility = if (params.multiple) View.VISIBLE else View.GONE
        input.setOnEditorActionListener { _, _, _ ->
            if (!params.multiple) {
                handleConfirm(params.confirmHold)
                // Returning true consumes the action. In multiple mode false lets the editor's
                // default handling run.
                true
            } else false
        }
        // Removing before adding keeps repeat show calls from registering the watcher twice and
        // sending each onKeyboardInput event twice.
        input.removeTextChangedListener(textWatcher)
        input.addTextChangedListener(textWatcher)
        confirmButton.setOnClickListener {
            handleConfirm(params.confirmHold)
        }
        // The input bar is attached to the window only once
        if (isKeyboardShowing()) return
        // The listener is registered once per showing and removed in hideKeyboard, which keeps
        // registrations balanced.
        gameManager.addListener(onConfirmListener)
        (activity.window.decorView as ViewGroup).addView(inputLayout)
        KeyboardUtils.showSoftInput(input)
    }

    private fun handleConfirm(hold: Boolean) {
        val params = JSONObject()
            .put("value", input.text.toString())
            .toString()
        gameManager.sendEvent("onKeyboardConfirm", params)
        // When confirmHold is true, the bar stays open after the confirm event and the user can
        // keep typing.
        if (!hold) {
            hideKeyboard()
        }
    }

    private fun hideKeyboard() {
        val page = gameManager.currentPage
        if (page is WebViewContainer) {
            page.webView.holdKeyboard = null
        }
        // Cleanup before the guard runs even when the bar is not attached, so a stale hold flag or
        // listener is cleared either way.
        keyboardWatchDog.detach()
        if (!isKeyboardShowing()) return
        var params = JSONObject()
            .put("height", 0)
            .toString()
        gameManager.sendEvent("onKeyboardHeightChange", params)
        params = JSONObject()
            .put("value", input.text.toString())
            .toString()
        gameManager.sendEvent("onKeyboardComplete", params)
        gameManager.removeListener(onConfirmListener)
        // The watcher is removed before the text is cleared. The bar is still attached at that
        // point, so clearing with the watcher in place would send an empty onKeyboardInput.
        input.removeTextChangedListener(textWatcher)
        input.clearFocus()
        input.text = null
        (activity.window.decorView as ViewGroup).removeView(inputLayout)
        KeyboardUtils.hideSoftInput(activity, input)
    }

    // The input bar counts as showing while it is attached to the decor view
    private fun isKeyboardShowing(): Boolean {
        return (activity.window.decorView as ViewGroup).indexOfChild(inputLayout) >= 0
    }

    /**
     * gameManager calls this with a flag, and only true hides the bar.
     */
    private val onConfirmListener = { shouldHide: Boolean ->
        if (shouldHide) {
            hideKeyboard()
        }
    }

    /**
     * Built on first use. input and confirmButton are looked up by id inside this same tree, so
     * all three share one view hierarchy.
     */
    private val inputLayout: FrameLayout by lazy {
        createInputLayout()
    }

    private val input: EditText by lazy {
        inputLayout.findViewById<EditText>(R.id.fin_game_input)
    }

    private val confirmButton: TextView by lazy {
        inputLayout.findViewById<TextView>(R.id.fin_game_input_confirm_button)
    }

    private val keyboardWatchDog: DebouncedHeightListener by lazy {
        object : DebouncedHeightListener() {
            override fun onKeyboardHidden(height: Int) {
                hideKeyboard()
            }

            override fun onKeyboardShown(height: Int) {
                // Bottom padding equal to the keyboard height lifts the inner row, which is pinned
                // to the bottom, so it sits just above the keyboard.
                inputLayout.setPadding(0, 0, 0, height)
                val params = JSONObject()
                    .put("height", height)
                    .toString()
                gameManager.sendEvent("onKeyboardHeightChange", params)
            }
        }
    }

    private val textWatcher: TextWatcher by lazy {
        object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // No input events are sent while the bar is detached. This covers setText in
                // showKeyboard on first show and updateGameKeyboard calls made while hidden.
                if (isKeyboardShowing()) {
                    val params = JSONObject()
                        .put("value", s.toString())
                        .toString()
                    gameManager.sendEvent("onKeyboardInput", params)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
    }

    private fun createInputLayout(): FrameLayout {
        // The outer FrameLayout fills the decor view, and the row inside is placed at its bottom.
        val result = FrameLayout(activity)

        val inputLayout = LinearLayout(activity).apply {
            id = R.id.fin_game_input_layout
            setBackgroundColor(context.resources.getColor(R.color.color_eaeaea))
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            isBaselineAligned = false
            setVerticalGravity(Gravity.BOTTOM)
            setPadding(
                16.dp2px(context),
                8.dp2px(context),
                8.dp2px(context),
                8.dp2px(context)
            )
        }

        val input = EditText(activity).apply {
            id = R.id.fin_game_input
            background = GradientDrawable().apply {
                // Two equal gradient colours give a solid white fill with rounded corners.
                colors = intArrayOf(Color.WHITE, Color.WHITE)
                cornerRadius = 8.dp2pxFloat(context)
            }
            setPadding(
                8.dp2px(context),
                8.dp2px(context),
                8.dp2px(context),
                8.dp2px(context)
            )
        }

        val confirmButton = TextView(activity).apply {
            id = R.id.fin_game_input_confirm_button
            background = GradientDrawable().apply {
                val buttonColor = context.resources.getColor(R.color.color_4285f4)
                colors = intArrayOf(buttonColor, buttonColor)
                cornerRadius = 4.dp2pxFloat(context)
            }
            setPadding(
                16.dp2px(context), 8.dp2px(context),
                16.dp2px(context), 8.dp2px(context)
            )
            setTextColor(Color.WHITE)
            // Hidden by default. showKeyboard sets the visibility on each call.
            visibility = View.GONE
        }

        inputLayout.addView(input, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Weight 1 lets the input take whatever width the button leaves.
            weight = 1f
        })
        inputLayout.addView(confirmButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = 8.dp2px(activity)
            bottomMargin = 4.dp2px(activity)
        })

        result.addView(inputLayout, FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        ))
        return result
    }

    /**
     * Label lookup for the confirm button. Any type missing here falls back to the done label in
     * showKeyboard.
     */
    private val confirmTypeLabels = mapOf(
        "done" to R.string.fin_applet_game_input_button_done,
        "next" to R.string.fin_applet_game_input_button_next,
        "search" to R.string.fin_applet_game_input_button_search,
        "go" to R.string.fin_applet_game_input_button_go,
        "send" to R.string.fin_applet_game_input_button_send
    )

    /**
     * Each handler catches any Throwable, prints it and reports it through callback.onFail, so an
     * error never reaches the caller as an exception.
     */
    private val apiHandlers: Map<String, JsApi> = mapOf(
        "showGameKeyboard" to object : GsonJsApi<ShowKeyboardParams>(ShowKeyboardParams::class.java) {
            override fun invokeAsync(service: String, params: ShowKeyboardParams, callback: ICallback) {
                try {
                    showKeyboard(params)
                    callback.onSuccess(apiOk(service))
                } catch (error: Throwable) {
                    error.printStackTrace()
                    callback.onFail(apiFail(service, error))
                }
            }
        },
        "updateGameKeyboard" to object : JsonJsApi() {
            override fun invokeAsync(service: String, params: JSONObject, callback: ICallback) {
                try {
                    // This works whether or not the bar is showing, and a missing value key gives
                    // optString's default.
                    input.setText(params.optString("value"))
                    // The cursor is moved to the end of the replaced text.
                    input.setSelection(input.text.length)
                    callback.onSuccess(apiOk(service))
                } catch (error: Throwable) {
                    error.printStackTrace()
                    callback.onFail(apiFail(service, error))
                }
            }
        },
        "hideGameKeyboard" to object : NoOpJsApi() {
            // The raw params string is ignored, and hiding when nothing is shown still reports
            // success.
            override fun invoke(service: String, params: String, callback: ICallback) {
                try {
                    hideKeyboard()
                    callback.onSuccess(apiOk(service))
                } catch (error: Throwable) {
                    error.printStackTrace()
                    callback.onFail(apiFail(service, error))
                }
            }
        }
    )

    override fun getHandlers(): Map<String, JsApi> = apiHandlers

    override fun onPause() {
        super.onPause()
        // Without this check, hideKeyboard would still reset the hold flag and detach the height
        // listener before its own guard returns.
        if (isKeyboardShowing()) {
            hideKeyboard()
        }
    }

    @Keep
    data class ShowKeyboardParams(
        val defaultValue: String?,
        val multiple: Boolean,
        val maxLength: Int,
        val confirmHold: Boolean,
        val confirmType: String
    )

}
