/*
 * Declares the page's cover-view handlers: the insert, update and remove calls for image, scroll
 * and text covers and their animation, each taking the call's JSON and callback id; the tap,
 * scroll and image-load events that covers send back; and the success and failure answers, keyed
 * by callback id and API name.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/** The cover-view JS APIs of a page and the events its covers send back. */
interface CoverOperations {
    fun insertImageView(json: String?, callbackId: String?)
    fun removeImageView(json: String?, callbackId: String?)
    fun updateImageView(json: String?, callbackId: String?)
    fun insertScrollView(json: String?, callbackId: String?)
    fun removeScrollView(json: String?, callbackId: String?)
    fun updateScrollView(json: String?, callbackId: String?)
    fun insertTextView(json: String?, callbackId: String?)
    fun removeTextView(json: String?, callbackId: String?)
    fun updateTextView(json: String?, callbackId: String?)
    fun animateCoverView(json: String?, callbackId: String?)
    fun onCoverViewTap(cover: CoverComponent<out CoverAdapter>, event: MotionEvent)
    fun onCoverViewScroll(cover: CoverComponent<out CoverAdapter>, event: MotionEvent)
    fun onCoverImageViewLoad(imageView: CoverContainerView, width: Int, height: Int)
    fun callbackOk(callbackId: String?, apiName: String)
    fun callbackFail(callbackId: String?, apiName: String)
    /**
     * The shared insert path: the given function receives a frame and the cover's params, so each
     * cover type only fills in its own content.
     */
    fun insertView(json: String?, callbackId: String?, apiName: String, function: (FrameLayout, CoverParams) -> Unit)
    fun removeView(json: String?, callbackId: String?, apiName: String)
    fun updateView(json: String?, callbackId: String?, apiName: String)
}
