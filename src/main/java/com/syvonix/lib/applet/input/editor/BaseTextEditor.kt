/*
 * Overlays a native text editor on a web page and keeps it in step with the page. setup() must run
 * first: it adds the EditText to the container, installs the key, focus and length-filter
 * listeners, and marks the first focus as pending. show, applyParams and applyUpdate then copy
 * style, placeholder, text and selection from parsed parameters and can request focus. Focus and
 * keyboard-height changes flow through onKeyboardShow, onInputComplete and
 * adjustTextEditorPositionDelayed, which works out how far the page must shift so the input sits
 * above the keyboard and hands that to the controller's adjustScroll. Events go out as JSON to the
 * page bridge, and value changes also go to the service bridge.
 */
package com.syvonix.lib.applet.input.editor

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.PlaceholderStyle
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.pxToDp
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.keyboard.IDKeyboard
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.LineHeightSpan
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Subclasses supply parsing of update strings, input type, confirm type, text alignment, editor
 * height and the show-time style; this base class holds the shared focus, keyboard and layout
 * logic that uses them.
 */
internal abstract class BaseTextEditor(
    val host: PageCore,
    private val container: PageCoreView,
    private val inputType: TextEditorEditText.InputType,
    private val inputId: Long,
    val compatMode: Boolean
) {
    /**
     * Set only by applyStyle. adjustPageScroll reads it whenever a height above 0 arrives, so a
     * style must have been applied through showInput or applyUpdate before then, or the lateinit
     * read throws.
     */
    lateinit var mStyle: Style
    /**
     * Set true at the end of setup; the first focusEditor call sees it, defers focus by 300 ms and
     * clears it.
     */
    private var initialFocusPending = false
    val activity: FragmentActivity = host.activity
    /**
     * When false, adjustPageTranslation does not push the page up for an open keyboard, but the
     * reset branch for a closed keyboard still runs.
     */
    private var adjustPosition = true

    /**
     * Built lazily with the text-area theme wrapped around the activity. The first access, in
     * setup, creates it.
     */
    internal val editText: TextEditorEditText by lazy {
        TextEditorEditText(
            ContextThemeWrapper(activity, R.style.FinAppletTextAreaStyle),
            host,
            inputId,
            inputType,
            compatMode
        )
    }
    val gSon: Gson by lazy { Gson() }
    /**
     * Main-thread handler used only by adjustTextEditorPositionDelayed to run page placement after
     * a delay.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Text watcher whose notifications are switched off around programmatic text changes and while
     * the editor is unfocused.
     */
    private val textEditorWatcher by lazy { TextEditorWatcher(this) }
    /**
     * Key code of the last key-down event, or -1 when none is pending; sendKeyboardValue reads it
     * to add keyCode 8 and then resets it.
     */
    private var lastKeyCode = -1

    private val pageWebView: PageWebView get() = host.pageWebView
    /**
     * Uses !!, so any placement call throws if the page web view has no inner view.
     */
    private val pageInnerView: View get() = pageWebView.webView!!
    private val textEditorManager: PageCoreController get() = host.textEditorManager
    val properties by lazy { InputProperties() }
    val keyboard: IDKeyboard get() = host.host.getIDKeyboard()

    abstract fun onDestroy()
    abstract fun setInputType(
        editText: TextEditorEditText,
        password: Boolean? = null,
        type: String? = null
    )
    abstract fun getEditorHeight(): Int
    abstract fun updateParams(params: String?): UpdateParams?
    abstract fun isTextArea(): Boolean
    abstract fun applyShowStyle(params: ShowParams)
    abstract fun setConfirmType(confirmType: String?)
    abstract fun setTextAlign(textAlign: String)

    /**
     * Must run before show or update. The full-size FrameLayout params added here are what
     * applyStyle later casts and edits.
     */
    open fun setup() {
        container.addView(
            editText,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        editText.isVerticalScrollBarEnabled = false
        editText.setPadding(0, 0, 0, 0)
        editText.setOnFocusChangeListener { _, hasFocus -> onFocusChange(hasFocus) }
        editText.addTextChangedListener(textEditorWatcher)
        // Acts only on key-down. Backspace on empty text, or with the caret at position 0, is
        // reported at once with del = true. Returning false lets the EditText still handle the
        // key.
        editText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                lastKeyCode = keyCode
                if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                    val text: CharSequence = editText.text
                    if (text.isEmpty() || editText.selectionStart == 0) {
                        sendKeyboardValue(text.toString(), true)
                    }
                }
            }
            false
        }
        // Fires when the length filter reports input. With maxLength 10 and a text already 10
        // long, the page still receives the full value even though the extra characters are
        // dropped.
        editText.setOnFilterListener(object : FilterEditText.LengthFilter.OnFilterListener {
            override fun onFilter(source: CharSequence, count: Int) {
                val maxLength = editText.getMaxLength()
                if (maxLength > 0) {
                    val text: CharSequence? = editText.text
                    if (text != null && text.length >= maxLength) {
                        sendKeyboardValue(text.toString(), false)
                    }
                }
            }
        })
        initialFocusPending = true
    }

    /**
     * Rewrites the text only when the value or a textarea line height really changes. A value
     * equal to the current text counts as unchanged. A lineHeight of 20 dp at density 2 gives 40
     * px, and if the stored tag is already 40 the line height counts as unchanged too.
     */
    private fun updateInputValue(params: UpdateParams) {
        val value = params.value
        var valueChanged = value != null
        if (valueChanged && value == editText.text?.toString()) {
            FLog.d(TAG, "updateInputValueAndLineHeight value equals")
            valueChanged = false
        }
        val lineHeight = params.style?.lineHeight

        var lineHeightChanged =
            lineHeight != null && inputType == TextEditorEditText.InputType.TEXTAREA
        val newLineHeightPx = if (lineHeightChanged) {
            val lineHeightPx = activity.dpToPx(lineHeight!!.toFloat())
            val lastLineHeightPx = editText.getTag(R.id.fin_applet_line_height) as? Int
            if (lastLineHeightPx != null && lineHeightPx == lastLineHeightPx) {
                lineHeightChanged = false
            }
            if (lineHeightChanged && value == null && editText.text == null) {
                lineHeightChanged = false
            }
            lineHeightPx
        } else {
            0
        }
        if (!valueChanged && !lineHeightChanged) {
            return
        }

        // The watcher is muted so that clearing and re-appending text here sends no value events
        // back to the page.
        textEditorWatcher.disableNotify()
        // When only the line height changes, the current text is kept so it can be wrapped again
        // in the new span.
        val text = if (lineHeightChanged && value == null) {
            editText.text.toString()
        } else {
            null
        }
        editText.text.clear()
        if (lineHeightChanged) {
            val finalText = value ?: text.nullToEmpty()
            val span = SpannableString(finalText)
            // INCLUSIVE_INCLUSIVE lets text typed later at either end of the span also take the
            // line height.
            span.setSpan(
                LineHeightSpan(newLineHeightPx),
                0,
                finalText.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            // Records the applied pixel height so the next update can compare against it.
            editText.setTag(R.id.fin_applet_line_height, newLineHeightPx)
            editText.append(span)
        } else {
            // This branch is reached only when valueChanged is true, so value is non-null here.
            editText.append(value)
        }
        textEditorWatcher.enableNotify()
    }

    /**
     * A false result from clearListeners stops all handling. On gaining focus the editor becomes
     * current, is marked pre-show, unmutes the watcher, binds the custom keyboard if one is used,
     * pushes the hold flag and shows the keyboard; a keyboard that is already open is reported at
     * once and the page is re-placed after 20 ms. On losing focus the keyboard is hidden unless
     * held, completion is reported, the watcher is muted and the view is hidden.
     */
    private fun onFocusChange(hasFocus: Boolean) {
        val inputId = editText.inputId
        val clearListeners = editText.clearListeners()
        FLog.d(TAG, "onFocusChange $inputId, $clearListeners, $hasFocus")
        if (!clearListeners) {
            return
        }
        if (hasFocus) {
            textEditorManager.setCurrentEditor(this)
            editText.markPreShow()
            textEditorWatcher.enableNotify()
            if (editText.isCustomKeyboard()) {
                keyboard.setEditText(editText)
            }
            setHoldKeyboard(properties.holdKeyboard)
            refreshKeyboardState()
            val keyboardHeight = getKeyboardHeight()
            if (keyboardHeight > 0) {
                onKeyboardShow(keyboardHeight)
                adjustTextEditorPositionDelayed(keyboardHeight, 20)
            }
        } else {
            if (!properties.holdKeyboard) {
                hideKeyboard()
            }
            onInputComplete()
            textEditorWatcher.disableNotify()
            editText.visibility = View.GONE
        }
    }

    /**
     * On Android Q and later, with both the system in dark mode and the app's darkMode config set,
     * a black colour matching the regex, such as "#000000" or "#80000000", is replaced by
     * "#FFFFFF", dropping any alpha; every other colour is parsed unchanged.
     */
    private fun parseThemeColor(color: String): Int {
        var themedColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val dark = ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
            val darkMode = host.host.appConfig.darkMode
            val regex = Regex("^#\\w{0,2}0{6}$")
            if (dark && darkMode && regex.matches(themedColor)) {
                themedColor = "#FFFFFF"
            }
        }
        return ColorUtil.parseColor(themedColor)
    }

    /**
     * Guarded by isShow, so events go out only while the editor is not yet marked shown. The host
     * gets the raw pixel height; the page gets the height plus the accessory or confirm-bar
     * height, in dp. For example, 800 px plus a 100 px accessory gives 900 px, which is 360 dp at
     * density 2.5.
     */
    private fun onKeyboardShow(height: Int) {
        if (!editText.isShow()) {
            editText.markShow()
            val inputId = editText.inputId
            val cursor = editText.selectionStart
            val value = editText.text?.toString().nullToEmpty()
            host.onKeyboardHeightChanged(inputId, height, isTextArea())
            val adjustedHeight = adjustKeyboardHeight(height)
            val dpHeight = activity.pxToDp(adjustedHeight).toInt()
            sendKeyboardHeightEvent(inputId, dpHeight, cursor, value)
            sendKeyboardEvent("custom_event_onKeyboardShow", inputId, dpHeight)
        }
    }

    /**
     * -1 means "not given" for cursor and selection. A cursor below 0 or past the text end puts
     * the caret at the end. With focus and text length 5, selectionStart 2 and selectionEnd 9
     * select 2..5. With start 7 and end 3, the caret goes to 3. With focus false, only the cursor
     * rule applies.
     */
    private fun updateSelection(focus: Boolean) {
        val cursor = properties.cursor
        val selectionStart = properties.selectionStart
        val selectionEnd = properties.selectionEnd
        val endPosition = editText.length()
        // 光标位置无效时移到末尾
        val selectCursor = {
            if (cursor < 0 || cursor > endPosition) {
                editText.setSelection(endPosition)
            } else {
                editText.setSelection(cursor)
            }
        }
        if (focus) {
            if (selectionStart == -1) {
                selectCursor()
            } else if (selectionStart < -1 || selectionStart > endPosition) {
                if (selectionEnd < 0 || selectionEnd > endPosition) {
                    editText.setSelection(endPosition)
                } else {
                    editText.setSelection(selectionEnd)
                }
            } else if (selectionEnd < 0 || selectionEnd > endPosition) {
                editText.setSelection(selectionStart, endPosition)
            } else {
                editText.setSelection(selectionStart, selectionEnd)
            }
        } else {
            selectCursor()
        }
    }

    /**
     * Hides whichever keyboard this editor uses, then re-places the page after 20 ms only when the
     * measured height is already 0.
     */
    private fun hideKeyboard() {
        if (editText.isCustomKeyboard()) {
            keyboard.hide()
        } else {
            KeyboardUtils.hideKeyboard(activity)
        }
        val keyboardHeight = getKeyboardHeight()
        if (keyboardHeight == 0) {
            adjustTextEditorPositionDelayed(keyboardHeight, 20)
        }
    }

    /**
     * Runs only in the shown or pre-show state. It sends a zero-height event with cursor and
     * value, then the complete event, and then clears the host's hold and text-area state for this
     * input.
     */
    private fun onInputComplete() {
        if (editText.isShow() || editText.isPreShow()) {
            editText.markComplete()
            val inputId = editText.inputId
            val cursor = editText.selectionStart
            val value = editText.text?.toString().nullToEmpty()
            sendKeyboardHeightEvent(inputId, 0, cursor, value)
            sendKeyboardEvent("custom_event_onKeyboardComplete", inputId, 0, cursor, value)
            host.clearHoldKeyboard()
            host.clearTextAreaAndKeyboard(editText.inputId)
        }
    }

    /**
     * The custom keyboard and the system soft input are mutually exclusive: showing the system one
     * first hides the custom one.
     */
    private fun refreshKeyboardState() {
        if (editText.isCustomKeyboard()) {
            keyboard.show()
        } else {
            keyboard.hide()
            KeyboardUtils.showSoftInput(editText)
        }
    }

    /**
     * SOFT_INPUT_ADJUST_NOTHING keeps the system from resizing or panning the window, so placement
     * is left to adjustPageScroll and the controller.
     */
    private fun prepareWindow() {
        host.closeHtmlWebLayer()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // (a translucent window's flags follow a full-screen video: waits for the activity's
        // hasTranslucentFlag/setWindowFlags, in no file)
        // if (activity.hasTranslucentFlag()) {
        //     activity.setWindowFlags(
        //         hideNavigationBar = PlayerWindowManager.isInFullscreenMode()
        //     )
        // }
    }

    /**
     * Returns null, with nothing else applied, when parsing fails. prepareWindow runs before the
     * id check, so an update for another input still changes the soft input mode. Text is replaced
     * before cursor and selection are stored, and focus comes last, so updateSelection sees the
     * new length and positions.
     */
    open fun applyUpdate(path: String?, params: String?): UpdateParams? {
        FLog.d(TAG, "update $path, $params")
        val result = updateParams(path) ?: return null

        prepareWindow()

        val inputId = result.inputId
        if (editText.inputId != inputId) {
            return null
        }

        result.adjustPosition?.let {
            adjustPosition = it
        }

        // Only a new style: the stored text is re-applied with it. Same text: it is re-applied
        // only if a different style comes along. New text: it is applied with the given style, or
        // else with the stored one.
        val placeholder = result.placeholder
        val placeholderStyle = result.placeholderStyle
        if (placeholder != null || placeholderStyle != null) {
            if (placeholder == null) {
                if (placeholderStyle != properties.placeholderStyle) {
                    properties.placeholder?.let {
                        applyPlaceholder(it, placeholderStyle)
                    }
                }
            } else if (placeholder == properties.placeholder) {
                if (placeholderStyle != null && placeholderStyle != properties.placeholderStyle) {
                    applyPlaceholder(placeholder, placeholderStyle)
                }
            } else {
                applyPlaceholder(placeholder, placeholderStyle ?: properties.placeholderStyle)
            }
        }
        result.holdKeyboard?.let { setHoldKeyboard(it) }
        result.confirmHold?.let { properties.confirmHold = it }
        result.confirmType?.let { setConfirmType(it) }
        result.style?.let { applyStyle(it) }

        updateInputValue(result)

        result.cursor?.let { properties.cursor = it.toInt() }
        result.selectionStart?.let { properties.selectionStart = it.toInt() }
        result.selectionEnd?.let { properties.selectionEnd = it.toInt() }
        result.data?.let { properties.data = it }

        result.maxLength?.let { editText.setMaxLength(it.toInt()) }
        result.disabled?.let { setEnabledState(it) }

        result.focus?.let {
            if (it) {
                focusEditor(true)
            } else {
                // Clearing focus goes through the focus listener, which hides the keyboard unless
                // held and reports completion.
                editText.clearFocus()
            }
        }
        return result
    }

    /**
     * The custom keyboard's height counts only while it is VISIBLE, otherwise it is 0. The system
     * keyboard's height comes from the host's provider.
     */
    internal fun getKeyboardHeight(): Int {
        return if (editText.isCustomKeyboard()) {
            val visibility = keyboard.visibility
            if (visibility == View.VISIBLE) {
                keyboard.keyboardHeight
            } else {
                0
            }
        } else {
            host.keyboardHeightProvider.getKeyboardHeight()
        }
    }

    private fun setEnabledState(disabled: Boolean) {
        val enabled = !disabled
        editText.isEnabled = enabled
        editText.isClickable = enabled
        editText.isLongClickable = enabled
    }

    /**
     * A visible accessory bar takes priority over the text-area confirm bar; a height of 0 or less
     * returns 0 with no bar added.
     */
    private fun adjustKeyboardHeight(height: Int): Int {
        return if (height > 0) {
            val naBarHeight = host.keyboardAccessoryManager.getKeyboardAccessoryHeight()
            when {
                naBarHeight > 0 -> height + naBarHeight
                isTextArea() -> height + host.textAreaConfirmBarManager.getBarHeight()
                else -> height
            }
        } else {
            0
        }
    }

    private fun setTextColor(color: String) {
        editText.setTextColor(parseThemeColor(color))
    }

    /**
     * Always stored. It reaches the host only while focused, because onFocusChange pushes the
     * stored value again when focus arrives.
     */
    private fun setHoldKeyboard(hold: Boolean) {
        properties.holdKeyboard = hold
        if (editText.hasFocus()) {
            host.setHoldKeyboard(hold)
        }
    }

    /**
     * Works in root-view pixels. With offsetTop, the input's top inside the web view is offsetTop
     * minus the inner scrollY. An input whose bottom is above the web view scrolls back into view,
     * and one whose top lies below the root bottom is scrolled up to sit just above it. The
     * push-up is then the keyboard area, plus a gap of up to marginBottom, minus the space below
     * the input, and it is compared with the keyboard's overlap of the web view.
     */
    private fun adjustPageScroll(height: Int) {
        fun adjust(keyboardExtensionHeight: Int) {
            val rootViewHeight = host.host.rootView().height
            val pageWebViewLocationYOnScreen = IntArray(2)
            pageWebView.getLocationOnScreen(pageWebViewLocationYOnScreen)
            val pageWebViewTopToRootViewTop = pageWebViewLocationYOnScreen[1]
            val inputContentHeight = getEditorHeight()

            var inputTopToPageWebViewTop: Int
            val offsetTop = mStyle.offsetTop
            if (offsetTop != null) {
                val pageWebViewInnerViewYOffset = pageInnerView.scrollY
                // 页面内的选框距离pageWebViewInnerView顶部的距离
                inputTopToPageWebViewTop = activity.dpToPx(offsetTop) - pageWebViewInnerViewYOffset
                val pageWebViewTopToRootViewBottom = rootViewHeight - pageWebViewTopToRootViewTop
                val inputBottomToPageWebViewTop = inputTopToPageWebViewTop + inputContentHeight
                // The input is fully above the visible area: scroll back by the whole scrollY, or
                // by at most maxScrollHeight.
                if (inputBottomToPageWebViewTop < 0) {
                    val maxScrollHeight =
                        -inputBottomToPageWebViewTop + pageWebViewTopToRootViewBottom
                    if (pageWebViewInnerViewYOffset < maxScrollHeight) {
                        pageInnerView.scrollBy(0, -pageWebViewInnerViewYOffset)
                        inputTopToPageWebViewTop += pageWebViewInnerViewYOffset
                    } else {
                        pageInnerView.scrollBy(0, -maxScrollHeight)
                        inputTopToPageWebViewTop = pageWebViewTopToRootViewBottom - inputContentHeight
                    }
                } else if (inputTopToPageWebViewTop <= pageWebViewTopToRootViewBottom) {
                    // 相对合理位置
                    if (inputBottomToPageWebViewTop > pageWebViewTopToRootViewBottom) {
                        FLog.d(TAG, "inputBottomToPageWebViewTop > pageWebViewTopToRootViewBottom")
                    } else {
                        FLog.d(TAG, "inputBottomToPageWebViewTop <= pageWebViewTopToRootViewBottom")
                    }
                } else {
                    // 选框（选框在滚动后）底部，滚动到pageWebview底部-输入框高度位置
                    pageInnerView.scrollBy(
                        0,
                        inputBottomToPageWebViewTop - pageWebViewTopToRootViewBottom
                    )
                    inputTopToPageWebViewTop = pageWebViewTopToRootViewBottom - inputContentHeight
                }
            } else {
                inputTopToPageWebViewTop = activity.dpToPx(mStyle.top)
            }

            val pageWebViewInnerViewHeight = pageInnerView.height

            // 光标间隔
            val cursorSpacing = activity.dpToPx(mStyle.marginBottom).toFloat()
            // 光标距离键盘区域
            val cursorSpacingToKeyboardArea = max(
                0f, min(
                    (pageWebViewInnerViewHeight - inputTopToPageWebViewTop - inputContentHeight).toFloat(),
                    cursorSpacing
                )
            )
            val keyboardHeight = height + keyboardExtensionHeight
            // 键盘区域
            val keyboardAreaHeight = keyboardHeight + cursorSpacingToKeyboardArea
            // 输入框距离顶部的距离
            val inputTopToRootViewTop = (inputTopToPageWebViewTop + pageWebViewTopToRootViewTop).toFloat()
            val inputBottomToRootViewBottom = rootViewHeight - inputTopToRootViewTop - inputContentHeight
            val maxTranslationY = max(
                keyboardAreaHeight - inputBottomToRootViewBottom,
                0f
            )
            val pageWebViewBottomToRootViewBottom =
                rootViewHeight - pageWebViewTopToRootViewTop - pageWebViewInnerViewHeight
            val translationY = max(
                keyboardHeight - pageWebViewBottomToRootViewBottom,
                0
            ).toFloat()
            adjustPageTranslation(maxTranslationY, translationY)
            FLog.d(
                TAG,
                "pageWebViewLocationYOnScreen: $pageWebViewTopToRootViewTop" +
                        "\npagWebViewTopToRootViewTop: $pageWebViewTopToRootViewTop" +
                        "\npageWebViewBottomToRootViewBottom: $pageWebViewBottomToRootViewBottom" +
                        "\npageWebViewInnerViewHeight: $pageWebViewInnerViewHeight" +
                        "\ninputTopToPageWebViewTop: $inputTopToPageWebViewTop" +
                        "\ninputTopToRootViewTop: $inputTopToRootViewTop" +
                        "\ninputContentHeight: $inputContentHeight" +
                        "\ninputBottomToRootViewBottom: $inputBottomToRootViewBottom" +
                        "\ncursorSpacing: $cursorSpacing" +
                        "\ncursorSpacingToKeyboardArea: $cursorSpacingToKeyboardArea" +
                        "\nheight: $height" +
                        "\nkeyboardExtensionHeight: $keyboardExtensionHeight" +
                        "\nkeyboardAreaHeight: $keyboardAreaHeight" +
                        "\nmaxTranslationY: $translationY" +
                        "\npushUpDistance: $maxTranslationY"
            )
        }

        // The extension height is the visible accessory's height, else the confirm bar's height
        // for a text area, else 0. A height of 0 or less skips measuring and goes straight to the
        // reset branch.
        if (height > 0) {
            val keyboardAccessory = host.keyboardAccessoryManager.getKeyboardAccessory(editText.inputId)
            if (keyboardAccessory != null && keyboardAccessory.visibility == View.VISIBLE) {
                adjust(keyboardAccessory.height)
                return
            }
            if (isTextArea()) {
                adjust(host.textAreaConfirmBar.height)
                return
            }
            adjust(0)
            return
        }
        adjustPageTranslation(0f, 0f)
    }

    /**
     * Always shows the view and requests focus; the focus argument only picks which selection rule
     * applies. The first call after setup posts both steps 300 ms later. Later calls set the
     * selection before requesting focus.
     */
    private fun focusEditor(focus: Boolean) {
        editText.visibility = View.VISIBLE
        if (initialFocusPending) {
            editText.postDelayed({
                editText.requestFocus()
                updateSelection(focus)
            }, 300)
            initialFocusPending = false
        } else {
            updateSelection(focus)
            editText.requestFocus()
        }
    }

    /**
     * Requests focus even when params.focus is false; only the selection rule differs.
     */
    fun show(params: ShowParams) {
        showInput(params)
        focusEditor(params.focus)
    }

    /**
     * Unlike show, this moves focus only when params.focus is true.
     */
    fun applyParams(params: ShowParams) {
        showInput(params)
        if (params.focus) {
            focusEditor(true)
        }
    }

    fun setScrollBarEnabled(enabled: Boolean) {
        editText.isVerticalScrollBarEnabled = enabled
    }

    /**
     * Resets every property from the params, and a missing cursor or selection becomes -1. The
     * subclass show style is applied before the confirm type and the common style, so applyStyle's
     * alignment, colour and size come last.
     */
    open fun showInput(params: ShowParams) {
        prepareWindow()

        setEnabledState(params.disabled)
        adjustPosition = params.adjustPosition

        val typeface = Typeface.SANS_SERIF
        editText.typeface = typeface

        applyShowStyle(params)
        setConfirmType(params.confirmType)
        applyStyle(params.style)
        editText.setMaxLength(params.maxLength)
        applyPlaceholder(params.placeholder, params.placeholderStyle)

        properties.run {
            confirmHold = params.confirmHold
            holdKeyboard = params.holdKeyboard
            cursor = params.cursor ?: -1
            selectionStart = params.selectionStart ?: -1
            selectionEnd = params.selectionEnd ?: -1
            data = params.data
        }
    }

    /**
     * Stores the style for later placement, then converts dp to px for margins and size. offsetTop
     * replaces top when present. Each value is written only if it differs, and a relayout is
     * requested only when something changed. setMaxHeight already requests a layout, so the
     * explicit request is skipped then. A focused editor is re-placed after 20 ms.
     */
    private fun applyStyle(style: Style) {
        this.mStyle = style
        setTextColor(style.color)
        editText.setBackground(null)
        setTextAlign(style.textAlign)
        editText.textSize = style.fontSize.toFloat()

        val lp = editText.layoutParams as FrameLayout.LayoutParams
        var updated = false
        var maxHeightChanged = false
        val leftMargin = activity.dpToPx(style.left)
        if (lp.leftMargin != leftMargin) {
            updated = true
            lp.leftMargin = leftMargin
        }
        val topMargin = activity.dpToPx(style.offsetTop ?: style.top)
        if (lp.topMargin != topMargin) {
            updated = true
            lp.topMargin = topMargin
        }
        val newWidth = activity.dpToPx(style.width)
        if (lp.width != newWidth) {
            updated = true
            lp.width = newWidth
        }
        val newHeight = activity.dpToPx(style.height)
        if (lp.height != newHeight) {
            updated = true
            lp.height = newHeight
        }

        val maxHeight = style.maxHeight
        // A maxHeight of null or 0 or less leaves the current maximum height untouched.
        if (maxHeight != null && maxHeight > 0) {
            val newMaxHeight = activity.dpToPx(maxHeight)
            if (editText.maxHeight != newMaxHeight) {
                updated = true
                maxHeightChanged = true
                editText.setMaxHeight(newMaxHeight)
            }
        }

        if (updated) {
            if (!maxHeightChanged) {
                editText.requestLayout()
            }
            if (editText.hasFocus()) {
                adjustTextEditorPositionDelayed(getKeyboardHeight(), 20)
            }
        }
    }

    /**
     * The raw text and style are kept in properties so applyUpdate can compare against them. The
     * style adds a themed hint colour, bold when fontWeight is "bold", and an AbsoluteSizeSpan
     * whose size is read as dp because dip is true.
     */
    private fun applyPlaceholder(placeholder: String?, placeholderStyle: PlaceholderStyle?) {
        properties.placeholder = placeholder
        properties.placeholderStyle = placeholderStyle
        var finalPlaceholder: CharSequence? = placeholder
        if (placeholderStyle != null) {
            editText.setHintTextColor(parseThemeColor(placeholderStyle.color))
            val span = SpannableString(finalPlaceholder)
            if (placeholderStyle.fontWeight == "bold") {
                span.setSpan(
                    StyleSpan(Typeface.BOLD), 0, span.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            span.setSpan(
                AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true), 0, span.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            finalPlaceholder = span
        }
        editText.hint = finalPlaceholder
    }

    /**
     * Ignored when clearListeners returns false. A positive height matters only while focused. A
     * zero height while focused ends editing at once if the custom keyboard is hidden; with the
     * system keyboard it ends editing only if the height is still 0 after 500 ms. Every path that
     * gets past the focus check re-places the page after 20 ms.
     */
    fun onKeyboardHeightChanged(height: Int) {
        val inputId = editText.inputId
        val listenerAttached = editText.clearListeners()
        val hasFocus = editText.hasFocus()
        FLog.d(TAG, "onKeyboardHeightChanged $inputId, $listenerAttached, $hasFocus, $height")
        if (!listenerAttached) {
            return
        }

        if (height > 0) {
            if (!hasFocus) {
                return
            }
            onKeyboardShow(height)
        } else if (hasFocus) {
            if (editText.isCustomKeyboard()) {
                if (keyboard.visibility != View.VISIBLE) {
                    editText.clearFocus()
                }
            } else {
                editText.postDelayed(
                    {
                        val currentKeyboardHeight = getKeyboardHeight()
                        if (currentKeyboardHeight == 0) {
                            editText.clearFocus()
                        }
                    },
                    500
                )
            }
        }
        adjustTextEditorPositionDelayed(height, 20)
    }

    /**
     * A delay below 1, including the default -1, runs placement at once on the caller's thread;
     * otherwise it is posted to the main handler.
     */
    fun adjustTextEditorPositionDelayed(height: Int, delay: Long = -1L) {
        if (delay < 1) {
            adjustPageScroll(height)
        } else {
            handler.postDelayed({ adjustPageScroll(height) }, delay)
        }
    }

    /**
     * With keyboard room needed and adjustPosition on, the page moves up by translationY, and the
     * remaining offset is given as scroll room, capped by the scrollable content left below. For
     * example, 520 and 300 give an offset of 220. If the offset is 0 or less, the page just moves
     * by -maxTranslationY. When no shift is needed and no keyboard is measured, translation goes
     * back to 0 and the scroll made so far is undone.
     */
    private fun adjustPageTranslation(maxTranslationY: Float, translationY: Float) {
        if (maxTranslationY > 0) {
            if (adjustPosition) {
                val offset = maxTranslationY - translationY
                if (offset > 0) {
                    val finalTranslationY = -translationY
                    val maxScrollTopDelta = min(
                        offset,
                        pageWebView.contentHeight * pageWebView.scale -
                                pageInnerView.height -
                                pageInnerView.scrollY
                    ).toInt()
                    textEditorManager.adjustScroll(finalTranslationY, maxScrollTopDelta)
                } else {
                    val finalTranslationY = -maxTranslationY
                    textEditorManager.adjustScroll(finalTranslationY, null)
                }
            }
        } else {
            if (getKeyboardHeight() <= 0) {
                val finalTranslationY = 0f
                val maxScrollTopDelta = -textEditorManager.getScrolledDelta()
                textEditorManager.adjustScroll(finalTranslationY, maxScrollTopDelta)
            }
        }
    }

    private fun sendKeyboardHeightEvent(
        inputId: Long,
        height: Int,
        cursor: Int,
        value: String?
    ) {
        sendKeyboardEvent("custom_event_onkeyboardheightchange", inputId, height, cursor, value)
    }

    /**
     * putOpt leaves out cursor and value when they are null, so show events carry only inputId and
     * height.
     */
    private fun sendKeyboardEvent(
        event: String,
        inputId: Long,
        height: Int,
        cursor: Int? = null,
        value: String? = null
    ) {
        val payload = JSONObject().apply {
            try {
                put("inputId", inputId)
                put("height", height)
                putOpt("cursor", cursor)
                putOpt("value", value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.toString()
        FLog.d(TAG, "$event : $payload")
        sendToCurrentPage(event, payload)
    }

    /**
     * Goes to both the service bridge and the page. keyCode 8 is added for an explicit delete, or
     * when the last key-down was backspace. lastKeyCode is then reset, so each backspace adds the
     * code to one message only.
     */
    fun sendKeyboardValue(value: String, del: Boolean) {
        val payload = JSONObject().apply {
            try {
                put("inputId", editText.inputId)
                put("value", value)
                put("cursor", editText.selectionStart)
                put("isTongceng", false)
                put("data", properties.data)
                // 8 为 JS 侧退格键的 keyCode
                if (del) {
                    put("keyCode", 8)
                } else if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                    put("keyCode", 8)
                }
                lastKeyCode = -1
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.toString()
        sendToServiceJSBridge("custom_event_setKeyboardValue", payload, null)
        sendToCurrentPage("custom_event_setKeyboardValue", payload)
    }

    fun sendToCurrentPage(event: String, params: String) {
        FLog.d(TAG, "sendToCurrentPage $event, $params")
        host.sendToPageJSBridge(event, params)
    }

    fun sendToServiceJSBridge(
        event: String,
        params: String,
        callback: ValueCallback<String>?
    ) {
        host.host.sendToServiceJSBridge(
            event,
            params,
            pageWebView.viewId,
            callback
        )
    }

    /**
     * Turning to landscape ends editing. Other orientations keep the editor, send the value and
     * re-place the page after 200 + 20 ms.
     */
    fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            editText.clearFocus()
            return
        }
        // A height of 0 takes the reset branch, which undoes the shift only when no keyboard
        // height is measured.
        adjustPageScroll(0)
        sendKeyboardValue(editText.text?.toString().nullToEmpty(), false)
        host.postDelayed({
            adjustTextEditorPositionDelayed(getKeyboardHeight(), 20)
        }, 200)
    }

    /**
     * Sends the confirm event to the page bridge only, with the current text and caret position.
     */
    open fun sendConfirmEvent() {
        val payload = JSONObject().apply {
            try {
                val value = editText.text.toString()
                put("inputId", editText.inputId)
                put("value", value)
                put("cursor", editText.selectionStart)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }.toString()
        sendToCurrentPage("custom_event_onKeyboardConfirm", payload)
    }

    companion object {
        private const val TAG = "TextEditor"
    }
}
