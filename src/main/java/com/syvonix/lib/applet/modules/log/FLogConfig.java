/*
 * Holds mutable logging settings: a logging switch, an XLog console switch, an XLogLevel, a log
 * path, a maximum alive time in seconds and an app id. Nothing is validated, and each getter
 * returns what its setter last stored.
 */
package com.syvonix.lib.applet.modules.log;

import com.syvonix.xlog.XLogLevel;

public final class FLogConfig {
    private boolean enableLog;
    private boolean enableXLogConsole;
    private XLogLevel logLevel;
    private String logPath;
    private long logMaxAliveSec;
    private String appId;

    /**
     * The defaults are console output on and level LEVEL_NONE; by Java field defaults, enableLog
     * is false, logMaxAliveSec is 0, and logPath and appId are null.
     */
    public FLogConfig() {
        enableXLogConsole = true;
        logLevel = XLogLevel.LEVEL_NONE;
    }

    public final boolean getEnableLog() {
        return enableLog;
    }

    public final void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public final boolean getEnableXLogConsole() {
        return enableXLogConsole;
    }

    public final void setEnableXLogConsole(boolean enableXLogConsole) {
        this.enableXLogConsole = enableXLogConsole;
    }

    public final XLogLevel getLogLevel() {
        return logLevel;
    }

    public final void setLogLevel(XLogLevel xLogLevel) {
        logLevel = xLogLevel;
    }

    public final String getLogPath() {
        return logPath;
    }

    public final void setLogPath(String logPath) {
        this.logPath = logPath;
    }

    public final long getLogMaxAliveSec() {
        return logMaxAliveSec;
    }

    public final void setLogMaxAliveSec(long logMaxAliveSec) {
        this.logMaxAliveSec = logMaxAliveSec;
    }

    public final String getAppId() {
        return appId;
    }

    public final void setAppId(String appId) {
        this.appId = appId;
    }
}
