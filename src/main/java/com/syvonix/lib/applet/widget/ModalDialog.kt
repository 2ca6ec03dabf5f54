package com.syvonix.lib.applet.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The SDK's modal dialog: a title, a text and a confirm button (a cancel button unless hidden);
 * a button closes the dialog after its listener has run.
 */
class ModalDialog(context: Context) : Dialog(context) {
    private val title = TextView(context)
    private val content = TextView(context)
    private val negative = Button(context).apply { text = context.getString(android.R.string.cancel) }
    private val positive = Button(context).apply { text = context.getString(android.R.string.ok) }

    init {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(title)
            addView(content)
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

    /** The text; [selectable] lets the user select it, [hint] is shown when it is empty. */
    fun setContent(text: CharSequence?, selectable: Boolean, hint: String) {
        content.text = text
        content.hint = hint
        content.setTextIsSelectable(selectable)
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
}
