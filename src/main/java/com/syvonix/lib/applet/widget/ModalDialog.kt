package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.mop.plugins.maps.map.provider.ColorUtils

/**
 * The SDK's modal dialog: a title, a text (or an input holding it) and a confirm button (a cancel
 * button unless hidden); a button closes the dialog after its listener has run.
 */
class ModalDialog(context: Context) : Dialog(context) {
    private val title = TextView(context)
    private val content = TextView(context)
    private val input = EditText(context).apply { visibility = View.GONE }
    private val negative = Button(context).apply { text = context.getString(android.R.string.cancel) }
    private val positive = Button(context).apply { text = context.getString(android.R.string.ok) }

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(content)
            addView(input)
            addView(LinearLayout(context).apply {
                addView(negative)
                addView(positive)
            })
        })
        negative.setOnClickListener { cancel() }
    }

    fun setTitleText(text: CharSequence?) {
        title.text = text
    }

    /**
     * The text; [editable] shows it in an input instead, whose text the confirm listener gets;
     * [hint] is shown when it is empty.
     */
    fun setContent(text: CharSequence?, editable: Boolean, hint: String) {
        content.text = text
        content.hint = hint
        input.setText(text)
        input.hint = hint
        content.visibility = if (editable) View.GONE else View.VISIBLE
        input.visibility = if (editable) View.VISIBLE else View.GONE
    }

    fun setContentMaxLines(lines: Int) {
        content.maxLines = lines
    }

    fun hideNegativeButton() {
        negative.visibility = View.GONE
    }

    fun setPositiveButton(text: CharSequence?, listener: (DialogInterface, Int) -> Unit) {
        positive.text = text
        positive.setOnClickListener {
            listener(this, DialogInterface.BUTTON_POSITIVE)
            dismiss()
        }
    }

    /** Told of a confirm: the input's text, and whether the input was shown. */
    fun interface OnConfirmListener {
        fun onConfirm(comment: String, isShow: Boolean)
    }

    fun setCancelButton(text: CharSequence?, listener: View.OnClickListener) {
        negative.text = text
        negative.setOnClickListener {
            listener.onClick(it)
            dismiss()
        }
    }

    fun setConfirmButton(text: CharSequence?, listener: OnConfirmListener) {
        positive.text = text
        positive.setOnClickListener {
            listener.onConfirm(input.text.toString(), input.visibility == View.VISIBLE)
            dismiss()
        }
    }

    fun setCancelColor(color: String) {
        negative.setTextColor(ColorUtils.parseColor(color, Color.BLACK.toLong()))
    }

    fun setConfirmColor(color: String) {
        positive.setTextColor(ColorUtils.parseColor(color, Color.BLACK.toLong()))
    }
}
