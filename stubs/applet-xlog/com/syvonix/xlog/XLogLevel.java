// Stands in for the applet SDK's xlog module (com.syvonix.xlog), which no registry serves: the log
// levels FLog compares against, from the most verbose up to LEVEL_NONE (nothing is logged).
package com.syvonix.xlog;

public enum XLogLevel {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR,
    LEVEL_NONE
}
