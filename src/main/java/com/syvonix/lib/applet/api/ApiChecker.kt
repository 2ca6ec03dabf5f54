package com.syvonix.lib.applet.api

/**
 * Which JS APIs the running applet may call. FinContext holds one; what fills it comes with the
 * API layer.
 */
abstract class ApiChecker
