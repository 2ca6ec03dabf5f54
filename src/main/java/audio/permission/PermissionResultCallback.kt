package audio.permission

/** The answer of [AudioPermissionHandler.requestPermission]: whether recording audio is allowed. */
interface PermissionResultCallback {
    fun onResult(granted: Boolean)
}
