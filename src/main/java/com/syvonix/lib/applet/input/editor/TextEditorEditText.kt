/*
 * Text field for page inputs that runs either normally or embedded. An embedded editor stays
 * transparent and draws onto a canvas supplied by its Callback instead of its own. Until it gains
 * focus, an embedded editor takes touches only through onEmbeddedTouchEvent, which uses the drag
 * direction and the scroll range to decide whether the editor keeps a gesture. The state field
 * moves through IDLE, PRE_SHOW, SHOW and COMPLETE only via the mark methods. setMaxLength installs
 * a length filter that reports cuts to whichever listener was set beforehand.
 */
package com.syvonix.lib.applet.input.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.syvonix.lib.applet.modules.ext.runOnMainThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore

class TextEditorEditText private constructor(context: Context) :
    TextAreaEditText(context) {

    /**
     * -1 means no limit was set; zero or negative values are stored without installing a filter.
     */
    private var maxLength = -1
    /**
     * Reset on each ACTION_DOWN and cleared once a drag passes the touch slop, so a drag is not
     * mistaken for a long press.
     */
    private var allowLongClick = true
    private var customKeyboard = false
    private var embedded = false
    private var state = State.IDLE
    private var callback: Callback? = null
    private var onFilterListener: FilterEditText.LengthFilter.OnFilterListener? = null

    private val touchSlop: Int by lazy {
        ViewConfiguration.get(context).scaledTouchSlop
    }

    /**
     * Down point of the current embedded gesture; null until an ACTION_DOWN has been seen.
     */
    private var downX: Float? = null
    private var downY: Float? = null
    /**
     * Scroll decision for the gesture: null until a move passes the slop, then fixed until the
     * next ACTION_DOWN.
     */
    private var interceptResult: Boolean? = null

    constructor(
        context: Context,
        pageCore: PageCore,
        inputId: Long,
        inputType: InputType,
        embedded: Boolean
    ) : this(context) {
        this.pageCore = pageCore
        this.inputId = inputId
        this.type = inputType
        setEmbedded(embedded)
    }

    // An embedded editor stays invisible and is drawn through the callback
    private fun setEmbedded(embedded: Boolean) {
        if (embedded) {
            alpha = 0f
        }
        this.embedded = embedded
    }

    /**
     * -1 marks no id; clearListeners only checks for that value.
     */
    var inputId: Long = -1
        private set
    var textEditorInputType: String? = null
    lateinit var pageCore: PageCore
    lateinit var type: InputType

    private fun forwardTouchEvent(event: MotionEvent) {
        // Replays the event through the view's own touch handling on the main thread.
        context.runOnMainThread {
            onTouchEvent(event)
        }
    }

    /**
     * Handles a touch event coming from the embedding page while the editor is not focused.
     * Once a move exceeds the touch slop, the scroll capability in that direction decides
     * whether the editor keeps the gesture.
     */
    fun onEmbeddedTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        FLog.d(TAG, "onEmbeddedTouchEvent $action")
        // Once focused, every event goes straight to the editor and is claimed.
        if (hasFocus()) {
            forwardTouchEvent(event)
            return true
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                interceptResult = null
                allowLongClick = true
                // The down is forwarded so the editor can begin a press, but it is not claimed,
                // which leaves the page free to take the gesture.
                forwardTouchEvent(event)
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                val down_x = downX
                val down_y = downY
                if (down_x != null && down_y != null) {
                    // Only the first decision is kept; later moves past the slop still disable
                    // long click but never change interceptResult.
                    val intercept = {
                        intercept: Boolean ->
                        if (interceptResult == null) {
                            interceptResult = intercept
                        }
                        allowLongClick = false
                    }
                    val dx = event.x - down_x
                    val dy = event.y - down_y
                    // The dominant axis decides. With dx = 30, dy = 10 and a slop of 16, this is a
                    // rightward drag, so the editor keeps it only if it can still scroll left
                    // (canScrollHorizontally(-1)).
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx > touchSlop) {
                            intercept.invoke(canScrollHorizontally(-1))
                        } else if (dx < -touchSlop) {
                            intercept.invoke(canScrollHorizontally(1))
                        }
                    } else {
                        if (dy > touchSlop) {
                            intercept.invoke(canScrollVertically(-1))
                        } else if (dy < -touchSlop) {
                            intercept.invoke(canScrollVertically(1))
                        }
                    }
                }
                // Moves are left to the page while no decision exists or when the editor cannot
                // scroll that way.
                if (interceptResult == true) {
                    forwardTouchEvent(event)
                    return true
                }
                return false
            }

            MotionEvent.ACTION_UP -> {
                // No move passed the slop, so the gesture was a tap: the up is forwarded and
                // claimed. Otherwise the up is claimed only if the editor kept the drag.
                return if (interceptResult == null) {
                    forwardTouchEvent(event)
                    true
                } else {
                    interceptResult == true
                }
            }

            else -> return false
        }
    }


    private fun drawWithCallback() {
        callback?.drawWith {
            if (it == null) return@drawWith
            // Shifting by the scroll offset makes the callback canvas show the visible part of the
            // text, and the canvas is cleared to transparent first.
            it.translate(-scrollX.toFloat(), -scrollY.toFloat())
            it.drawColor(0, PorterDuff.Mode.CLEAR)
            // Calls the superclass draw directly, because this class's draw would route back into
            // the callback.
            super@TextEditorEditText.draw(it)
        }
    }

    private fun resetScrollWhenEmpty() {
        if (length() <= 0 && scrollY != 0) {
            // Once the text is empty, a scrolled editor returns to the top after a 200 ms delay.
            postDelayed({
                scrollY = 0
            }, 200)
        }
    }

    private fun hideSelectionHandles() {
        // The handle and cursor drawable getters exist only from API 29, so on older versions
        // these stay visible.
        if (embedded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textSelectHandle?.alpha = 0
            textSelectHandleLeft?.alpha = 0
            textSelectHandleRight?.alpha = 0
            textCursorDrawable?.alpha = 0
        }
    }

    private fun showSelectionHandles() {
        if (embedded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            textSelectHandle?.alpha = 255
            textSelectHandleLeft?.alpha = 255
            textSelectHandleRight?.alpha = 255
            textCursorDrawable?.alpha = 255
        }
    }

    fun clearListeners(): Boolean {
        return inputId != -1L
    }

    fun isPreShow(): Boolean {
        return state == State.PRE_SHOW
    }

    fun isShow(): Boolean {
        return state == State.SHOW
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // An unfocused embedded editor ignores direct touches; they reach it through
        // onEmbeddedTouchEvent instead.
        if (embedded && !hasFocus()) {
            return false
        }
        return super.dispatchTouchEvent(event)
    }

    override fun draw(canvas: Canvas?) {
        FLog.d(TAG, "draw $canvas")
        // Embedded drawing goes only to the callback canvas; with no callback set, nothing is
        // drawn.
        if (embedded) {
            drawWithCallback()
        } else {
            super.draw(canvas)
        }
    }

    fun getMaxLength(): Int {
        return maxLength
    }

    fun markComplete() {
        state = State.COMPLETE
    }

    fun markPreShow() {
        state = State.PRE_SHOW
    }

    fun markShow() {
        state = State.SHOW
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        hideSelectionHandles()
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        if (type == InputType.INPUT) {
            return super.onCreateInputConnection(outAttrs)
        } else {
            val connection = super.onCreateInputConnection(outAttrs)
            // Multi-line editors keep the enter key
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
            return connection
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d(TAG, "onDetachedFromWindow")
        // Dropping the callback stops drawing to the embedding canvas after detach.
        setCallback(null)
    }

    override fun onFocusChanged(
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        FLog.d(TAG, "onFocusChanged $focused")
        if (focused) {
            showSelectionHandles()
        } else {
            if (embedded) {
                hideSelectionHandles()
                // Redraws through the callback so the embedded image no longer shows the handles.
                drawWithCallback()
            }
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        resetScrollWhenEmpty()
    }

    override fun performLongClick(): Boolean {
        return if (allowLongClick) {
            super.performLongClick()
        } else {
            // Reports the long press as handled without acting on it.
            true
        }
    }

    fun setCallback(callback: Callback?) {
        FLog.d(TAG, "setCallback $callback")
        this.callback = callback
    }

    fun setMaxLength(maxLength: Int) {
        // A positive value replaces all current filters with the length filter, capturing the
        // listener set at this moment.
        if (maxLength > 0) {
            filters = arrayOf(FilterEditText.LengthFilter(maxLength, onFilterListener))
        }
        this.maxLength = maxLength
    }

    /** Told of input the length rule cut (set before the maximum length). */
    fun setOnFilterListener(listener: FilterEditText.LengthFilter.OnFilterListener) {
        onFilterListener = listener
    }

    fun isCustomKeyboard(): Boolean {
        return customKeyboard
    }

    fun setCustomKeyboard(customKeyboard: Boolean) {
        this.customKeyboard = customKeyboard
    }

    interface Callback {
        fun drawWith(block: (canvas: Canvas?) -> Unit)
    }

    enum class InputType {
        INPUT, TEXTAREA
    }

    enum class State {
        IDLE, PRE_SHOW, SHOW, COMPLETE
    }

    override fun setVisibility(visibility: Int) {
        if (embedded) {
            // Embedded editors ignore visibility changes and always stay VISIBLE.
            super.setVisibility(View.VISIBLE)
        } else {
            super.setVisibility(visibility)
        }
    }

    companion object {
        private const val TAG = "TextEditorEditText"
    }
}
