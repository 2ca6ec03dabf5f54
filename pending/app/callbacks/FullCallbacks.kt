package app.callbacks

import qe.o_2

/**
 * Holds a value together with its callbacks (onCancel is optional)
 */
data class FullCallbacks(
    override val value: Any,
    override val onSuccess: o_2,
    override val onFailure: o_2,
    override val onCancel: o_2? = null,
) : FullCallbackProvider
