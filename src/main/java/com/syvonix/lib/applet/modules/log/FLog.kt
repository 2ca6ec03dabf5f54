/*
 * Process-wide logging facade that filters each message by the configured enable flag and level,
 * offers it to ObviNexAppletHost for interception and forwards the rest to a delegate IFLog. init
 * must run first: until then the delegate is null, so messages that pass the filters are not
 * written by it. init copies settings from FinAppConfig into the shared FLogConfig, loads an
 * XLog-backed implementation by reflection and falls back to FLogImpl if loading or its init
 * fails. The export, listing and zip helpers read files directly from the configured log directory
 * and select them by file-name prefix, using the appId or mainProcess.
 */
package com.syvonix.lib.applet.modules.log

import android.content.Context
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log_delegate.ObviNexAppletHost
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.xlog.XLogLevel
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FLog {
    private const val TAG_PREFIX = "miniprogram"
    private const val LOG_DIR = "fino_log"
    private const val MAIN_PROCESS_PREFIX = "mainProcess"

    /**
     * Single mutable config, changed in place by init and updateLogConfig and passed to the
     * delegate's init and updateConfig.
     */
    private var fLogConfig: FLogConfig = FLogConfig()
    private var delegate: IFLog? = null

    val isEnableLog: Boolean
        get() = fLogConfig.enableLog

    val logLevel: XLogLevel
        get() = fLogConfig.logLevel

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String?, e: Throwable? = null) {
        // A message passes only when logging is enabled and the configured level is not above
        // LEVEL_DEBUG in XLogLevel's ordering; the other level methods apply the same test with
        // their own level.
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_DEBUG) {
            val logMessage = getMsg(msg, e)
            // A true result from interceptLog means the host took the line, so the delegate is
            // skipped. The host gets the bare tag, while the delegate gets the prefixed one, e.g.
            // "net" becomes "miniprogram:net".
            if (!ObviNexAppletHost.interceptLog("D", tag, logMessage)) {
                delegate?.d("$TAG_PREFIX:$tag", logMessage)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, e: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_ERROR) {
            val logMessage = getMsg(msg, e)
            if (!ObviNexAppletHost.interceptLog("E", tag, logMessage)) {
                delegate?.e("$TAG_PREFIX:$tag", logMessage)
            }
        }
    }

    /**
     * A null msg becomes an empty string. With a throwable, a newline and the stack trace are
     * appended, so a suppressed trace still leaves a trailing newline.
     */
    private fun getMsg(msg: String?, e: Throwable? = null): String {
        var message = msg ?: ""
        if (e != null) {
            message += '\n'
            message += getStackTraceString(e)
        }
        return message
    }

    private fun getStackTraceString(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        // Network failures are not worth a stack trace
        var cause: Throwable? = throwable
        // Walks the whole cause chain, so an UnknownHostException wrapped at any depth also
        // suppresses the trace.
        while (cause != null) {
            if (cause is UnknownHostException) {
                return ""
            }
            cause = cause.cause
        }
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        throwable.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String, msg: String?, e: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_INFO) {
            val logMessage = getMsg(msg, e)
            if (!ObviNexAppletHost.interceptLog("I", tag, logMessage)) {
                delegate?.i("$TAG_PREFIX:$tag", logMessage)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String, msg: String?, e: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_VERBOSE) {
            val logMessage = getMsg(msg, e)
            if (!ObviNexAppletHost.interceptLog("V", tag, logMessage)) {
                delegate?.v("$TAG_PREFIX:$tag", logMessage)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String?, e: Throwable? = null) {
        if (isEnableLog && logLevel <= XLogLevel.LEVEL_WARNING) {
            val logMessage = getMsg(msg, e)
            if (!ObviNexAppletHost.interceptLog("W", tag, logMessage)) {
                delegate?.w("$TAG_PREFIX:$tag", logMessage)
            }
        }
    }

    /**
     * Copies matching log files into targetFolder, replacing same-named files. Returns true only
     * after the copy step finishes; a missing directory, no match or any exception gives false.
     * Toasts are shown only for directory errors.
     */
    internal fun exportLogFile(context: Context, appId: String? = null, date: Date? = null, targetFolder: File): Boolean {
        try {
            val dir = fLogConfig.logPath
            if (dir.isNullOrEmpty()) {
                Toast.makeText(context, context.getString(R.string.fin_applet_log_dir_err), Toast.LENGTH_SHORT).show()
                return false
            }
            val file = File(dir)
            if (!file.exists() || file.isFile) {
                Toast.makeText(context, context.getString(R.string.fin_applet_log_dir_err), Toast.LENGTH_SHORT).show()
                return false
            }
            // mkdirs also creates missing parents; an existing regular file at this path is
            // rejected just below.
            if (!targetFolder.exists()) {
                targetFolder.mkdirs()
            }
            if (targetFolder.isFile) {
                Toast.makeText(context, context.getString(R.string.fin_applet_output_dir_err), Toast.LENGTH_SHORT).show()
                return false
            }
            // Export uses a single prefix: the appId, or mainProcess when appId is null or empty.
            val prefix = if (appId.isNullOrEmpty()) MAIN_PROCESS_PREFIX else appId
            if (date == null) {
                val logFiles = file.listFiles { f -> f.name.startsWith(prefix) } ?: emptyArray()
                if (logFiles.isEmpty()) {
                    return false
                }
                logFiles.forEach { logFile ->
                    val targetFile = File(targetFolder, logFile.name)
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                    logFile.copyTo(targetFile)
                }
            } else {
                // A given date selects exactly one file named prefix_yyyyMMdd.xlog, e.g. appId
                // "a1" gives "a1_" followed by the date's eight digits and ".xlog".
                val dateFileName = "${prefix}_${SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(date)}.xlog"
                val sourceFile = File(file, dateFileName)
                if (!sourceFile.exists()) {
                    return false
                }
                val targetFile = File(targetFolder, sourceFile.name)
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                sourceFile.copyTo(targetFile)
            }
            return true
        } catch (ignore: Exception) {
        }
        return false
    }

    internal fun getLogFiles(appId: String? = null): Array<File>? {
        try {
            val dir = fLogConfig.logPath
            if (dir.isNullOrEmpty()) {
                return null
            }
            val file = File(dir)
            if (!file.exists() || file.isFile) {
                return null
            }
            // With a non-empty appId, files starting with either the appId or mainProcess are
            // returned; without one, only mainProcess files are returned. A null result means the
            // directory is unset, missing or a file.
            return file.listFiles { f -> if (appId.isNullOrEmpty().not() && f.name.startsWith(appId!!)) true else f.name.startsWith(MAIN_PROCESS_PREFIX) }
        } catch (ignore: Exception) {
        }
        return null
    }

    internal fun init(context: Context, appId: String?, finAppConfig: FinAppConfig) {
        fLogConfig.appId = appId
        fLogConfig.enableLog = finAppConfig.isEnableLog
        fLogConfig.enableXLogConsole = finAppConfig.isEnableXLogConsole
        fLogConfig.logLevel = finAppConfig.logLevel
        // A null or empty xLogDir falls back to fino_log under the app's files directory.
        fLogConfig.logPath = finAppConfig.xLogDir.let { if (it.isNullOrEmpty()) File(context.filesDir, LOG_DIR).absolutePath else it }
        fLogConfig.logMaxAliveSec = finAppConfig.logMaxAliveSec

        // The delegate is chosen only once; later init calls reuse it but still re-run its init
        // with the updated config.
        if (delegate == null) {
            delegate = try {
                Class.forName("com.syvonix.mop.xlog.FLogXLogImpl").newInstance() as IFLog
            } catch (ignore: Exception) {
                // The XLog module is not available, use the built-in implementation
                FLogImpl()
            }
        }
        var isOk = delegate?.init(context.applicationContext, fLogConfig) ?: false
        // Downgrade to the built-in implementation when XLog could not be initialized
        if (delegate !is FLogImpl && !isOk) {
            delegate = FLogImpl().apply {
                init(context.applicationContext, fLogConfig)
            }
            // The downgrade notice goes through w, so it is written only if logging is enabled and
            // the level allows warnings.
            w("Flog", context.getString(R.string.fin_xlog_downgrade))
        }
    }

    /**
     * Leaves appId and the delegate as they are; before init the config still changes, but nothing
     * is forwarded because the delegate is null.
     */
    internal fun updateLogConfig(context: Context, enable: Boolean, enableXLogConsole: Boolean, level: XLogLevel, logPath: File, logMaxAliveSec: Long) {
        fLogConfig.enableLog = enable
        fLogConfig.enableXLogConsole = enableXLogConsole
        fLogConfig.logLevel = level
        fLogConfig.logPath = logPath.absolutePath
        fLogConfig.logMaxAliveSec = logMaxAliveSec

        delegate?.updateConfig(context, fLogConfig)
    }

    /**
     * Relies on getLogFiles, so with an appId the archive also holds main-process logs. An empty
     * or null list returns false before zipFiles is called.
     */
    internal fun zipCurrentAppLogFile(appId: String? = null, targetFile: File): Boolean {
        try {
            val logFiles = getLogFiles(appId)
            if (logFiles.isNullOrEmpty()) {
                return false
            }

            return CommonFileUtils.zipFiles(targetFile, logFiles)
        } catch (ignore: Exception) {
        }
        return false
    }
}
