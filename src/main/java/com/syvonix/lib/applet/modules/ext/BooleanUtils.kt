/*
 * Boolean tests on nullable values; null passes both isNotFalse and isNotTrue.
 */
package com.syvonix.lib.applet.modules.ext

fun Boolean?.isFalse() = this == false

fun Boolean?.isNotFalse() = !this.isFalse()

fun Boolean?.isNotTrue() = this != true
