package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.runOnMainThread

/** Shows the image at [url] (a http(s) URL or a local path) in [imageView] once it has loaded; nothing for none. */
fun Context.loadImage(imageView: ImageView, url: String?) {
    if (url.isNullOrEmpty()) return
    ImageLoader.get(this).load(url, object : BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            imageView.context.runOnMainThread { imageView.setImageBitmap(bitmap) }
        }

        override fun onLoadFailure() {
        }
    })
}
