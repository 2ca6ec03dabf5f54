/*
 * Decodes an image named in the launching intent, lets the user crop and rotate it in a
 * PictureClipView, and returns the result as a full-quality JPEG saved in a caller-given cache
 * directory. In fixed-crop mode the edit panel opens at once with an aspect ratio, and its done
 * button saves straight away. In the other mode the preview panel comes first, the edit panel's
 * done hands the crop back to the preview, and the preview's done saves either that crop or the
 * original. Every cancel path returns RESULT_CANCELED with an empty intent. initView must run
 * before initData, because initData uses the views that initView assigns.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.IntentsKt.getAppId
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.ext.ActivityWindowUtils
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.widget.PictureClipPreview
import com.syvonix.lib.applet.widget.PictureClipView

import java.io.File

import androidx.core.view.ViewCompat

class ImageEditeActivity : BaseActivity() {

    companion object {
        private const val TAG = "ImageEditeActivity"
        /**
         * These are the intent extra keys for both the input, read in initData, and the result,
         * written in saveAndSendBitmap.
         */
        const val EXTRA_FILE_PATH = "filePath"
        const val EXTRA_IMG_EDITE_MODE = "imgEditeMode"
        const val EXTRA_IMG_CROP_SCALE = "imgCropScale"
        const val EXTRA_IMG_FILE_CACHE_DIR = "imgFileCacheDir"
        const val EXTRA_FILE_ABSOLUTE_PATH = "absolutePath"
        const val EXTRA_TEMP_FILE_PATH = "tempFilePath"
        const val EXTRA_IMAGE_WITH = "imageWith"
        const val EXTRA_IMAGE_HEIGHT = "imageHeight"
        /**
         * Any mode string other than fixedCrop, including a missing extra, is treated as unfixed
         * crop.
         */
        const val EDITE_MODE_FIXED_CROP = "fixedCrop"
        const val EDITE_MODE_UNFIXED_CROP = "unFixedCrop"

        const val EDITE_FIXED_SIZE_16X9 = "16:9"
        const val EDITE_FIXED_SIZE_9X16 = "9:16"
        const val EDITE_FIXED_SIZE_4X3 = "4:3"
        const val EDITE_FIXED_SIZE_3X4 = "3:4"
        const val EDITE_FIXED_SIZE_5X4 = "5:4"
        const val EDITE_FIXED_SIZE_4X5 = "4:5"
        const val EDITE_FIXED_SIZE_1X1 = "1:1"

        /**
         * These are the seven ratio strings that initData's when matches; any other cropScale
         * leads to no setAspectRatio call.
         */
        val supportFixedSize: List<String> = listOf(
            EDITE_FIXED_SIZE_16X9,
            EDITE_FIXED_SIZE_9X16,
            EDITE_FIXED_SIZE_4X3,
            EDITE_FIXED_SIZE_3X4,
            EDITE_FIXED_SIZE_5X4,
            EDITE_FIXED_SIZE_4X5,
            EDITE_FIXED_SIZE_1X1
        )
    }


    /**
     * These views make up the preview panel; the next group makes up the edit panel, and initData
     * toggles the two panels' visibility.
     */
    private lateinit var llImageShow: View
    private lateinit var ivImageShow: PictureClipPreview
    private lateinit var tvCancel: View
    private lateinit var ivEdit: View
    private lateinit var tvDone: View

    private lateinit var llImageEdit: View
    private lateinit var imageClip: PictureClipView
    private lateinit var ivReset: ImageView
    private lateinit var ivRotate: View
    private lateinit var ivCancel: View
    private lateinit var ivDone: View

    /**
     * Set only by the edit panel's done in unfixed mode and never cleared, so it decides which
     * bitmap tvDone saves and whether reopening the editor reloads the original.
     */
    private var isClipEdited = false


    override fun onBackPressed() {
        // The notification is sent on every back press, even when the press ends at the
        // popBackStackImmediate check.
        ActivityWindowUtils.notifyBackPressed(this)
        // A true result from popBackStackImmediate (a fragment was popped) ends handling here, and
        // the activity stays open.
        if (supportFragmentManager.popBackStackImmediate()) {
            return
        }
        super.onBackPressed()
    }

    private fun configStatusBar() {
        ActivityWindowUtils.prepareStatusBar(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        ActivityWindowUtils.restoreStatusBar(this)
    }

    override fun initStatusBarStyle(): BaseActivity.StatusBarStyle {
        return BaseActivity.StatusBarStyle.DEFAULT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        configStatusBar()
        super.onCreate(savedInstanceState)
        // Both checks are needed: the target SDK check gates the behaviour, and the runtime check
        // makes sure the window method exists on the device.
        if (applicationInfo.targetSdkVersion >= 35) {
            if (Build.VERSION.SDK_INT >= 35) {
                getWindow().setNavigationBarContrastEnforced(false)
            }
        }
        setContentView(R.layout.fin_applet_activity_image_edite)
        initView()
        initData()
    }

    private fun initView() {

        val tvCancelView = findViewById<TextView>(R.id.tv_cancel)
        val cancelLp = tvCancelView.layoutParams as? ViewGroup.MarginLayoutParams
        // The starting margin is captured once so that each insets pass adds to it afresh; with a
        // margin of 16 and a left inset of 48, every pass gives 64 rather than growing further.
        val cancelMarginStart = NumberUtils.orZero(cancelLp?.marginStart).toInt()

        // Keep the controls clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<RelativeLayout>(R.id.rl_control)) { v, insets ->
            val left = insets.systemWindowInsetLeft
            val right = insets.systemWindowInsetRight
            val bottom =  insets.systemWindowInsetBottom
            // Only the left, right and bottom padding follow the insets, and the layout's top
            // padding is kept.
            v.setPadding( left,  v.paddingTop, right, bottom)
            cancelLp?.let {
                it.leftMargin = cancelMarginStart + left
                findViewById<TextView>(R.id.tv_cancel).layoutParams = it
            }
            findViewById<RelativeLayout>(R.id.ll_image_edit).let {
                it.setPadding( left,  findViewById<RelativeLayout>(R.id.ll_image_edit).paddingTop, right, bottom)
            }
            // The insets are returned unconsumed, so they still reach the child views.
            insets
        }
        llImageShow = findViewById(R.id.ll_image_show)
        ivImageShow = findViewById(R.id.iv_image_show)
        tvCancel = findViewById(R.id.tv_cancel)
        ivEdit = findViewById(R.id.iv_edit)
        tvDone = findViewById(R.id.tv_done)

        llImageEdit = findViewById(R.id.ll_image_edit)
        imageClip = findViewById(R.id.image_clip)
        ivReset = findViewById(R.id.iv_reset)
        ivRotate = findViewById(R.id.iv_rotate)
        ivCancel = findViewById(R.id.iv_cancel)
        ivDone = findViewById(R.id.iv_done)

        // The reset icon's selected state acts as a "something changed" marker; a rotation or
        // touch sets it, and a reset clears it.
        ivReset.setOnClickListener {
            imageClip.reset()
            ivReset.isSelected = false
        }

        ivRotate.setOnClickListener {
            imageClip.rotate()
            ivReset.isSelected = true
        }

        imageClip.setOnTouchListener { _, _ ->
            ivReset.isSelected = true
            // Returning false leaves the touch to PictureClipView's own handling; the listener
            // only flags a change.
            false
        }
    }


    private fun initData() {
        val filePath = intent.getStringExtra(EXTRA_FILE_PATH).orEmpty()
        val fileCacheDir = intent.getStringExtra(EXTRA_IMG_FILE_CACHE_DIR).orEmpty()
        val appId = getAppId(intent).nullToEmpty()
        val isFixedCrop = (intent.getStringExtra(EXTRA_IMG_EDITE_MODE).orEmpty() == EDITE_MODE_FIXED_CROP)
        val cropScale = (intent.getStringExtra(EXTRA_IMG_CROP_SCALE).orEmpty())
        // A missing path, app id or cache dir ends setup before any click handler below is
        // attached, so done and cancel do nothing.
        if (filePath.isEmpty() || appId.isEmpty() || fileCacheDir.isEmpty()) {
            return
        }
        val orgBitmap = BitmapFactory.decodeFile(filePath)
        // decodeFile yields null for an unreadable or non-image file, which also stops setup here.
        orgBitmap ?: return

        if (isFixedCrop) {
            llImageShow.visibility = View.GONE
            llImageEdit.visibility = View.VISIBLE
            imageClip.setBitmapResource(orgBitmap)
            // The when has no else branch; for example "4:3" calls setAspectRatio(4, 3), while an
            // unlisted string leaves the clip view's default framing.
            when (cropScale) {
                EDITE_FIXED_SIZE_16X9 -> {
                    imageClip.setAspectRatio(16, 9)
                }

                EDITE_FIXED_SIZE_9X16 -> {
                    imageClip.setAspectRatio(9, 16)
                }

                EDITE_FIXED_SIZE_4X3 -> {
                    imageClip.setAspectRatio(4, 3)
                }

                EDITE_FIXED_SIZE_3X4 -> {
                    imageClip.setAspectRatio(3, 4)
                }

                EDITE_FIXED_SIZE_5X4 -> {
                    imageClip.setAspectRatio(5, 4)
                }

                EDITE_FIXED_SIZE_4X5 -> {
                    imageClip.setAspectRatio(4, 5)
                }

                EDITE_FIXED_SIZE_1X1 -> {
                    imageClip.setAspectRatio(1, 1)
                }
            }
        } else {
            ivImageShow.setBitmapResource(orgBitmap)
        }


        // This local is captured by the ivDone and tvDone closures and holds the last crop the
        // user accepted.
        var acceptedBitmap: Bitmap? = null
        ivEdit.setOnClickListener {
            llImageShow.visibility = View.GONE
            llImageEdit.visibility = View.VISIBLE
            // After a crop has been accepted, reopening the editor keeps the clip view's current
            // state instead of reloading the original.
            if (!isClipEdited) {
                imageClip.setBitmapResource(orgBitmap)
            }
        }
        tvCancel.setOnClickListener {
            cancelEdite()
        }
        ivCancel.setOnClickListener {
            ivImageShow.reset()
            // In fixed-crop mode there is no preview to return to, so cancelling the edit cancels
            // the whole activity.
            if (isFixedCrop) {
                cancelEdite()
                return@setOnClickListener
            }
            llImageShow.visibility = View.VISIBLE
            llImageEdit.visibility = View.GONE
            ivReset.isSelected = false
            imageClip.reset()
        }
        ivDone.setOnClickListener {
            // The crop is read in both modes; only fixed-crop mode saves it immediately.
            val bitmap = imageClip.clippedBitmap
            if (isFixedCrop) {
                saveAndSendBitmap(bitmap, fileCacheDir)
                return@setOnClickListener
            }
            llImageShow.visibility = View.VISIBLE
            llImageEdit.visibility = View.GONE
            ivImageShow.setBitmapResource(bitmap)
            acceptedBitmap = bitmap
            isClipEdited = true
        }
        tvDone.setOnClickListener {
            // acceptedBitmap is non-null here, because isClipEdited is set in the same handler
            // that assigns it.
            if (isClipEdited) {
                val bitmap = acceptedBitmap
                saveAndSendBitmap(bitmap, fileCacheDir)
            } else {
                saveAndSendBitmap(orgBitmap, fileCacheDir)
            }
        }
    }

    private fun getFileName(): String {
        // The name hashes "editImage" plus the current millisecond, so two calls within the same
        // millisecond produce the same file name.
        return "tmp_${HashUtils.hash("editImage${System.currentTimeMillis()}")}.jpg"
    }

    /**
     * This writes the bitmap to cacheDir/fileName and returns RESULT_OK; any exception is logged
     * and routed through tvCancel, whose handler returns RESULT_CANCELED.
     */
    private fun saveAndSendBitmap(bitmap: Bitmap?, cacheDir: String) {
        try {
            val data = Intent()
            val fileName = getFileName()
            val saveFile = File(cacheDir, fileName)
            CommonFileUtils.saveBitmap(saveFile, bitmap, Bitmap.CompressFormat.JPEG, 100)
            data.putExtra(EXTRA_TEMP_FILE_PATH, "finfile://${fileName}")
            data.putExtra(EXTRA_FILE_ABSOLUTE_PATH, saveFile.absolutePath)
            // A null bitmap reports a size of 0 by 0.
            data.putExtra(EXTRA_IMAGE_WITH, bitmap?.width ?: 0)
            data.putExtra(EXTRA_IMAGE_HEIGHT, bitmap?.height ?: 0)
            setResult(Activity.RESULT_OK, data)
            finish()
        } catch (e: Exception) {
            FLog.e(TAG, "saveBitmap error", e)
            tvCancel.performClick()
        }
    }

    private fun cancelEdite() {
        // An empty intent is set so that callers always receive non-null result data on cancel.
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }
}
