/*
 * Handles the host's answer to an offline package request from OfflinePackageLoader. A null file,
 * a file that fails verifyPackageFile, or an error callback each cause a retry through the loader,
 * while retryIfError() holds and the package's recorded count is below 3. Otherwise the error goes
 * to loader.countdown. A verified file is copied over the zip cache path and unzipped with
 * unzipPackageSync. The factory's retry count is cleared once a final outcome is reached.
 */
package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.isFalse
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import java.io.File

internal class OfflinePackageFileCallback(
    private val factory: AbsOfflinePackageFactory,
    private val loader: OfflinePackageLoader,
    private val file: File
) : FinCallback<File?> {

    override fun onSuccess(result: File?) {
        if (result == null) {
            logOfflinePackage("从宿主应用获取的分包文件为null")
            // 重试
            if (factory.retryIfError() && factory.getPackageRetryCount(loader.pkg) < 3) {
                factory.recordPackageRetryCount(loader.pkg)
                loader.invoke(file)
            } else {
                loader.countdown.invoke(
                    13019,
                    loader.manager.activity.getString(R.string.fin_applet_error_code_get_subpackage_from_host_null)
                )
                factory.removePackageRetryCount(loader.pkg)
            }
        } else {
            val resp = factory.verifyPackageFile(loader.pkg, result)
            if(resp.isSuccess().isFalse()){
                logOfflinePackage("从宿主应用获取的分包文件验证失败")
                // 重试
                if (factory.retryIfError() && factory.getPackageRetryCount(loader.pkg) < 3) {
                    factory.recordPackageRetryCount(loader.pkg)
                    loader.invoke(file)
                } else {
                    loader.countdown.invoke(resp.getCode(), resp.getMessage())
                    factory.removePackageRetryCount(loader.pkg)
                }
            }else {
                logOfflinePackage("从宿主应用获取分包文件成功，开始解压并加载")
                // 复制宿主应用文件到相应的zip文件
                result.copyTo(file, true)
                // The verified file has just been copied over the cache path (overwrite allowed),
                // so this unzips the copy, not the host's file.
                loader.manager.unzipPackageSync(
                    loader.pkg,
                    file,
                    loader.callback
                )
                // The count is cleared right after unzipping starts, whatever its result.
                factory.removePackageRetryCount(loader.pkg)
            }
        }
    }

    override fun onError(code: Int, msg: String?) {
        logOfflinePackage("宿主应用执行error回调：$msg")
        // 重试
        if (factory.retryIfError() && factory.getPackageRetryCount(loader.pkg) < 3) {
            factory.recordPackageRetryCount(loader.pkg)
            loader.invoke(file)
        } else {
            loader.countdown.invoke(code, msg)
            factory.removePackageRetryCount(loader.pkg)
        }
    }

    /**
     * Host progress reports are ignored.
     */
    override fun onProgress(key: Int, data: String?) {

    }
}
