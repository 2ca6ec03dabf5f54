/*
 * Measures soft keyboard height with two invisible popups, each one pixel wide and full height,
 * anchored at the bottom of the activity. The display popup needs the input method and resizes
 * when the keyboard appears, while the measure popup ignores it and keeps its full height. Every
 * layout change of the display popup re-shows the measure popup, and once that popup is laid out,
 * the gap between the bottoms of the two popups is dispatched as the keyboard height. showPopups
 * starts this cycle and dismissPopups ends it.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.widget.PopupWindow

class PopupKeyboardHeightProvider(activity: Activity) : KeyboardHeightProviderBase(activity) {

    /**
     * This is still null when the popups below are built, so both take the default PopupWindow
     * branch.
     */
    private var host: KeyboardPopupHost? = null
    private val measurePopup = host?.createMeasurePopup(activity) ?: PopupWindow(activity).apply {
        contentView = View(activity)
        setBackgroundDrawable(null)
        width = 1
        height = LayoutParams.MATCH_PARENT
        inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        isTouchable = false
        isOutsideTouchable = false
        isFocusable = false
    }
    private val displayPopup = host?.createDisplayPopup(activity) ?: PopupWindow(activity).apply {
        contentView = View(activity)
        setBackgroundDrawable(null)
        width = 1
        height = LayoutParams.MATCH_PARENT
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        isTouchable = false
        isOutsideTouchable = false
        isFocusable = false
    }
    private val layoutListener = PopupLayoutListener(activity)

    private fun findDecorView(): View {
        // The content view was created with the activity, so its context can be cast back to reach
        // the decor view used as the popup parent.
        val context = measurePopup.contentView.context
        return (context as Activity).window.decorView
    }

    fun showPopups() {
        displayPopup.showAtLocation(findDecorView(), Gravity.START or Gravity.BOTTOM, 0, 0)
        displayPopup.contentView.addOnLayoutChangeListener(layoutListener)
    }

    /**
     * Removing the layout listener stops further layouts of the display popup from starting new
     * measurements.
     */
    fun dismissPopups() {
        if (measurePopup.isShowing) {
            measurePopup.dismiss()
        }
        displayPopup.dismiss()
        displayPopup.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    fun dismiss() {
        dismissPopups()
    }

    private inner class PopupLayoutListener(
        val activity: Activity,
    ) : View.OnLayoutChangeListener {
        val measureRect = Rect()
        val displayRect = Rect()

        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // 显示测量用的窗口，等它布局完成后再比较两个窗口的可见区域
            if (measurePopup.isShowing) {
                // Dismissing first means the following show lays the measure popup out again, so
                // the new listener gets a layout callback.
                measurePopup.dismiss()
            }
            // A fresh one-shot listener is used for each measurement, and it removes itself after
            // its first callback.
            measurePopup.contentView.addOnLayoutChangeListener(PopupLayoutChangeListener(this))
            measurePopup.showAtLocation(findDecorView(), Gravity.START or Gravity.BOTTOM, 0, 0)
        }
    }

    private inner class PopupLayoutChangeListener(
        private val listener: PopupLayoutListener,
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            if (view != null) {
                // NOTE measurePop 的 layout 变化只会有一次
                measurePopup.contentView.removeOnLayoutChangeListener(this)
                measurePopup.contentView.getGlobalVisibleRect(listener.measureRect)
                displayPopup.contentView.getGlobalVisibleRect(listener.displayRect)
                // The measure popup's bottom is the full window bottom, and the display popup's
                // bottom sits above the keyboard. For example, 2340 minus 1500 gives 840, reported
                // as shown; equal bottoms give 0, reported as hidden.
                val height = listener.measureRect.bottom - listener.displayRect.bottom
                dispatchHeightChange(
                    height,
                    listener.activity.resources.configuration.orientation,
                    height > 0
                )
                host?.onLayoutChanged(view, listener.displayRect.bottom, listener.measureRect.bottom)
            }
        }
    }

    class KeyboardPopupHost {
        /**
         * 参见：[PopupWindow.setSoftInputMode] [PopupWindow.INPUT_METHOD_NEEDED]
         */
        fun createDisplayPopup(activity: Activity): PopupWindow {
            throw NullPointerException()
        }

        /**
         * 参见：[PopupWindow.setInputMethodMode] [PopupWindow.INPUT_METHOD_NOT_NEEDED]
         */
        fun createMeasurePopup(activity: Activity): PopupWindow {
            throw NullPointerException()
        }

        fun onLayoutChanged(changed: View, displayBottom: Int, measureBottom: Int) {
            throw NullPointerException()
        }
    }

}
