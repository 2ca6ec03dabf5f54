package app.callbacks

import qe.o_2

/**
 * Holds a value together with its callbacks.
 * Implements [CallbackProvider] (onCancel uses the default callback)
 */
data class PartialCallbacks(
    override val value: Any,
    override val onSuccess: o_2,
    override val onFailure: o_2? = null,
) : CallbackProvider {
    /**
     * Always the default callback, so callers cannot supply onCancel here.
     */
    override val onCancel: o_2 = DefaultCallbacks.defaultCallback()
}
