package app.callbacks

/**
 * Holds a value together with its callbacks (onCancel is optional)
 */
data class FullCallbacks(
    override val value: Any,
    override val onSuccess: Function3<Any?, Any?, Any?, Any?>,
    override val onFailure: Function3<Any?, Any?, Any?, Any?>,
    override val onCancel: Function3<Any?, Any?, Any?, Any?>? = null,
) : FullCallbackProvider
