/*
 * Provides an on-screen keypad for digits, ID-card numbers and decimals that stands in for the
 * system soft keyboard on one EditText. setEditText attaches the field and, from its input type,
 * configures the extra bX key. show suppresses the IME, focuses the field and reports the keypad
 * height to keyboardHeightObserver after layout; hide reports 0. Each key's tag is parsed as a
 * character code to insert, and a tag of -1 means delete. Holding delete starts a Timer whose
 * RepeatTask clicks delete again on the UI thread. Child views are looked up once and then served
 * from a cache keyed by id.
 */
package com.syvonix.lib.applet.page.components.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.ErrorReporter
import com.syvonix.lib.applet.page.KeyboardHeightListener
import com.syvonix.lib.applet.input.editor.TextEditorEditText
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class IDKeyboard @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Set only through setEditText. While null, key presses, show and deletes do nothing.
     */
    var editText: EditText? = null
        private set

    /**
     * Created on first lookup. A missing id caches null, which counts as a miss, so that id is
     * searched again on every call.
     */
    private var viewCache: HashMap<Int, View>?=null

    var keyboardHeightObserver: KeyboardHeightListener? = null

    /**
     * Height of the keypad row, which is 0 until layout has run. This is why show reads it inside
     * post.
     */
    val keyboardHeight: Int
        get() {
            val keyboard = findViewCached(R.id.keyboard) as LinearLayout
            return keyboard.height
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_id_keyboard, this)
        val keyboard = findViewCached(R.id.keyboard) as LinearLayout
        // Being clickable makes the keypad consume taps that land between keys, so they do not
        // reach views behind it.
        keyboard.isClickable = true
        val btnDone = findViewCached(R.id.ivClose) as ImageView
        btnDone.setOnClickListener {
            hide()
        }

        // Every button's tag must parse as an Int, or the click handler throws. bdel is included
        // so a single tap deletes once.
        val keyButtons = listOf(
                findViewCached(R.id.b1) as TextView,
                findViewCached(R.id.b2) as TextView,
                findViewCached(R.id.b3) as TextView,
                findViewCached(R.id.b4) as TextView,
                findViewCached(R.id.b5) as TextView,
                findViewCached(R.id.b6) as TextView,
                findViewCached(R.id.b7) as TextView,
                findViewCached(R.id.b8) as TextView,
                findViewCached(R.id.b9) as TextView,
                findViewCached(R.id.b0) as TextView,
                findViewCached(R.id.bX) as TextView,
                findViewCached(R.id.bdel) as ImageView
        )
        for (button in keyButtons) {
            button.setOnClickListener { v ->
                val char = Integer.parseInt(v.tag.toString())
                if (char == -1) {
                    sendKeyEvent(KeyEvent.KEYCODE_DEL)
                    return@setOnClickListener
                }
                insertChar(char)
            }
        }

        // Locals captured by the touch listener and shared across the events of one press.
        var timer: Timer? = null
        var startX = 0f
        var startY = 0f
        var repeating = false
        val bdel = findViewCached(R.id.bdel) as ImageView
        bdel.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                fun stopRepeat() {
                    repeating = false
                    startX = 0f
                    startY = 0f
                    timer?.cancel()
                    timer = null
                }

                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startX = event.x
                        startY = event.y
                        timer = Timer()
                        // After 500 ms, delete repeats every 150 ms until lift, cancel or a move
                        // ends it. The first delete comes from the normal click.
                        timer!!.schedule(RepeatTask(this@IDKeyboard, v), 500, 150)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val deltaX = event.x - startX
                        val deltaY = event.y - startY
                        // Example: moving 9 px across and 12 px down gives a distance of exactly
                        // 15, which does not stop the repeat; a distance of 16 would.
                        val distance = Math.sqrt(
                            deltaX.toDouble().pow(2.0) + deltaY.toDouble().pow(2.0)
                        ).toFloat()
                        if (distance > 15) {
                            stopRepeat()
                        }
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        stopRepeat()
                    }
                }
                // Returning false leaves the default touch handling in place, so the click
                // listener still fires when the finger lifts.
                return false
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun setKeyboardType(type: String) {
        fun setX() {
            findViewCached(R.id.bX).let {
                it as TextView
                it.text = "X"
                it.tag = "88"
                it.isEnabled = true
            }
        }
        // Any other type, including "" from a null editor, leaves bX as it was. For example, the
        // tag 88 set above inserts 'X' through toChar().
        when (type) {
            "idcard" -> {
                // 仅转板 17 位后一位 X，其他功能和数字键盘相同
                setX()
            }
            "number" -> {
                findViewCached(R.id.bX).let {
                    it as TextView
                    it.text = ""
                    // The tag is left unchanged, but a disabled key receives no clicks.
                    it.isEnabled = false
                }
            }
            "digit" -> {
                findViewCached(R.id.bX).let {
                    it as TextView
                    it.text = "."
                    it.tag = "46"
                    it.isEnabled = true
                }
            }
        }
    }

    fun hide() {
        // Reports only on a real visible-to-gone change, so repeated hide calls do not repeat the
        // 0 height.
        if(this.visibility == VISIBLE) {
            this.visibility = GONE
            keyboardHeightObserver?.scheduleHeightChange(0, context.resources.configuration.orientation, false)
        }
    }


    fun show() {
        editText?.let {
            hideSoftInput(it)
            disableSoftInput(it)
            it.isFocusable = true
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // If the field cannot take focus, the keypad stays hidden and no height is reported.
            if (it.hasFocus()) {
                visibility = VISIBLE
                post {
                    keyboardHeightObserver?.scheduleHeightChange(keyboardHeight, context.resources.configuration.orientation,
                            true)
                }
            }
        }
    }

    fun setEditText(text: TextEditorEditText?) {
        editText = text

        val inputType = text?.textEditorInputType ?: ""
        setKeyboardType(inputType)
    }

    private fun disableSoftInput (editText: EditText) {
        try {
            // Called by reflection. If the call fails, the fallback sets TYPE_NULL, which also
            // stops the IME from appearing.
            val method = EditText::class.java.getMethod("setShowSoftInputOnFocus", java.lang.Boolean.TYPE)
            method.isAccessible = true
            method.invoke(editText, false)
        } catch (e: Exception) {
            editText.inputType = (InputType.TYPE_NULL)
        }
    }

    fun hideSoftInput(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE)
        if (imm != null) {
            (imm as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
            return
        }
        ErrorReporter.report("null cannot be cast to non-null type android.view.inputmethod.InputMethodManager")
    }

    private fun insertChar(char: Int) {
        this.editText?.let {
            // Normalizes a reversed selection, replaces it with the character and places the caret
            // after it, clamped to the text length. Example: "123" with selection 1..3 becomes
            // "1X" with the caret at 2.
            val selectionStart = Math.min(it.selectionStart, it.selectionEnd)
            val selectionEnd = Math.max(it.selectionStart, it.selectionEnd)
            it.text?.replace(selectionStart, selectionEnd, char.toChar().toString())

            it.setSelection(Math.min(selectionStart + 1, it.length()))
        }
    }

    private fun sendKeyEvent(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) {
        this.editText?.let {

            // Nothing is sent when the field is empty.
            if (it.text.isNotEmpty()) {
                it.onKeyDown(keyCode, KeyEvent(action, keyCode))
            }

        }
    }

    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        val cachedView = viewCache?.get(id)
        if (cachedView != null) {
            return cachedView
        }
        val view = findViewById<View>(id)
        viewCache?.put(id, view)
        return view
    }

}

/**
 * Runs on the Timer's background thread.
 */
internal class RepeatTask(private var keyboard: IDKeyboard, private var deleteButton: View): TimerTask() {
    override fun run() {
        // Posting through the button moves the click onto the UI thread. There it runs bdel's
        // click listener, whose tag -1 triggers the delete.
        deleteButton.post {
            keyboard.findViewCached(R.id.bdel)?.performClick()
        }
    }
}
