/*
 * Turns each decoded barcode into an "onCameraScanCode" page event carrying text, format and
 * bounding rectangle, posting the bridge call to the main thread.
 */
package com.syvonix.lib.applet.camera5

import android.graphics.RectF
import com.syvonix.lib.applet.api.device.ScanResultUtils
import com.syvonix.lib.applet.camera2.CameraDevice
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.zxing.Result

class CameraScanListener(private val page: PageCore) : CameraDevice.ScanCallback {

    override fun onScanResult(result: Result) {
        // Corners are the points with the largest and smallest x+y sum: points (10,30), (50,20)
        // and (60,70) give the rectangle (10,30,60,70).
        val maxPoint = result.resultPoints.maxBy { point ->
            point.x + point.y
        }!!
        val minPoint = result.resultPoints.minBy { point ->
            point.x + point.y
        }!!

        val codeType = result.barcodeFormat.name
        val strResult = result.text
        val json = ScanResultUtils.build(strResult, codeType, null, RectF(minPoint.x, minPoint.y, maxPoint.x, maxPoint.y))
        json.put("type", codeType)
        MainThreadHandler.getHandler().post {
            page.sendToPageJSBridge("onCameraScanCode", json.toString())
        }
    }

}
