package com.syvonix.lib.applet.devtools.json.annotation

/** A field the debugger's JSON mapper writes (and reads) under its own name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonField
