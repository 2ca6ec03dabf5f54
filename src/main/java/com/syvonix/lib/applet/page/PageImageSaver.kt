/*
 * Downloads an image URL with a referer for the page's app and hands the file to
 * SaveImageCallback.
 */
package com.syvonix.lib.applet.page

import com.syvonix.lib.applet.modules.imageloader.ImageLoader

internal class PageImageSaver(val pageCore: PageCore, private val url: String) : () -> Unit {
    override fun invoke() {
        // 根据提供的内容URL下载文件，如果下载成功则保存图片到相册
        ImageLoader.get(pageCore.activity).loadWithReferer(url, PageCore.getFinAppInfoOf(pageCore), SaveImageCallback(this))
    }
}
