/*
 * Hands out one shared callback object that ignores its arguments.
 */
package app.callbacks

// 未给出回调时使用: 什么也不做, 结果为 null
object DefaultCallbacks {
    private val DEFAULT: Function3<Any?, Any?, Any?, Any?> = { _, _, _ -> null }

    fun defaultCallback(): Function3<Any?, Any?, Any?, Any?> = DEFAULT
}
