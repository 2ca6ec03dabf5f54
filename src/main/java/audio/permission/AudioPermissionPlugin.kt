/*
 * Routes the channel's two methods to the handler and answers any other name as not implemented.
 * The check replies at once; the request passes a callback that completes the Flutter result
 * later, so the reply waits on the handler calling onResult. A missing or non-true
 * requestIfMissing reads as false.
 */
package audio.permission

import android.app.Activity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Gives [AudioPermissionHandler] its channel, yy_audio_permission: `hasRecordAudioPermission` and
 * `requestPermission {requestIfMissing}`, both answering whether recording audio is allowed. The
 * activity makes the handler and hands it its permission results.
 */
class AudioPermissionPlugin(
    private val activity: Activity,
    private val handler: AudioPermissionHandler,
) : FlutterPlugin {

    private var channel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "yy_audio_permission").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "hasRecordAudioPermission" -> result.success(handler.hasRecordAudioPermission(activity))
                    "requestPermission" -> handler.requestPermission(
                        call.argument<Boolean>("requestIfMissing") == true,
                        object : PermissionResultCallback {
                            // Each call builds its own callback bound to that call's result.
                            override fun onResult(granted: Boolean) = result.success(granted)
                        },
                    )
                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Detaching removes only the call handler; the channel field keeps the old channel.
        channel?.setMethodCallHandler(null)
    }
}
