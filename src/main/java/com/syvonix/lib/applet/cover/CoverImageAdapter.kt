/*
 * Shows an image inside a cover container. On every param change it resolves the URL and downloads
 * it as a file. GIF files are played from their bytes, while other files are loaded again as a
 * bitmap, shrunk off the main thread and then shown. Each outcome ends on the main thread by
 * sizing the image view and reporting the content size to the container through dispatchScroll,
 * and failures report 0×0.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Bitmap
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.modules.ext.BitmapUtils
import com.syvonix.lib.applet.modules.ext.runOnMainThread
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.UrlUtils
import java.io.File

class CoverImageAdapter(
        context: Context,
        private val imageContainer: CoverContainerView
) : CoverAdapter(context, imageContainer, imageContainer) {
    /**
     * Created once and reused for every URL; FIT_XY stretches the image to the view bounds.
     */
    private val imageView by lazy {
        GifImageView(context).apply { scaleType = ImageView.ScaleType.FIT_XY }
    }

    override fun onParamsChanged(params: CoverParams) {
        // Without a URL nothing is reloaded and the previous image stays.
        val url = coverHost.coverParams.url ?: return
        val host = imageContainer.host
        // Network and local-file URLs pass through unchanged. Other paths are resolved against the
        // host app's files, but only when a host exists.
        val finalUrl = if (host == null || URLUtil.isNetworkUrl(url) || UrlUtils.isLocalFileUrl(url)) {
            url
        } else {
            host.appConfig.getLocalFileAbsolutePath(context, url)
        }
        ImageLoader.get(context).load(finalUrl, host?.finAppInfo ?: FinAppInfo(), object : FileCallback {
            override fun onLoadSuccess(file: File) {
                val isGif = CommonFileUtils.isGifFile(file.absolutePath)
                if (isGif) {
                    FLog.d(TAG, "onLoadSuccess $finalUrl")
                    context.runOnMainThread {
                        setSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                        // The static bitmap is cleared so that an earlier non-GIF image does not
                        // remain under the animation.
                        imageView.setImageBitmap(null)

                        imageView.setGif(file.readBytes())
                        imageView.start()
                        imageContainer.dispatchScroll(imageView.getGifWidth(), imageView.getGifHeight())
                    }
                } else {
                    // The same URL is loaded a second time, now decoded as a bitmap.
                    ImageLoader.get(context).load(finalUrl, object : BitmapCallback {
                        override fun onLoadSuccess(bitmap: Bitmap) {
                            FLog.d(TAG, "onLoadSuccess $finalUrl")
                            try {
                                // compress receives 25 * 1024 * 1024 = 26,214,400, off the main
                                // thread, before the bitmap is shown.
                                val limitedBitmap = BitmapUtils.compress(bitmap, 25 * 1024 * 1024)
                                context.runOnMainThread {
                                    setSize(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                                    // Any running GIF is stopped before the still image replaces
                                    // it.
                                    imageView.stop()
                                    imageView.setImageBitmap(limitedBitmap)

                                    imageContainer.dispatchScroll(limitedBitmap.width, limitedBitmap.height)
                                }
                            } catch (t: Throwable) {
                                t.printStackTrace()
                                showLoadFailure(finalUrl)
                            }
                        }

                        override fun onLoadFailure() {
                            showLoadFailure(finalUrl)
                        }
                    })
                }
            }

            override fun onLoadFailure() {
                showLoadFailure(finalUrl)
            }
        })
    }

    private fun showLoadFailure(finalUrl: String) {
        FLog.d(TAG, "onLoadFailure $finalUrl")
        context.runOnMainThread {
            // Collapsing to 0×0 hides the view without removing it, so a later successful load can
            // size it again.
            setSize(0, 0)
            imageView.setImageBitmap(null)
            imageView.stop()

            imageContainer.dispatchScroll(0, 0)
        }
    }

    /**
     * Only edits the existing layout params, which exist once onAttach has added the view. The new
     * size is applied on the view's next layout pass.
     */
    private fun setSize(w: Int, h: Int) {
        val lp = imageView.layoutParams
        lp.width = w
        lp.height = h
    }

    override fun onAttach(layout: FrameLayout) {
        layout.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    }

    companion object {
        private const val TAG = "CoverImageAdapter"
    }
}
