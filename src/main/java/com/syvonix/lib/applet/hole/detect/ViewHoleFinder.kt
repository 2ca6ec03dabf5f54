/*
 * Helpers for views drawn as holes. A breadth-first search collects the descendants of a given
 * class, and a tag check decides whether a view's render type is one of the hole types. Other
 * helpers give a view's on-screen rectangle, the hole types as a JSON object, and a boolean
 * resolved from an explicit flag and a default flag. The object keeps no state apart from its
 * fixed list of hole types.
 */
package com.syvonix.lib.applet.hole.detect

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import org.json.JSONObject
import java.util.ArrayDeque

object ViewHoleFinder {

    // Render types that are drawn as holes
    private val holeTypes = listOf(
        "livePlayerHole",
        "livePusherHole",
        "videoHole"
    )

    /**
     * Walks the hierarchy breadth-first using a queue of groups. Each child is tested against
     * clazz and, if it is a ViewGroup, queued so its children are visited later. The root group is
     * never tested itself, matches come back in level order, and an empty group gives an empty
     * list.
     */
    fun <T> findChildViews(
        group: ViewGroup,
        clazz: Class<T>
    ): MutableList<View> {
        val matches = ArrayList<View>()

        val pending = ArrayDeque<ViewGroup>()
        pending.add(group)
        while (pending.isNotEmpty()) {
            val current = pending.removeFirst()
            val childCount = current.childCount
            for (i in 0 until childCount) {
                val child = current.getChildAt(i)
                if (clazz.isInstance(child)) {
                    matches.add(child)
                }

                if (child is ViewGroup) {
                    pending.add(child)
                }
            }
        }

        return matches
    }

    fun isHoleView(view: View): Boolean {
        // A missing tag and a tag that is not a String both become null through the safe cast, so
        // the view does not count as a hole.
        val holeType = view.getTag(R.id.fin_can_hole_render_type) as? String
        return holeType != null && holeTypes.contains(holeType)
    }

    fun getScreenRect(view: View): Rect {
        val locations = intArrayOf(0, 0)
        view.getLocationOnScreen(locations)
        // getLocationOnScreen fills in the top-left corner, and width and height are added for the
        // other edges. For example, a 100x40 view at (10, 200) gives Rect(10, 200, 110, 240).
        return Rect(locations[0], locations[1], locations[0] + view.width, locations[1] + view.height)
    }

    fun holeTypesJson(): String {
        // Each hole type becomes a key mapped to true.
        val json = JSONObject()
        holeTypes.forEach {
            json.put(it, true)
        }

        return json.toString()
    }


    fun resolveFlag(
        defaultFlag: Boolean?,
        explicitFlag: Boolean?
    ): Boolean {
        // A non-null explicit flag always wins; otherwise a null default counts as false.
        return explicitFlag ?: (defaultFlag == true)
    }
}
