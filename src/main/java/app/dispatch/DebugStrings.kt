/*
 * Debug labels: a value's simple class name, or its identity hash in hex.
 */
package app.dispatch

// 调试用字符串: 类的简单名与对象的十六进制身份地址
fun simpleClassName(value: Any): String = value::class.java.simpleName

fun hexAddress(value: Any): String = Integer.toHexString(System.identityHashCode(value))
