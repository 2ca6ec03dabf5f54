/*
 * Loads an applet by fetching its info first, then running a framework task and a package download
 * on a shared cached thread pool, and reports one combined outcome to a ResultListener. The caller
 * wires the steps with the setters and then calls start. Once the info arrives, a CountDownLatch
 * sized to the number of running tasks holds the info callback's thread until every task has
 * counted down. A second latch makes the download wait for the framework result when a framework
 * package is needed. The two results are held in local variables, and the verdict is posted
 * through MainThreadHandler.
 */
package com.syvonix.lib.applet.main.loader

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.replaceAppName
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ParallelGetter(host: Host) {

    /**
     * The activity is used only to read error strings from resources.
     */
    private val activity: FragmentActivity = host.activity
    private lateinit var appletInfoTask: AppletInfoTask<FinApplet, ApiError>
    private var frameworkTask: FrameworkTask<FinApplet>? = null
    private lateinit var downloadTask: DownloadTask
    /**
     * Each start submits up to three jobs: the info fetch, the framework task and the download.
     */
    private val threadPool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Fallback framework info, read only when no framework task runs for the applet.
     */
    private var frameworkInfo: FrameworkInfo? = null

    abstract class AppletInfoTask<R, E> {
        abstract fun fetch(onSuccess: (R) -> Unit, onFailure: (E) -> Unit)
    }

    /**
     * Implementations must count down the shared latch exactly once when they finish. On the
     * normal path nothing else counts it down, so start would wait forever without it.
     */
    abstract class FrameworkTask<P> {
        fun execute(applet: P, frameworkCallback: FrameworkCallback, latch: CountDownLatch) {
            doExecute(applet, frameworkCallback, latch)
        }

        abstract fun doExecute(
            applet: P,
            frameworkCallback: FrameworkCallback,
            latch: CountDownLatch
        )
    }

    /**
     * Both methods receive a LoadResult, but start keeps only the value from onSuccess and only
     * the error from onFailure.
     */
    internal interface FrameworkCallback {
        fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>)
        fun onFailure(result: LoadResult<FrameworkInfo, ApiError>)
    }

    /**
     * download and execute are entry points that both reach doDownload unless the applet is
     * sub-packaged.
     */
    abstract class DownloadTask {
        fun download(applet: FinApplet, resultCallback: DownloadCallback, latch: CountDownLatch) {
            execute(applet, resultCallback, latch)
        }

        abstract fun doDownload(
            applet: FinApplet,
            resultCallback: DownloadCallback,
            latch: CountDownLatch
        )

        // Sub-packaged applets are reported as ready without downloading the whole package
        fun execute(
            applet: FinApplet,
            resultCallback: DownloadCallback,
            latch: CountDownLatch
        ) {
            applet.packages?.takeIf {
                it.isNotEmpty()
            }?.let {
                // The AppletStats has isSubPackaged set to true and no file.
                resultCallback.onResult(
                    LoadResult(
                        AppletStats(true, null),
                        ApiError.withError("", 0)
                    )
                )
                // The latch is counted here because doDownload, which would normally count it, is
                // skipped.
                latch.countDown()
                return
            }

            // doDownload must call onResult before counting down the latch, because start reads
            // the result only after the await returns.
            doDownload(applet, resultCallback, latch)
        }
    }

    interface DownloadCallback {
        fun onResult(result: LoadResult<AppletStats, ApiError>)
    }

    /**
     * file is null for sub-packaged applets, where no package file is produced.
     */
    data class AppletStats(val isSubPackaged: Boolean, val file: File?)

    /**
     * Fallback error used when framework loading failed without reporting its own error.
     */
    private fun frameworkInfoError(): ApiError {
        return ApiError.withError(activity.getString(R.string.fin_applet_framework_info_failed), 12004)
    }

    /**
     * Fallback error used when the download failed without reporting its own error.
     */
    private fun downloadError(): ApiError {
        return ApiError.withError(
            replaceAppName(activity.getString(R.string.fin_applet_error_code_download_applet_file_failed),
                FinAppEnv.finAppConfig.appletText),
            12024
        )
    }

    fun setAppletInfoTask(task: AppletInfoTask<FinApplet, ApiError>): ParallelGetter {
        appletInfoTask = task
        return this
    }

    fun setFrameworkTask(task: FrameworkTask<FinApplet>): ParallelGetter {
        frameworkTask = task
        return this
    }

    fun setDownloadTask(task: DownloadTask): ParallelGetter {
        downloadTask = task
        return this
    }

    fun setFrameworkInfo(info: FrameworkInfo): ParallelGetter {
        frameworkInfo = info
        return this
    }

    fun start(listener: ResultListener) {
        // frameworkTask is optional, while the info and download tasks must be set first. A
        // missing framework task means no framework fetch runs.
        if (!this::appletInfoTask.isInitialized || !this::downloadTask.isInitialized) {
            throw IllegalStateException("You must call setGetAppletInfoAsyncTask and setDownloadAppletTask before start")
        }

        FLog.d(TAG, "getAppletInfoAsyncTask before execute")
        threadPool.execute {
            FLog.d(TAG, "getAppletInfoAsyncTask execute")
            // On failure, only a log line is written, and no listener method is called.
            appletInfoTask.fetch(
                onSuccess = { applet ->
                    FLog.d(TAG, "getAppletInfoAsyncTask execute success")
                    val needFramework = frameworkTask != null && !applet.isOfflineWeb
                    val countDownLatch = CountDownLatch(if (needFramework) 2 else 1)
                    var frameworkResult: LoadResult<FrameworkInfo, ApiError>? = null
                    var downloadResult: LoadResult<AppletStats, ApiError>? = null
                    if (needFramework) {
                        FLog.d(TAG, "getFrameworkTask before execute")
                        // The download waits for the framework result only when a framework package is needed
                        val frameworkLatch = if (applet.packages.isNullOrEmpty() && !applet.ftpkgUrl.isNullOrBlank()) CountDownLatch(1) else null
                        // The main latch starts at 2 here: one count for the framework task and
                        // one for the download.
                        threadPool.execute {
                            try {
                                frameworkTask?.execute(applet, object : FrameworkCallback {
                                    override fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>) {
                                        // Only the value is kept, so the result's error is dropped
                                        // and a later null value counts as no framework info.
                                        frameworkResult = LoadResult(result.value, null)
                                        frameworkLatch?.countDown()
                                    }

                                    override fun onFailure(result: LoadResult<FrameworkInfo, ApiError>) {
                                        frameworkResult = LoadResult(null, result.error)
                                        frameworkLatch?.countDown()
                                        FLog.d(TAG, "getFrameworkTask execute result $frameworkResult")
                                    }
                                }, countDownLatch)
                            } catch (e: Throwable) {
                                // If the task throws, both latches are counted down here so that
                                // neither the download nor the final await blocks.
                                frameworkResult = LoadResult(null, ApiError.withError(activity.getString(
                                    R.string.fin_applet_error_code_get_framework_info_task_error), 13029))
                                countDownLatch.countDown()
                                frameworkLatch?.countDown()
                                FLog.d(
                                    TAG,
                                    "getFrameworkTask execute Throwable $e $frameworkResult"
                                )
                            }
                        }
                        // This blocks the info callback's thread until the framework result is
                        // stored, so the download below sees it in applet.frameworkInfo.
                        frameworkLatch?.await()
                    } else {
                        // Used when the applet is offline web or no framework task is set. For an
                        // offline web applet, the latch count is 1 and only the download runs.
                        frameworkInfo?.run { frameworkResult = LoadResult(this, null) }
                    }

                    FLog.d(TAG, "downloadAppletTask before execute")
                    threadPool.execute {
                        try {
                            // Offline web applets get a placeholder version of 0.0.0. Other
                            // applets get whatever framework value is stored at this point, which
                            // may be null if the framework task is still running.
                            applet.frameworkInfo = if (applet.isOfflineWeb) {
                                FrameworkInfo(version = "0.0.0")
                            } else {
                                frameworkResult?.value
                            }
                            downloadTask.download(applet, object : DownloadCallback {
                                override fun onResult(result: LoadResult<AppletStats, ApiError>) {
                                    // The callback only stores the result. Counting down the latch
                                    // is left to the download task.
                                    downloadResult = result
                                }
                            }, countDownLatch)
                            FLog.d(TAG, "downloadAppletTask execute result $downloadResult")
                        } catch (e: Throwable) {
                            downloadResult = LoadResult(
                                null, ApiError.withError(
                                    activity.getString(
                                        R.string.fin_applet_error_code_download_applet_task_error
                                    )
                                        .orDefault(),
                                    13030
                                )
                            )
                            FLog.d(
                                TAG,
                                "downloadAppletTask execute Throwable $e $downloadResult"
                            )
                            // Counting down here keeps the final await from hanging after a thrown
                            // download.
                            countDownLatch.countDown()
                        }
                    }
                    countDownLatch.await()
                    FLog.d(TAG, "await $frameworkResult, $downloadResult")
                    MainThreadHandler.post {
                        // Offline web applets count as framework success, because no framework is
                        // fetched for them.
                        val frameworkSuccess =
                            applet.isOfflineWeb || frameworkResult?.isSuccess ?: false
                        val downloadSuccess = downloadResult?.isSuccess ?: false
                        // With both successful, downloadResult is non-null, and its value is
                        // asserted non-null.
                        if (frameworkSuccess && downloadSuccess) {
                            listener.onSuccess(
                                applet,
                                frameworkResult?.value,
                                downloadResult!!.value!!
                            )
                            return@post
                        }

                        // The framework failed but the download worked, so this is reported as a
                        // full error.
                        if (downloadSuccess) {
                            listener.onError(frameworkResult?.error ?: frameworkInfoError())
                            return@post
                        }

                        // Only a failed download is reported as a partial error.
                        if (frameworkSuccess) {
                            listener.onPartialError(downloadResult?.error ?: downloadError())
                            return@post
                        }

                        // When both fail, the framework error is the one reported.
                        listener.onError(frameworkResult?.error ?: frameworkInfoError())
                    }
                },
                onFailure = {
                    FLog.d(TAG, "getAppletInfoAsyncTask fail: ${it.errorMsg}")
                }
            )
        }
    }

    /**
     * The chosen method is called once per successful info fetch, from the block posted through
     * MainThreadHandler.
     */
    interface ResultListener {
        fun onSuccess(
                applet: FinApplet,
                frameworkInfo: FrameworkInfo?,
                packageEntry: AppletStats
        )
        fun onError(error: ApiError)
        fun onPartialError(error: ApiError)
    }

    companion object {
        private const val TAG = "ParallelGetter"
    }
}
