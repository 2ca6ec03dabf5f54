package app.callbacks

// 一个值和它的回调; onFailure 必有, onCancel 可无
interface FullCallbackProvider {
    val value: Any
    val onSuccess: Function3<Any?, Any?, Any?, Any?>
    val onFailure: Function3<Any?, Any?, Any?, Any?>
    val onCancel: Function3<Any?, Any?, Any?, Any?>?
}
