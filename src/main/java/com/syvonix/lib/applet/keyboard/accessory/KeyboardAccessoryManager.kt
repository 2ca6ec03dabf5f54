/*
 * Implements the keyboard accessory API for a page: JSON param strings are parsed with Gson into
 * KeyboardAccessoryParams, and each accessory view is kept in a map keyed by inputId and added to
 * the bottom of the shared container. Insert, update and remove report their outcome through
 * page.invokeCallbackHandler with the caller's callbackId. showKeyboardAccessory hides every other
 * accessory and shows the requested one only in portrait. The container's visibility is switched
 * by show, hide, remove and destroy, and getKeyboardAccessoryHeight reads it together with the
 * views' own visibility.
 */
package com.syvonix.lib.applet.keyboard.accessory

import android.content.res.Configuration
import android.view.View

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.model.KeyboardAccessoryParams
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog

import com.google.gson.Gson

class KeyboardAccessoryManager(
    private val page: PageCore,
    private val container: SwipeDismissFrameLayout
) : KeyboardAccessoryApi {
    /**
     * At most one view per inputId; a later put for the same inputId replaces the map entry.
     */
    private val keyboardAccessories: MutableMap<Long, KeyboardAccessoryView> by lazy { mutableMapOf<Long, KeyboardAccessoryView>() }
    /**
     * Insert dereferences this with !!, so the page must have a context when an accessory is
     * inserted.
     */
    private val context by lazy { page.context }
    private val gSon by lazy { Gson() }

    override fun insertKeyboardAccessory(bottomMargin: Int, params: String?, callbackId: String?) {
        FLog.d(TAG, "insertKeyboardAccessory $bottomMargin, $params, $callbackId")
        // Null or blank params fail at once; the message embeds the raw value.
        if (params.isNullOrBlank()) {
            notifyFailure(callbackId, "insertKeyboardAccessory", "Params is $params")
        } else {
            // A parse error reports failure and yields null, so the block below is skipped and no
            // second callback is sent.
            val keyboardAccessoryParams = try {
                gSon.fromJson(params, KeyboardAccessoryParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                notifyFailure(callbackId, "insertKeyboardAccessory", e.localizedMessage)
                null
            }
            keyboardAccessoryParams?.let {
                // An existing view with the same inputId and the same id is removed first, so
                // re-inserting replaces it.
                findView(it)?.let { view ->
                    container.removeView(view)
                    keyboardAccessories.remove(it.inputId)
                }
                val keyboardAccessoryView = KeyboardAccessoryView(context!!, it)
                // Visibility is decided before the view is added, from the hide flag and the
                // page's current input.
                updateVisibility(it, keyboardAccessoryView)
                val lp = android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // Pinned to the bottom; updateBottomMargin later lifts it above the keyboard.
                lp.gravity = android.view.Gravity.BOTTOM
                container.addView(keyboardAccessoryView, lp)
                keyboardAccessories[it.inputId] = keyboardAccessoryView
                notifySuccess(callbackId, "insertKeyboardAccessory")
                // A positive margin shows it at once; zero or less waits for
                // showKeyboardAccessory.
                if (bottomMargin > 0) {
                    showKeyboardAccessory(it.inputId, bottomMargin)
                }
            }
        }
    }

    override fun updateKeyboardAccessory(params: String?, callbackId: String?) {
        FLog.d(TAG, "updateKeyboardAccessory $params, $callbackId")
        if (params.isNullOrBlank()) {
            notifyFailure(callbackId, "updateKeyboardAccessory", "Params is $params")
        } else {
            val keyboardAccessoryParams = try {
                gSon.fromJson(params, KeyboardAccessoryParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                notifyFailure(callbackId, "updateKeyboardAccessory", e.localizedMessage)
                null
            }
            keyboardAccessoryParams?.let {
                // Only a view whose stored id matches is updated; otherwise the call fails.
                val keyboardAccessoryView = findView(it)
                if (keyboardAccessoryView == null) {
                    notifyFailure(callbackId, "updateKeyboardAccessory", "The keyboard-accessory was not found")
                } else {
                    // Visibility is recomputed before the new params are applied.
                    updateVisibility(it, keyboardAccessoryView)
                    keyboardAccessoryView.updateParams(it)
                    notifySuccess(callbackId, "updateKeyboardAccessory")
                }
            }
        }
    }

    override fun removeKeyboardAccessory(params: String?, callbackId: String?) {
        FLog.d(TAG, "removeKeyboardAccessory $params, $callbackId")
        if (params.isNullOrBlank()) {
            notifyFailure(callbackId, "removeKeyboardAccessory", "Params is $params")
        } else {
            val keyboardAccessoryParams = try {
                gSon.fromJson(params, KeyboardAccessoryParams::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                notifyFailure(callbackId, "removeKeyboardAccessory", e.localizedMessage)
                null
            }
            keyboardAccessoryParams?.let {
                val keyboardAccessoryView = findView(it)
                if (keyboardAccessoryView == null) {
                    notifyFailure(callbackId, "removeKeyboardAccessory", "The keyboard-accessory was not found")
                } else {
                    container.removeView(keyboardAccessoryView)
                    keyboardAccessories.remove(it.inputId)
                    // The container is hidden once its last accessory is gone.
                    if (keyboardAccessories.isEmpty()) {
                        container.visibility = View.GONE
                    }
                    notifySuccess(callbackId, "removeKeyboardAccessory")
                }
            }
        }
    }

    override fun showKeyboardAccessory(inputId: Long, bottomMargin: Int): Boolean {
        // Every other accessory is hidden first, even when inputId has no view and false is
        // returned.
        keyboardAccessories.filter {
            it.key != inputId
        }.forEach {
            it.value.hide()
        }
        val keyboardAccessoryView = keyboardAccessories[inputId]
        return if (keyboardAccessoryView == null) {
            false
        } else {
            //判断当前的屏幕方向 只有竖向才显示 editor-accessory
            val current = context.screenOrientation()
            // In landscape this returns false and leaves the container and the target view
            // unchanged.
            if (current == Configuration.ORIENTATION_PORTRAIT) {
                container.visibility = View.VISIBLE
                keyboardAccessoryView.updateBottomMargin(bottomMargin)
                true
            } else {
                false
            }
        }
    }

    override fun hideKeyboardAccessory(inputId: Long) {
        // Hides the whole container regardless of which input asked.
        container.visibility = View.GONE
        keyboardAccessories[inputId]?.also { it.hide() }
    }

    override fun onDestroy() {
        container.visibility = View.GONE
        container.removeAllViews()
        keyboardAccessories.clear()
    }

    override fun getKeyboardAccessory(inputId: Long): KeyboardAccessoryView? = keyboardAccessories[inputId]

    override fun getKeyboardAccessoryHeight(): Int {
        // A hidden container counts as height 0.
        return when (container.visibility) {
            View.VISIBLE -> {
                if (keyboardAccessories.isEmpty()) {
                    0
                } else {
                    // Picks the tallest visible view, counting hidden ones as 0; with a single
                    // entry it is returned without checking its visibility. Example: visible 40,
                    // gone 60, visible 50 gives 50. Ties keep the earlier entry because the
                    // comparison is strict.
                    val biggestAccessoryView = keyboardAccessories.entries.run {
                        val iterator = iterator()
                        if (!iterator.hasNext()) {
                            return@run null
                        }

                        var biggest = iterator.next()
                        if (!iterator.hasNext()) {
                            return@run biggest
                        }

                        var biggestHeight = if (biggest.value.visibility == View.VISIBLE) {
                            biggest.value.height
                        } else {
                            0
                        }
                        do {
                            val next = iterator.next()
                            val height = if (next.value.visibility == View.VISIBLE) {
                                next.value.height
                            } else {
                                0
                            }
                            if (biggestHeight < height) {
                                biggest = next
                                biggestHeight = height
                            }
                        } while (iterator.hasNext())

                        biggest
                    }?.value
                    biggestAccessoryView?.height.orZero()
                }
            }
            else -> 0
        }
    }

    fun notifySuccess(callbackId: String?, event: String) {
        page.invokeCallbackHandler(callbackId, apiOkString(event))
    }

    fun notifyFailure(callbackId: String?, event: String, errMsg: String?) {
        // A null message is sent as an empty string.
        page.invokeCallbackHandler(callbackId, apiFailString(event, errMsg ?: ""))
    }

    fun findView(params: KeyboardAccessoryParams): KeyboardAccessoryView? {
        // Both inputId and id must match; a view stored under the inputId with another id gives
        // null.
        return getKeyboardAccessory(params.inputId).takeIf { it?.params?.id == params.id }
    }

    private fun updateVisibility(params: KeyboardAccessoryParams, view: KeyboardAccessoryView) {
        (if (params.hide || page.currentInputId != params.inputId) {
            View.GONE
        } else {
            View.VISIBLE
        }).also { view.visibility = it }
    }

    companion object {
        private const val TAG = "KeyboardAccessory"
    }
}
