package app.callbacks

/**
 * Holds a value together with its callbacks.
 * Implements [CallbackProvider] (onCancel uses the default callback)
 */
data class PartialCallbacks(
    override val value: Any,
    override val onSuccess: Function3<Any?, Any?, Any?, Any?>,
    override val onFailure: Function3<Any?, Any?, Any?, Any?>? = null,
) : CallbackProvider {
    /**
     * Always the default callback, so callers cannot supply onCancel here.
     */
    override val onCancel: Function3<Any?, Any?, Any?, Any?> = DefaultCallbacks.defaultCallback()
}
