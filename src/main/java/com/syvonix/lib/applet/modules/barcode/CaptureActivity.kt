/*
 * Runs a barcode scanning screen around a DecoratedBarcodeView. onCreate builds a CaptureManager
 * and starts it, and the activity then forwards its pause, resume, destroy, permission and
 * save-state callbacks to it. Pinch and double-tap gestures on the scanner view change the zoom,
 * and an optional button toggles the torch. Unless the caller asks for camera-only scanning, a
 * second button opens an image picker, and the chosen image is decoded by ImageDecodeTask, which
 * reports to resultHandler. Message 1004 becomes an OK result holding the text and format before
 * the activity finishes, and message 1003 shows a failure toast.
 */
package com.syvonix.lib.applet.modules.barcode

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.ErrorReporter
import com.syvonix.lib.applet.modules.base.AppBaseActivity
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.barcode.camera.FlashSupportChecker
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.ext.isViewVisible
import com.syvonix.lib.applet.modules.ext.orZero
import com.google.zxing.DecodeHintType
import com.google.zxing.Result
import java.util.EnumMap
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat

class CaptureActivity : AppBaseActivity() {

    /**
     * Built lazily on the first touch. Every phase recomputes the amplified factor from the
     * detector and applies it to the scanner's barcodeView, and only onScaleBegin passes true as
     * the second argument.
     */
    private val scaleGestureDetector by lazy {
        ScaleGestureDetector(this, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val factor = zoomFactor(detector)
                findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView.zoom(factor, true)
                return true
            }

            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val factor = zoomFactor(detector)
                findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView.zoom(factor, false)
                // Returning false tells ScaleGestureDetector the event was not handled, so it
                // keeps accumulating, and scaleFactor on later calls is measured against the last
                // handled span rather than the previous event.
                return false
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val factor = zoomFactor(detector)
                findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView.zoom(factor, false)
            }

            // Amplifies the pinch factor so that zooming reacts faster
            private fun zoomFactor(detector: ScaleGestureDetector): Double {
                // Example: a factor of 1.1 becomes 1.98 and 0.9 becomes 0.5. Any change, however
                // small, is boosted past 1.8 or below about 0.55, and only exactly 1 maps to 1.0.
                return when {
                    detector.scaleFactor > 1f -> 1.8 * detector.scaleFactor
                    detector.scaleFactor < 1f -> detector.scaleFactor / 1.8
                    else -> 1.0
                }
            }

        })
    }

    /**
     * A double tap on the scanner view toggles the zoom of its barcodeView.
     */
    private val gestureDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView.toggleZoom()
                return true
            }
        })
    }

    /**
     * Handler is created without a Looper, so it binds to the thread that first touches this lazy
     * value, which is the UI thread in onActivityResult. Messages that arrive once the activity is
     * finishing are dropped, so a second result cannot reset the returned data.
     */
    private val resultHandler by lazy {
        Handler(Handler.Callback { message ->
            if (isFinishing) return@Callback true
            if (message.what == 1004) {
                try {
                    // The result must be set before finish() for the caller to receive it. A
                    // failed cast of obj to Result is printed and swallowed, and the screen stays
                    // open.
                    sendResult(this, message.obj as Result)
                    finish()
                    captureManager?.captureSession?.release()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } else if (message.what == 1003) {
                Toast.makeText(this, R.string.fin_applet_scan_image_failed, Toast.LENGTH_SHORT).show()
            }
            return@Callback true
        })
    }

    /**
     * Null until the end of onCreate, so every lifecycle forward uses a safe call.
     */
    private var captureManager: CaptureManager? = null

    /**
     * Holds the last requested torch state, starting off, and flips on each click instead of
     * reading the camera.
     */
    private var torchEnabled: Boolean = false

    // Centers a control button horizontally when it is the only one shown
    private fun alignControlButtons() {
        val flashlightIv = findViewById<ImageView>(R.id.flashlightIv)
        val selectImageIv = findViewById<ImageView>(R.id.selectImageIv)
        // When both buttons are shown, the layout's side-by-side rules stay as they are.
        if (flashlightIv.isViewVisible() && selectImageIv.isViewVisible()) return

        if (flashlightIv.isViewVisible()) {
            val flashlightIvLayoutParams = (flashlightIv.layoutParams
                ?: run {
                    // Missing layout params are reported and the method returns, so the other
                    // button is not realigned either.
                    ErrorReporter.report("null cannot be cast to non-null type android.widget.RelativeLayout.LayoutParams")
                    return
                }) as RelativeLayout.LayoutParams
            // The START_OF anchor is dropped so that CENTER_HORIZONTAL alone decides the position.
            flashlightIvLayoutParams.removeRule(RelativeLayout.START_OF)
            flashlightIvLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            flashlightIv.layoutParams = flashlightIvLayoutParams
        }
        if (selectImageIv.isViewVisible()) {
            val selectImageIvLayoutParams = (selectImageIv.layoutParams
                ?: run {
                    ErrorReporter.report("null cannot be cast to non-null type android.widget.RelativeLayout.LayoutParams")
                    return
                }) as RelativeLayout.LayoutParams
            selectImageIvLayoutParams.removeRule(RelativeLayout.END_OF)
            selectImageIvLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            selectImageIv.layoutParams = selectImageIvLayoutParams
        }
    }

    /**
     * The collector is placed in the hints before the decoder exists, and is given the decoder
     * afterwards to close that cycle. Each picked image gets a new decoder.
     */
    private fun createBarcodeDecoder(): BarcodeDecoder {
        val barcodeView = findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
        val decoderFactory = barcodeView.decoderFactory
        val collector = ResultPointCollector()
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.NEED_RESULT_POINT_CALLBACK] = collector
        val barcodeDecoder = decoderFactory.createDecoder(hints)
        collector.decoder = barcodeDecoder
        return barcodeDecoder
    }

    private fun openImagePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        // Request code 30030 is the one onActivityResult matches.
        startActivityForResult(intent, 30030)
    }

    override fun initStatusBarStyle(): BaseActivity.StatusBarStyle {
        return BaseActivity.StatusBarStyle.TRANSPARENT_FRONT_LIGHT
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored. A null data Uri is still passed on
        // to ImageDecodeTask.
        if (resultCode == Activity.RESULT_OK && requestCode == 30030) {
            ImageDecodeTask(
                context = this,
                uri = data?.data,
                decoder = createBarcodeDecoder(),
                callback = resultHandler
            ).execute()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityWindowUtils.prepare(this)
        super.onCreate(savedInstanceState)
        // Only when both the target and the runtime are at least API 35 is the navigation bar
        // contrast scrim turned off.
        if (applicationInfo.targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.isNavigationBarContrastEnforced = false
        }
        setContentView(R.layout.fin_applet_activity_barcode_capture)

        // The original bottom margins are captured once, so each inset dispatch adds to the base
        // value and does not accumulate. Example: a base of 24 with an inset of 48 gives 72 every
        // time.
        val flashlightIvLayoutParams: ViewGroup.MarginLayoutParams? =
            findViewById<ImageView>(R.id.flashlightIv).layoutParams as? ViewGroup.MarginLayoutParams
        val flashlightIvBottomMargin = flashlightIvLayoutParams?.bottomMargin.orZero()
        val selectImageIvLayoutParams: ViewGroup.MarginLayoutParams? =
            findViewById<ImageView>(R.id.selectImageIv).layoutParams as? ViewGroup.MarginLayoutParams
        val selectImageIvBottomMargin = selectImageIvLayoutParams?.bottomMargin.orZero()
        val backIv = findViewById<ImageView>(R.id.backIv)
        // Keeps the back button below the top inset and the bottom buttons above the bottom inset
        ViewCompat.setOnApplyWindowInsetsListener(backIv, OnApplyWindowInsetsListener { v, insets ->
            v.setPadding(v.paddingLeft, insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
            val bottomStatusBar = insets.systemWindowInsetBottom
            flashlightIvLayoutParams?.apply {
                bottomMargin = flashlightIvBottomMargin + bottomStatusBar
                findViewById<ImageView>(R.id.flashlightIv).layoutParams = this
            }
            selectImageIvLayoutParams?.apply {
                bottomMargin = selectImageIvBottomMargin + bottomStatusBar
                findViewById<ImageView>(R.id.selectImageIv).layoutParams = this
            }
            insets
        })
        backIv.setOnClickListener { onBackPressed() }
        // Every event goes to both detectors, and the listener's return value is the scale
        // detector's.
        findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            scaleGestureDetector.onTouchEvent(event)
        }
        // The torch button is shown and wired up only when the device passes the flash check.
        if (FlashSupportChecker.isSupported(this)) {
            findViewById<ImageView>(R.id.flashlightIv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.flashlightIv).setOnClickListener {
                torchEnabled = !torchEnabled
                val barcodeView = findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
                if (torchEnabled) {
                    barcodeView.setTorchOn()
                } else {
                    barcodeView.setTorchOff()
                }
            }
        }
        // The picker button appears unless the caller sets "onlyFromCamera" to true, which
        // defaults to false.
        if (!intent.getBooleanExtra("onlyFromCamera", false)) {
            findViewById<ImageView>(R.id.selectImageIv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.selectImageIv).setOnClickListener { openImagePicker() }
        }
        // Must run after both visibilities are decided, because it centres whichever button is
        // shown alone.
        alignControlButtons()
        val captureManager = CaptureManager(
            this,
            findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView)
        )
        // The manager is initialised from the launch intent and saved state before start(), and it
        // is stored only afterwards.
        captureManager.initialize(intent, savedInstanceState)
        captureManager.start()
        this.captureManager = captureManager
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager?.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The scanner view gets the first chance at key events, and the activity's default
        // handling runs only if it declines.
        return findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        captureManager?.pause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission results go only to the capture manager, and super is not called.
        captureManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        captureManager?.resume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager?.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Puts the decoded text under "result" and the format's name, such as QR_CODE, under
         * "scanType". It does not finish the activity, so the caller must do that.
         */
        fun sendResult(activity: Activity, result: Result) {
            val intent = Intent()
            intent.putExtra("result", result.text)
            intent.putExtra("scanType", result.barcodeFormat.toString())
            activity.setResult(Activity.RESULT_OK, intent)
        }
    }

}
