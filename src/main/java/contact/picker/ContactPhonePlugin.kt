/*
 * Exposes a "pickContactPhone" method on the yy_contact channel that opens the system phone-number
 * picker and returns the chosen number as a string, or null. The call's Result is parked in
 * pendingResult while the picker runs. onActivityResult, registered on the activity binding, then
 * resumes it, and readPhoneNumber queries the returned Uri for the NUMBER column. Only one pick
 * may be pending at a time, and an activity must be attached before a call arrives.
 */
package contact.picker

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener

/**
 * 调用系统通讯录 UI（ACTION_PICK + Phone）选号，不申请 READ_CONTACTS；
 * 号码通过 [android.content.Intent.getData] + 临时 Uri 读取。
 */
class ContactPhonePlugin :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    ActivityResultListener {

    private lateinit var channel: MethodChannel
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds the Result of the single outstanding pick; while it is non-null the picker is open and
     * further calls are rejected.
     */
    private var pendingResult: Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "pickContactPhone" -> pickContactPhone(result)
            else -> result.notImplemented()
        }
    }

    private fun pickContactPhone(result: Result) {
        val act = activity
        // A missing, finishing or destroyed activity cannot start the picker, so the call fails
        // with code "-1" and an empty message.
        if (act == null || act.isFinishing || act.isDestroyed) {
            result.error("-1", "", null)
            return
        }
        if (pendingResult != null) {
            result.error("-1", "通讯录选择进行中", null)
            return
        }
        // Stored before launching so the later activity result can find it; it is cleared again if
        // the launch throws, so a failed start does not block later picks.
        pendingResult = result
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        try {
            act.startActivityForResult(intent, REQ_CONTACT_PHONE)
        } catch (e: Exception) {
            pendingResult = null
            result.error("-1", "无法打开通讯录选择器: ${e.message}", null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQ_CONTACT_PHONE) return false
        // A matching request code with no pending Result is still consumed by returning true.
        val pending = pendingResult ?: return true
        pendingResult = null
        // A cancelled picker or a missing Intent replies success with null rather than an error.
        if (resultCode != Activity.RESULT_OK || data == null) {
            pending.success(null)
            return true
        }
        pending.success(readPhoneNumber(data))
        return true
    }

    private fun readPhoneNumber(data: Intent): String? {
        val act = activity ?: return null
        val uri = data.data ?: return null
        val projection = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
        return try {
            // If query returns null the whole expression yields null, and use closes the cursor on
            // every path.
            act.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                val index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (index < 0) return null
                val raw = cursor.getString(index) ?: return null
                // Surrounding whitespace is removed, so " 123 " is returned as "123".
                raw.trim()
            }
        } catch (e: Exception) {
            // Query failures are logged and reach Dart as a null number instead of an error.
            Log.e("YyContact", "readPhoneNumber failed: ${e.message}")
            null
        }
    }

    companion object {
        private const val CHANNEL = "yy_contact"
        private const val REQ_CONTACT_PHONE = 4411214
    }
}
