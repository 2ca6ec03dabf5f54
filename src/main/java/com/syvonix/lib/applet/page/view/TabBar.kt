/*
 * Builds one tab per object in the config's tabBar list during init, and keeps the items, the two
 * text colours and the selected index as state. select, setItem and setStyle change that state and
 * then call render, which repaints every item's label and icon at once. Badges and red dots are
 * set straight on their views, and render never touches them. A tap reports the item's index and
 * normalized page path to onItemClick.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.modules.ext.dp
import java.io.File

/**
 * The applet's tab bar, made once its app config is read: one item a page of the app config's
 * `tabBar.list` (text, icon, selected icon), in its colours, at the bottom or (`position: top`)
 * at the top; the page APIs set an item's badge, red dot, text and icons, the colours and its
 * visibility (through the page, ApiInvokeCallback).
 */
class TabBar(context: Context, private val appConfig: AppConfig) : LinearLayout(context) {

    /**
     * Holds a tab's state and its views. The lateinit views are assigned in addItemView, which
     * init runs before the item is added to items, so render never reads them unset.
     */
    private class Item(val pagePath: String, var text: String?, var iconPath: String, var selectedIconPath: String) {
        lateinit var view: LinearLayout
        lateinit var icon: ImageView
        lateinit var label: TextView
        lateinit var badge: TextView
        lateinit var redDot: View
    }

    private val items = ArrayList<Item>()
    private var color = Color.parseColor("#7a7e83")
    private var selectedColor = Color.parseColor("#3cc51f")
    /**
     * -1 means no item is selected. select also lands on -1 when no path matches, because
     * indexOfFirst returns -1, and render then draws every item in the plain colour.
     */
    private var selected = -1

    /** Told of a tap on an item, with the item's page path. */
    var onItemClick: ((index: Int, pagePath: String) -> Unit)? = null

    /**
     * Only the exact value "top" counts; a missing tabBar or any other position gives false.
     */
    val isTop: Boolean = appConfig.tabBar?.optString("position") == "top"

    init {
        orientation = HORIZONTAL
        val config = appConfig.tabBar
        // A colour changes only when its config string parses; a missing or unparsable value
        // leaves the default in place.
        config?.optString("color")?.let { parse(it) }?.let { color = it }
        config?.optString("selectedColor")?.let { parse(it) }?.let { selectedColor = it }
        setBackgroundColor(config?.optString("backgroundColor")?.let { parse(it) } ?: Color.WHITE)
        val list = config?.optJSONArray("list")
        // list!! cannot throw here, because a null list makes the range 0 until 0. Entries that
        // are not objects are skipped, so indices close up: if JSON entry 1 is not an object, JSON
        // entry 2 becomes item 1.
        for (i in 0 until (list?.length() ?: 0)) {
            val json = list!!.optJSONObject(i) ?: continue
            val item = Item(
                AppConfig.getPath(json.optString("pagePath")),
                json.optString("text"),
                json.optString("iconPath"),
                json.optString("selectedIconPath")
            )
            // The index is items.size taken before the add, so it equals the item's position in
            // items and in the row. The click listener captures this value.
            addItemView(item, items.size)
            items.add(item)
        }
        render()
    }

    private fun addItemView(item: Item, index: Int) {
        val frame = FrameLayout(context)
        item.view = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
        }
        item.icon = ImageView(context)
        item.label = TextView(context).apply { textSize = 10f }
        item.view.addView(item.icon, LayoutParams(dp(24), dp(24)))
        item.view.addView(item.label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        item.badge = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 10f
            background = round(Color.RED)
            visibility = View.GONE
        }
        item.redDot = View(context).apply {
            background = round(Color.RED)
            visibility = View.GONE
        }
        // The badge and the red dot are added after the item view, so both draw over it at the
        // frame's top centre.
        frame.addView(item.view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        frame.addView(item.badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        frame.addView(item.redDot, FrameLayout.LayoutParams(dp(8), dp(8), Gravity.TOP or Gravity.CENTER_HORIZONTAL))
        frame.setOnClickListener { onItemClick?.invoke(index, item.pagePath) }
        // A zero width with weight 1 gives every tab an equal share of the bar's width, at a fixed
        // 50dp height.
        addView(frame, LayoutParams(0, dp(50), 1f))
    }

    private fun round(color: Int) = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(color)
    }

    /**
     * Any RuntimeException from parseColor, such as an unknown name or a malformed string, becomes
     * null, so each caller keeps its current colour.
     */
    private fun parse(color: String): Int? = try {
        Color.parseColor(color)
    } catch (e: RuntimeException) {
        null
    }

    /** Marks the item of a page selected (a page that is no tab selects none). */
    fun select(pagePath: String?) {
        // The argument is normalized with AppConfig.getPath, the same way the item paths were at
        // construction, so both sides compare in one form.
        selected = items.indexOfFirst { it.pagePath == AppConfig.getPath(pagePath) }
        render()
    }

    /**
     * A hidden badge reads as null, even if its view still holds text.
     */
    fun getBadge(index: Int): String? = items.getOrNull(index)?.badge?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    fun isRedDotShown(index: Int): Boolean = items.getOrNull(index)?.redDot?.visibility == View.VISIBLE

    fun setBadge(index: Int, text: String?) {
        val item = items.getOrNull(index) ?: return
        item.badge.text = text
        // Only null hides the badge; an empty string shows an empty badge.
        item.badge.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    fun setRedDot(index: Int, show: Boolean) {
        items.getOrNull(index)?.redDot?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** A null [text] keeps the item's text; an empty icon path keeps its icon. */
    fun setItem(index: Int, text: String?, iconPath: String, selectedIconPath: String) {
        val item = items.getOrNull(index) ?: return
        text?.let { item.text = it }
        iconPath.takeIf { it.isNotEmpty() }?.let { item.iconPath = it }
        selectedIconPath.takeIf { it.isNotEmpty() }?.let { item.selectedIconPath = it }
        render()
    }

    /** An empty or bad colour keeps the one set. */
    fun setStyle(color: String, selectedColor: String, backgroundColor: String, borderStyle: String) {
        parse(color)?.let { this.color = it }
        parse(selectedColor)?.let { this.selectedColor = it }
        parse(backgroundColor)?.let { setBackgroundColor(it) }
        render()
    }

    private fun render() {
        items.forEachIndexed { i, item ->
            val isSelected = i == selected
            item.label.text = item.text
            item.label.setTextColor(if (isSelected) selectedColor else color)
            val path = if (isSelected) item.selectedIconPath else item.iconPath
            val file = File(appConfig.getMiniAppSourcePath(context), path)
            // An empty path, or a path that is not a regular file under the applet's source
            // directory, clears the icon rather than keeping the previous one. The bitmap is
            // decoded anew for every item on each render.
            item.icon.setImageBitmap(if (path.isNotEmpty() && file.isFile) BitmapFactory.decodeFile(file.path) else null)
        }
    }
}
