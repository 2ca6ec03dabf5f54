/*
 * Base class for native views laid over a page. The subclass adds its content in onAttach and
 * reacts to changes in onParamsChanged, while this class sizes, positions and styles the shared
 * container. attachTo stores the params and tags the container with the view id. It then adds the
 * container to a parent cover or to the given layout, lets the subclass add its content, and
 * applies the params. applyParams merges new params into coverHost.coverParams and reads size,
 * position, style and z order from that merged state. Only the label-width check reads the
 * incoming params directly.
 */
package com.syvonix.lib.applet.cover

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil

abstract class CoverAdapter(
        val context: Context,
        val coverHost: CoverComponent<out CoverAdapter>,
        private val container: FrameLayout
) {

    fun attachTo(layout: FrameLayout, params: CoverParams) {
        coverHost.coverParams = params
        val id = params.viewId
        container.tag = id
        // A parent cover takes the child through addChildCover. Any other layout gets the
        // container directly, full width and wrap height, until applyParams sets the real size.
        if (layout is CoverComponent<*>) {
            layout.addChildCover(coverHost)
        } else {
            layout.addView(container, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        }
        // onAttach runs before applyParams, so the subclass content already exists when
        // onParamsChanged is called.
        onAttach(coverHost.contentView)
        applyParams(params)
    }

    /**
     * Radius is given in dp and converted to pixels, and stroke width goes through
     * NumberUtils.toPixels, so callers pass raw style numbers.
     */
    private fun createBackground(color: String?, strokeColor: Int, strokeWidth: Float, radius: Float): Drawable {
        val fillColor = ColorUtil.parseColor(color)
        val r = dpToPx(context, radius).toFloat()
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = r
        shape.setStroke(NumberUtils.toPixels(strokeWidth, context), strokeColor)
        shape.setColor(fillColor)
        return shape
    }

    fun applyParams(params: CoverParams) {
        coverHost.coverParams.update(params)
        // Set only when width or height really changes, so position and style-only updates do not
        // trigger a layout pass.
        var needRequestLayout = false
        val position = coverHost.coverParams.position
        if (position != null) {
            // The cast requires the container to already carry FrameLayout.LayoutParams, so this
            // must run after the container is attached.
            val flp = container.layoutParams as FrameLayout.LayoutParams
            val isLabel = this is CoverLabelAdapter
            val newWidth = dpToPx(
                context,
                // 有文字的标签按屏幕密度调整宽度
                if (isLabel && params.label?.content.hasText()) {
                    scaleForDensity(NumberUtils.toNumber(position.width).toFloat())
                } else {
                    NumberUtils.toNumber(position.width).toFloat()
                }
            )
            val newHeight = dpToPx(
                context,
                NumberUtils.toNumber(position.height).toFloat()
            )
            if (newWidth != flp.width) {
                flp.width = newWidth
                needRequestLayout = true
            }
            if (newHeight != flp.height) {
                flp.height = newHeight
                needRequestLayout = true
            }

            val parentCover = coverHost.parentCover
            // Whenever offsetTop is present, offsetLeft and offsetTop are used as absolute
            // offsets, and left, top and any parent cover are ignored.
            if (position.offsetTop != null) {
                container.translationX =
                    dpToPx(context, NumberUtils.toNumber(position.offsetLeft).toFloat()).toFloat()
                container.translationY = dpToPx(context, NumberUtils.toNumber(position.offsetTop).toFloat()).toFloat()
            } else {
                if (parentCover != null) {
                    val inAccessory = coverHost.coverParams.inKeyboardAccessory == true
                    if (inAccessory) {
                        container.translationX = dpToPx(context, NumberUtils.toNumber(position.left).toFloat()).toFloat()
                        container.translationY = dpToPx(context, NumberUtils.toNumber(position.top).toFloat()).toFloat()
                    } else {
                        val parentParams = parentCover.coverParams
                        val parentPosition = parentParams.position
                        val parentTop = dpToPx(context, NumberUtils.toNumber(parentPosition?.top).toFloat())
                        val parentLeft = dpToPx(context, NumberUtils.toNumber(parentPosition?.left).toFloat())
                        // Child position is made relative to the parent cover: left 50dp under a
                        // parent at left 20dp gives a 30dp translation, in pixels.
                        container.translationX = (dpToPx(context, NumberUtils.toNumber(position.left).toFloat()) - parentLeft).toFloat()
                        container.translationY = (dpToPx(context, NumberUtils.toNumber(position.top).toFloat()) - parentTop).toFloat()
                    }
                } else {
                    var leftFixed = 0
                    var topFixed = 0
                    // A top-level cover subtracts the margins of every ancestor up to the
                    // FinWebView. For example, margins of 8 and 16 px on two ancestors shift it 24
                    // px back.
                    var p: ViewParent? = coverHost.contentView.parent
                    val playerWindowView: PlayerWindowView? =
                        (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView
                    // A missing player window counts as not fullscreen, so the margins are still
                    // subtracted.
                    if (playerWindowView?.isFullScreen() != true) {
                        // 播放窗口非全屏时，扣除各级父布局（直到FinWebView）的外边距
                        while (p is View && p !is FinWebView) {
                            val lp = (p as View).layoutParams
                            if (lp is ViewGroup.MarginLayoutParams) {
                                leftFixed += lp.leftMargin
                                topFixed += lp.topMargin
                            }
                            p = p.getParent()
                        }
                    }
                    container.translationX = (dpToPx(context, NumberUtils.toNumber(position.left).toFloat()) - leftFixed).toFloat()
                    container.translationY = (dpToPx(context, NumberUtils.toNumber(position.top).toFloat()) - topFixed).toFloat()
                }
            }
        }
        coverHost.coverParams.style?.let { style ->
            container.background = createBackground(
                style.bgColor,
                ColorUtil.parseColor(style.borderColor.orDefault("#00000000")),
                NumberUtils.toNumber(style.borderWidth).toFloat(),
                NumberUtils.toNumber(style.borderRadius).toFloat()
            )
            // 为实现radius需要加下面两句
            container.outlineProvider = ViewOutlineProvider.BACKGROUND
            container.clipToOutline = true

            // 样式中定义的padding
            style.padding?.let {
                // Padding is read in top, right, bottom, left order: [1,2,3,4] gives left 4, top
                // 1, right 2, bottom 3. Lists with fewer than four entries are ignored.
                if (it.size > 3) {
                    container.setPadding(
                        NumberUtils.toPixels(it[3], context),
                        NumberUtils.toPixels(it[0], context),
                        NumberUtils.toPixels(it[1], context),
                        NumberUtils.toPixels(it[2], context)
                    )
                }
            }

            // A zero scale on either axis hides the view entirely. Any other value, including a
            // missing one, makes it visible again.
            if (style.scaleX == 0f || style.scaleY == 0f) {
                container.visibility = View.GONE
            } else {
                container.visibility = View.VISIBLE
            }
            style.scaleX?.let {
                container.scaleX = it.toFloat()
            }
            style.scaleY?.let {
                container.scaleY = it.toFloat()
            }
            style.rotate?.let {
                container.rotation = it.toFloat()
            }
            style.opacity?.let {
                container.alpha = it.toFloat()
            }
        }
        coverHost.coverParams.zIndex?.let {
            // zIndex is truncated to a whole number first, so 2.7 becomes elevation 2.
            container.z = it.toInt().toFloat()
        }
        onParamsChanged(params)
        // Layout is requested once, after the subclass has handled the params.
        if (needRequestLayout) {
            container.requestLayout()
        }
    }

    /**
     * 宽度不超过100时乘以按屏幕密度（相对2.75）计算的系数，系数上限为1.04
     */
    private fun scaleForDensity(width: Float): Float {
        val numberFactor = 1.02f
        val numberDeviation = 0.04f
        val dpi = context.resources.displayMetrics.density
        var scale = 1f
        // Only widths of 100 or less are scaled. At density 2.0 the factor is 1.02 × 2.0 / 2.75 ≈
        // 0.742, so width 80 becomes about 59.3. There is no lower bound on the factor.
        if (width <= 100) {
            val factor = numberFactor * (dpi / 2.75f)
            scale *= if (factor - 1 > numberDeviation) 1 + numberDeviation else factor
        }
        return width * scale
    }

    /**
     * Receives coverHost.contentView, into which the subclass adds its own views.
     */
    protected abstract fun onAttach(layout: FrameLayout)
    protected abstract fun onParamsChanged(params: CoverParams)
}
