/*
 * Turns the menu button container's pixel size and screen position into a rectangle in dp. Both
 * rect methods shift the screen x by the root view's left padding and left margin. They take y
 * from the enclosing CapsuleView's top, add the status bar height unless config says otherwise,
 * and divide by display density. getMenuButtonRect bundles both results for one orientation.
 * Before layout the view reports zero size and location, so every value would be zero.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.isTablet
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.ext.windowHeight
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject

class MenuHandler(private val host: Host) {

    private val activity = host.activity

    private val resources by lazy { activity.resources }

    /**
     * In landscape, x is used as is. Otherwise it becomes windowHeight − (windowWidth − (x +
     * width)) − width. For example, with width 200, x 800, window 1080 × 2340 it gives 2340 − 80 −
     * 200 = 2060 px.
     */
    fun getLandscapeRect(v: View, orientation: Int): JSONObject {
        val density = resources.displayMetrics.density
        val width = v.width
        val height = v.height
        val realWidth = (width / density).toInt()
        val realHeight = (height / density).toInt()
        val p = IntArray(2)
        v.getLocationOnScreen(p)

        // A root view whose layout params carry no margins gives a null leftMargin, which
        // NumberUtils.orDefault turns into a number.
        val leftMargin = NumberUtils.orDefault((host.rootView().layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin).toInt()
        val capsuleViewX = p[0] - host.rootView().paddingLeft - leftMargin

        val capsuleView = findCapsuleView(v)
        // top is measured within CapsuleView's parent, not the screen, unlike x.
        val realY = capsuleView.top //容器全屏高度。Y通过这个得到
        val obj = JSONObject()
        val right = (if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            capsuleViewX
        } else {
            val rightMargin = activity.windowWidth()
            activity.windowHeight() - (rightMargin - (capsuleViewX + width)) - width
        }).toFloat()
        //坐标单位应为dp
        val realRight = (right / density).toInt()
        // With the landscape status bar hidden in config, y stays the capsule top. Otherwise the
        // bar is added, so a top of 0 px with a 72 px bar at density 3 becomes 24 dp.
        val cutOutYBase = if (host.finAppConfig.uiConfig?.isHideLandscapeStatusBar == true) {
            realY
        } else {
            realY + activity.getStatusBarHeightInPixel()
        }
        val realCutOutY = (cutOutYBase / density).toInt()
        // The value stored under left is the button's x in dp and right adds the width. For
        // example, x 780 px and width 264 px at density 3 give left 260 and right 348 (toInt
        // truncates).
        val realLeft = realRight + realWidth
        try {
            obj.put("width", realWidth)
                .put("height", realHeight)
                .put("left", realRight)
                .put("top", realCutOutY)
                .put("right", realLeft)
                .put("bottom", realCutOutY + realHeight)

            FLog.d(
                "MenuHandler",
                "getMenuButtonBoundingClientRect(landscape):$obj"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return obj
    }

    fun getPortraitRect(v: View, orientation: Int): JSONObject {
        val density = resources.displayMetrics.density
        val width = v.width
        val height = v.height
        val realWidth = (width / density).toInt()
        val realHeight = (height / density).toInt()
        val p = IntArray(2)
        v.getLocationOnScreen(p)

        val leftMargin = NumberUtils.orDefault((host.rootView().layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin).toInt()
        val capsuleViewX = p[0] - host.rootView().paddingLeft - leftMargin

        val capsuleView = findCapsuleView(v)
        var realY = capsuleView.top //容器全屏高度。Y通过这个得到
        val obj = JSONObject()
        val right: Float
        // The mirrored landscape branch matters only when getMenuButtonRect passes a landscape
        // orientation here. MenuButtonRectApi calls this method only in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val rightMargin = activity.windowWidth()
            right = (activity.windowHeight() - (rightMargin - (capsuleViewX + width)) - width).toFloat()
        } else {
            right = capsuleViewX.toFloat()
        }
        // Phones always add the status bar. On tablets, only the current page's pageOrientation
        // window value decides.
        realY = if (activity.isTablet) {
            if (host.appConfig.getWindowValue(host.currentPage?.url, "pageOrientation") == "landscape") {
                realY //横屏时不加状态栏高度
            } else {  //平板竖屏情况下，加上顶部状态栏高度
                realY + activity.getStatusBarHeightInPixel()
            }
        } else {
            realY + activity.getStatusBarHeightInPixel()
        }
        //坐标单位应为dp
        realY = (realY / density).toInt()
        val realRight = (right / density).toInt()

        val realLeft = realRight + realWidth

        try {
            obj.put("width", realWidth)
                .put("height", realHeight)
                .put("left", realRight)
                .put("top", realY)
                .put("right", realLeft)
                .put("bottom", realY + realHeight)

            FLog.d(
                "MenuHandler",
                "getMenuButtonBoundingClientRect(portrait):$obj"
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return obj
    }

    /**
     * Both rects are computed for the same current orientation, so they differ only in how x and
     * the status bar are treated. If a put throws, the error is printed and a partial object is
     * returned.
     */
    fun getMenuButtonRect(v: View): JSONObject {
        val orientation = activity.screenOrientation()
        val obj = JSONObject()
        try {
            obj.put("horizontal", getLandscapeRect(v, orientation))
            obj.put("vertical", getPortraitRect(v, orientation))
        } catch (e: Exception) {
            e.printStackTrace()
        }

        FLog.d("MenuHandler", "getMenuButtonBoundingClientRect:$obj")
        return obj
    }

    /**
     * 递归查找胶囊菜单
     */
    private fun findCapsuleView(v: View): View {
        // Only v's ancestors are checked, never v itself, so v must sit somewhere inside a
        // CapsuleView for the recursion to end there.
        return when (val rootView = v.parent) {
            is CapsuleView -> {
                rootView
            }
            else -> {
                findCapsuleView(rootView as View)
            }
        }
    }

}
