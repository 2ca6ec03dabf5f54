package com.syvonix.lib.applet.modules.log

import android.content.Context

/**
 * Where FLog's lines go: the built-in [FLogImpl] or an XLog implementation.
 */
interface IFLog {
    fun init(context: Context, fLogConfig: FLogConfig): Boolean
    fun updateConfig(context: Context, fLogConfig: FLogConfig)
    fun v(tag: String, msg: String?)
    fun d(tag: String, msg: String?)
    fun i(tag: String, msg: String?)
    fun w(tag: String, msg: String?)
    fun e(tag: String, msg: String?)
}
