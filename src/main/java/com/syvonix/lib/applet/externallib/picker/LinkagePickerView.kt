/*
 * Lays out three equal-width wheels in a row and hides the third unless the provider is a
 * TripleLinkageProvider. Selections cascade through the wheels' listeners: a change on the first
 * wheel refills the second, which selects a position and so, through its own listener, refills the
 * third. The third wheel's selection then notifies the linkage listener. setData stores the
 * provider before filling the first wheel so the cascade can read it. Each styling setter applies
 * the same value to all three wheels, including a hidden third.
 */
package com.syvonix.lib.applet.externallib.picker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.syvonix.lib.applet.externallib.picker.listener.OnLinkageSelectedListener
import com.syvonix.lib.applet.externallib.picker.provider.DoubleLinkageProvider
import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.adapter.ArrayWheelAdapter
import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener

/**
 * Two or three wheels side by side where each wheel's items come from the selection of the wheels
 * before it, through the provider given with the data.
 */
class LinkagePickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val linkage1WheelView = WheelView(context)
    val linkage2WheelView = WheelView(context)
    val linkage3WheelView = WheelView(context)
    private var provider: DoubleLinkageProvider? = null
    /**
     * When true (the default), a refill selects index 0. When false, the refill keeps the old
     * index, which the wheel then clamps to the new item count.
     */
    private var resetSelectedPosition = true
    private var onLinkageSelectedListener: OnLinkageSelectedListener? = null

    val linkage1SelectedItem: Any? get() = linkage1WheelView.selectedItem
    val linkage2SelectedItem: Any? get() = linkage2WheelView.selectedItem
    val linkage3SelectedItem: Any? get() = linkage3WheelView.selectedItem

    init {
        orientation = HORIZONTAL
        for (wheel in wheels()) {
            // Width 0 with weight 1 on each wheel splits the row equally among the visible wheels.
            addView(wheel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // Any selection change on a wheel, whether from a drag or from setSelectedPosition, runs
        // the cascade from that wheel down.
        linkage1WheelView.onItemSelectedListener = listener { refreshSecond() }
        linkage2WheelView.onItemSelectedListener = listener { refreshThird() }
        linkage3WheelView.onItemSelectedListener = listener { notifyLinkage() }
    }

    /** Shows [items] on the first wheel; [provider] fills the next wheels from each selection. */
    fun setData(items: List<*>, provider: DoubleLinkageProvider) {
        this.provider = provider
        // With a double provider only two wheels stay visible, and notifyLinkage passes null for
        // the third.
        if (provider !is TripleLinkageProvider) linkage3WheelView.visibility = View.GONE
        linkage1WheelView.setData(items)
        // WheelView.setData does not fire the selection listener, so the cascade is started by
        // hand here.
        refreshSecond()
    }

    fun setSelectedPositions(first: Int, second: Int, third: Int) {
        // The order matters. Setting the first wheel refills the second, possibly at index 0, and
        // only then does the explicit second position replace that. The same holds for the third.
        linkage1WheelView.setSelectedPosition(first)
        linkage2WheelView.setSelectedPosition(second)
        linkage3WheelView.setSelectedPosition(third)
    }

    /** Selects each wheel's item equal to the value, or whose text is the value when [byLabel]. */
    fun setSelectedValues(first: Any?, second: Any?, third: Any?, byLabel: Boolean) {
        select(linkage1WheelView, first, byLabel)
        select(linkage2WheelView, second, byLabel)
        // A null third skips the third wheel; the two-value overload relies on this.
        if (third != null) select(linkage3WheelView, third, byLabel)
    }

    fun setSelectedValues(first: Any?, second: Any?, byLabel: Boolean) =
        setSelectedValues(first, second, null, byLabel)

    fun setResetSelectedPosition(reset: Boolean) { resetSelectedPosition = reset }
    fun setOnLinkageSelectedListener(listener: OnLinkageSelectedListener?) { onLinkageSelectedListener = listener }

    fun setTextFormatter(formatter: TextFormatter<*>?) = wheels().forEach { it.setTextFormatter(formatter) }
    fun setAutoFitTextSize(autoFit: Boolean) = wheels().forEach { it.setAutoFitTextSize(autoFit) }
    fun setVisibleItems(count: Int) = wheels().forEach { it.setVisibleItems(count) }
    fun setTextSize(sizeSp: Float) = wheels().forEach { it.setTextSize(sizeSp) }
    fun setCurved(curved: Boolean) = wheels().forEach { it.setCurved(curved) }
    fun setSelectedTextColorRes(colorRes: Int) = wheels().forEach { it.setSelectedTextColorRes(colorRes) }
    fun setNormalTextColorRes(colorRes: Int) = wheels().forEach { it.setNormalTextColorRes(colorRes) }
    fun setShowDivider(show: Boolean) = wheels().forEach { it.setShowDivider(show) }
    fun setDividerColorRes(colorRes: Int) = wheels().forEach { it.setDividerColorRes(colorRes) }
    fun setDividerHeight(heightDp: Float) = wheels().forEach { it.setDividerHeight(heightDp) }
    fun setLineSpacing(spacingDp: Float) = wheels().forEach { it.setLineSpacing(spacingDp) }

    private fun wheels() = listOf(linkage1WheelView, linkage2WheelView, linkage3WheelView)

    private fun select(wheel: WheelView, value: Any?, byLabel: Boolean) {
        val index = wheel.adapter.getItemIndex(value, byLabel)
        // A value that is not found gives a negative index. The wheel is then left as it was and
        // no listener fires.
        if (index >= 0) wheel.setSelectedPosition(index)
    }

    private fun refreshSecond() {
        val provider = provider ?: return
        // The old index is read before setData, because setData clamps the selection to the new
        // data.
        val keep = if (resetSelectedPosition) 0 else linkage2WheelView.selectedPosition
        linkage2WheelView.setData(provider.provideSecondData(linkage1WheelView))
        linkage2WheelView.setSelectedPosition(keep)
        // Setting a position on an empty wheel returns early without firing its listener, so the
        // next step is called directly.
        if (linkage2WheelView.getItemCount() == 0) refreshThird()
    }

    private fun refreshThird() {
        // With only a double provider, the second wheel is the last step, so the listener is
        // notified straight away.
        val provider = provider as? TripleLinkageProvider ?: return notifyLinkage()
        val keep = if (resetSelectedPosition) 0 else linkage3WheelView.selectedPosition
        linkage3WheelView.setData(provider.provideThirdData(linkage1WheelView, linkage2WheelView))
        linkage3WheelView.setSelectedPosition(keep)
        if (linkage3WheelView.getItemCount() == 0) notifyLinkage()
    }

    private fun notifyLinkage() {
        onLinkageSelectedListener?.onLinkageSelected(
            linkage1WheelView,
            linkage2WheelView,
            if (provider is TripleLinkageProvider) linkage3WheelView else null
        )
    }

    /**
     * Wraps a callback that ignores which wheel, adapter and position fired it.
     */
    private fun listener(onSelected: () -> Unit) = object : OnItemSelectedListener {
        override fun onItemSelected(wheelView: WheelView, adapter: ArrayWheelAdapter<*>, position: Int) =
            onSelected()
    }
}
