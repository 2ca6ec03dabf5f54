/*
 * Maps applet type strings to enum constants, and parse returns null for any string that isn't
 * listed.
 */
package com.syvonix.lib.applet.modules.store

enum class FinAppletType(val value: String) {
    TRIAL("trial"),
    TEMPORARY("temporary"),
    REMOTE_DEBUG("remoteDebug"),
    REVIEW("review"),
    RELEASE("release"),
    DEVELOPMENT("development");

    companion object {
        @JvmStatic
        fun parse(typeStr: String): FinAppletType? {
            return when (typeStr) {
                TRIAL.value -> TRIAL
                TEMPORARY.value -> TEMPORARY
                REMOTE_DEBUG.value -> REMOTE_DEBUG
                REVIEW.value -> REVIEW
                RELEASE.value -> RELEASE
                DEVELOPMENT.value -> DEVELOPMENT
                else -> {
                    "No enum constant " + FinAppletType::class.java + "(value = " + typeStr + ')'
                    null
                }
            }
        }
    }
}
