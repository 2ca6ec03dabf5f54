/*
 * An EditText that wraps each input connection the keyboard asks for in a proxy, so listeners hear
 * every text commit before it reaches the editor. Listeners are kept in a pending set on the view.
 * They are added to the current proxy right away and copied into every new proxy in
 * onCreateInputConnection. A one-character delete before the cursor is turned into DEL key down
 * and up events. Detaching from the window clears both the proxy's listeners and the pending set.
 */
package com.syvonix.lib.applet.input.editor

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText

@SuppressLint("AppCompatCustomView")
open class TextAreaEditText constructor(
    context: Context, attrs: AttributeSet? = null
) : EditText(context, attrs) {

    /**
     * Only the most recently created proxy is kept here.
     */
    private var connection: ProxyInputConnection? = null
    /**
     * Added listeners wait here so that every proxy created later also receives them.
     */
    private var pendingListeners: MutableSet<ProxyInputConnection.CommitListener>? = null

    /**
     * Queues the listener and also adds it to the live connection if there is one. Sets drop
     * duplicates.
     */
    fun addCommitListener(listener: ProxyInputConnection.CommitListener) {
        val inputConnection = connection
        if (pendingListeners == null) {
            pendingListeners = mutableSetOf()
        }
        pendingListeners?.add(listener)
        inputConnection?.addListener(listener)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        val connection = super.onCreateInputConnection(outAttrs)
        // Passing true lets the wrapper's target be replaced. Handing the pending listeners over
        // here means listeners added before the keyboard connected still reach this proxy.
        val proxy = ProxyInputConnection(connection, true)
        this.connection = proxy
        pendingListeners?.let {
            if (it.isNotEmpty()) {
                proxy.addListeners(it)
            }
        }
        return proxy
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // After a detach the pending set is null, so the next proxy starts with no listeners
        // unless some are added again.
        clearListeners()
    }

    private fun clearListeners() {
        connection?.clearListeners()
        pendingListeners?.clear()
        pendingListeners = null
    }

    class ProxyInputConnection(connection: InputConnection?, mutable: Boolean) : InputConnectionWrapper(connection, mutable) {
        private var listeners: MutableSet<CommitListener>? = null

        interface CommitListener {
            fun onCommit(text: CharSequence?, newCursorPosition: Int)
        }

        /**
         * Listeners are notified before the text is passed on, so they see a commit's text and
         * cursor position before the editor has applied it.
         */
        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            notifyListeners {
                it.onCommit(text, newCursorPosition)
            }
            return super.commitText(text, newCursorPosition)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // A null from handleDeleteKey means the case is not handled there, and the call falls
            // through to the wrapped connection.
            return handleDeleteKey(beforeLength, afterLength)
                ?: super.deleteSurroundingText(beforeLength, afterLength)
        }

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
            return handleDeleteKey(beforeLength, afterLength)
                ?: super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
        }


        private fun handleDeleteKey(beforeLength: Int, afterLength: Int): Boolean? {
            // Deleting a single character before the cursor is sent as a DEL key press
            if (beforeLength == 1 && afterLength == 0) {
                // Both the down and the up event must succeed; the && skips the up event when the
                // down event returns false. Any other lengths, such as 2 and 0 or 1 and 1, return
                // null.
                return sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                    && sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
            return null
        }

        fun addListener(listener: CommitListener) {
            if (listeners == null) {
                listeners = mutableSetOf()
            }
            listeners?.add(listener)
        }

        fun clearListeners() {
            listeners?.clear()
            listeners = null
        }

        private fun notifyListeners(function: (CommitListener) -> Unit) {
            listeners?.forEach {
                function(it)
            }
        }

        /**
         * Copies the elements of the given set, so later changes to the view's pending set do not
         * reach this proxy.
         */
        fun addListeners(listeners: Set<CommitListener>) {
            if (this.listeners == null) {
                this.listeners = mutableSetOf()
            }
            this.listeners?.addAll(listeners)
        }
    }
}
