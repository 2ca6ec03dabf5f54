/*
 * An EditText that, when the input method fires its search action, passes the field's current text
 * to one registered callback.
 */
package com.syvonix.mop.plugins.maps.widget

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.AppCompatEditText

/**
 * Description: 输入法触发搜索动作时回调输入内容的EditText
 */
class SearchEditText : AppCompatEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setOnSearchListener(listener: (keyword: String) -> Unit) {
        onSearchListener = listener
    }

    private var onSearchListener: ((keyword: String) -> Unit)? = null

    /**
     * The base handling runs first. The listener is then called only for IME_ACTION_SEARCH, so
     * done or next actions reach no callback, and nothing happens if no listener was set.
     */
    override fun onEditorAction(actionCode: Int) {
        super.onEditorAction(actionCode)
        if (actionCode == EditorInfo.IME_ACTION_SEARCH) {
            onSearchListener?.invoke(this.text.toString())
        }
    }

    companion object
}
