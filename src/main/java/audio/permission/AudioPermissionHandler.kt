/*
 * Checks and requests the RECORD_AUDIO runtime permission and reports the outcome through a
 * PermissionResultCallback. requestPermission answers at once when no activity is set, the
 * permission is already held, asking is not wanted, or another request is outstanding. Otherwise
 * it stores the callback and starts the system request, and onRequestPermissionsResult later
 * delivers the answer and clears the stored callback. setActivity must be called before
 * requesting, and at most one system request is in flight.
 */
package audio.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.PluginRegistry

/**
 * 麦克风录音权限统一处理：在 [onRequestPermissionsResult] 里回调结果。
 */
class AudioPermissionHandler : PluginRegistry.RequestPermissionsResultListener {

    private var activity: Activity? = null
    private var pendingCallback: PermissionResultCallback? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ): Boolean {
        if (requestCode != REQ_RECORD_AUDIO) return false
        // Returning false when nothing is pending leaves the result for other listeners to handle.
        val cb = pendingCallback ?: return false
        // An empty grantResults array, as when the request is interrupted, counts as denied. Only
        // the first entry is read because a single permission is requested.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        cb.onResult(granted)
        pendingCallback = null
        return true
    }

    fun hasRecordAudioPermission(activity: Activity): Boolean {
        val state = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
        return state == PackageManager.PERMISSION_GRANTED
    }

    /**
     * @param requestIfMissing true 且未授权时调用系统申请；false 只查状态。
     */
    fun requestPermission(requestIfMissing: Boolean, callback: PermissionResultCallback) {
        val act = activity
        if (act == null) {
            callback.onResult(false)
            return
        }
        val hasPermission = hasRecordAudioPermission(act)
        if (hasPermission) {
            callback.onResult(true)
            return
        }
        // A second request while one is pending gets false at once, so the stored callback is
        // never replaced.
        if (!requestIfMissing || pendingCallback != null) {
            callback.onResult(false)
            return
        }
        pendingCallback = callback
        androidx.core.app.ActivityCompat.requestPermissions(
            act,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQ_RECORD_AUDIO
        )
    }

    companion object {
        private const val REQ_RECORD_AUDIO = 1001
    }
}
