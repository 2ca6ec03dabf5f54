/*
 * Finds, checks, downloads and unzips an applet's packages for a host Activity, and tracks which
 * package scripts have been loaded. Requests come in through initPackages, getPackagesByPath or
 * getPackage. getPackage picks a source by applet kind: bundled assets, host-supplied offline
 * files, or the network downloader. It skips work when a package is already loaded or unzipped,
 * reuses a cached archive whose MD5 or SHA-256 matches, and otherwise downloads before unzipping
 * into the framework or package directory. Games take their own path through getGameEntryPackage
 * and downloadGameSubpackage, while subpackage preloading runs through checkPreDownloadSubpackages
 * and the Preload* helper classes. Progress keys 101 to 104 pass through FinCallback.onProgress,
 * and initPackages turns them into host events.
 */
package com.syvonix.lib.applet.packagemanager

import android.app.Activity
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.game.ftpkg.FtpkgManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.getPageName
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logOfflinePackage
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

class AppletPackageManager(internal val activity: Activity, internal val host: Host) {

    /**
     * Maps each package name to its page paths with the .html, .webview.js or .appservice.js
     * suffix removed. buildPageMap fills it once and findPackageByPage reads it.
     */
    private val pageMapByPackage: HashMap<String, HashSet<String>> = HashMap()

    /**
     * Once set, the page map is not rebuilt, because nothing in this class clears this flag. The
     * map therefore reflects the package list as it was at the first page lookup.
     */
    private var pagesLoaded = false

    //预加载分包功能开关
    private var preloadEnabled = false

    //ftpkg分包功能开关
    private var ftpkgEnabled = false

    // J2V8 开关: the applet's packages allow the J2V8 service engine
    private var j2v8Enabled = false

    //保存加载好js的分包名
    private val loadedPackageJSs: HashSet<String> by lazy { HashSet<String>() }

    //保存已完成加载js逻辑的分包名
    private val loadCompletedPackageJSs: HashSet<String> by lazy { HashSet<String>() }

    //保存已加载的分包名
    val loadedPackageNames: HashSet<String> by lazy { HashSet<String>() }

    /**
     * Built lazily from the class named in finAppConfig.offlinePackageFactoryClass. It is null
     * when no class is configured, a case loadOfflinePackage reports as error 13018.
     */
    internal val localPackageFactory by lazy {
        host.finAppConfig.offlinePackageFactoryClass?.let {
            AbsOfflinePackageFactory.create(it)
        }
    }

    private fun getDownloader() = host.packageDownloader

    internal fun getFinAppInfo(): FinAppInfo = host.finAppInfo

    private fun getAppConfig(): AppConfig = host.appConfig

    /**
     * Entries may be null, and every caller in this class skips or null-checks them.
     */
    private fun getPackageList(): List<Package?>? = getFinAppInfo().packages

    //获取对应page的包
    private fun buildPageMap() {
        // Example: page "pages/index/index.html" in package "sub1" becomes the key
        // "pages/index/index" in pageMapByPackage["sub1"], after replacePluginUrl has rewritten
        // the path. Packages with null pages are skipped.
        val packageList = getPackageList()
        if (!packageList.isNullOrEmpty()) {
            packageList.forEach {
                val pageList = it?.pages ?: return@forEach
                val ex = HashSet<String>()
                pageList.forEach { path ->
                    val url: String = getAppConfig().replacePluginUrl(path)
                    // Only the first matching suffix is stripped; any other path is stored
                    // unchanged.
                    when {
                        url.endsWith(".html") -> {
                            ex.add(
                                url.removeSuffix(".html")
                            )
                        }
                        url.endsWith(".webview.js") -> {
                            ex.add(
                                url.removeSuffix(".webview.js")
                            )
                        }
                        url.endsWith(".appservice.js") -> {
                            ex.add(
                                url.removeSuffix(".appservice.js")
                            )
                        }
                        else -> {
                            ex.add(url)
                        }
                    }
                }
                // A package with a null name adds nothing. A later package with the same name
                // replaces the earlier set.
                it?.name?.let { name ->
                    pageMapByPackage[name] = ex
                }
            }
        }
        // Set even when the list is empty or null, so an empty list is not scanned again.
        pagesLoaded = true
    }

    /**
     * Brings one package to an unzipped state and reports it through callback, which may fire
     * synchronously inside this call. Bundled-asset and offline applets return before the name
     * check, so they never consult loadedPackageNames or the hash checks. Network packages then
     * short-circuit when already loaded or unzipped, reuse a cached archive whose hash matches,
     * and otherwise download and unzip.
     */
    @Synchronized
    fun getPackage(pack: Package, callback: FinCallback<Package>) {
        if (getFinAppInfo().isLocalAssetsApplet) {
            loadLocalPackage(pack, callback)
            return
        }

        if (getFinAppInfo().isLocalApplet) {
            loadOfflinePackage(pack, callback)
            return
        }

        // An empty name fails with error 9000, because the loaded set below is keyed by name.
        if (pack.name.isNullOrEmpty()) {
            callback.onError(
                9000,
                activity.getString(R.string.fin_applet_error_code_subpackage_file_not_exist)
            )
            return
        }

        // Nothing in this class adds to the public loadedPackageNames. A hit here skips every file
        // check.
        if (loadedPackageNames.contains(pack.name)) {
            callback.onSuccess(pack)
            return
        }

        //判断分包是否已存在
        if (!ftpkgEnabled && isPackageUnzipped(pack)) {
            callback.onSuccess(pack)
            return
        } else if (ftpkgEnabled && ActivityUtils.isFtpkgPackageUnzipped(activity, getFinAppInfo(), pack)) {
            callback.onSuccess(pack)
            return
        }

        //判断zip||ftpkg.z是否已存在并校验
        val packageFile = getPackageUnzipDir(pack)
        // packageFile comes from getPackageFtpkgFile and is checked by SHA-256 against
        // ftpkgSha256. packageCacheFile comes from getPackageZipFile and is checked by MD5 against
        // fileMd5. Only the one matching the ftpkg switch is used.
        val packageCacheFile = getPackageCacheFile(pack)

        //是否需要下载分包文件
        val needDownload = when {
            // Reuse needs both an existing file and a matching hash. The hash is computed even
            // when the file is missing, and a missing file or any mismatch forces a download.
            ftpkgEnabled -> {
                val exists = packageFile.exists()
                val sha256 = CommonFileUtils.getFileSha256(packageFile)
                !(exists && pack.ftpkgSha256 == sha256)
            }
            else -> {
                val exists = packageCacheFile.exists()
                val md5 = CommonFileUtils.getFileMd5(packageCacheFile)
                !(exists && pack.fileMd5 == md5)
            }
        }
        FLog.d("PackageManager", "getPackage name:${pack.name} needDownload:$needDownload pack:$pack")
        // The cached archive is valid, so it is unzipped directly with no network call.
        if (!needDownload) {
            when {
                ftpkgEnabled -> {
                    unzipFtpkgPackage(pack, packageFile, callback)
                }
                else -> {
                    unzipPackageSync(pack, packageCacheFile, callback)
                }
            }
            return
        }

        //下载分包文件
        val name = pack.name ?: ""
        // Key 101 carries the bare name, and key 102 carries "name&bytes", the format
        // reportSubpackageEvent splits. Example: a 2048-byte download of "sub1" sends "sub1&2048".
        callback.onProgress(101, name)
        getDownloader().downloadSubpackageByInfo(
            getFinAppInfo(),
            pack,
            object : FinSimpleCallback<File>() {
                override fun onSuccess(t: File) {
                    callback.onProgress(102, name + "&" + t.length())
                    when {
                        // After a download the archive kind follows whether ftpkgUrl has text, not
                        // the ftpkgEnabled switch used above.
                        pack.ftpkgUrl.hasText() -> {
                            unzipFtpkgPackage(pack, t, callback)
                        }
                        else -> {
                            unzipPackageSync(
                                pack,
                                t,
                                callback
                            )
                        }
                    }
                }

                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                }
            })
    }

    /**
     * Matches a package whose name or root equals the input, or equals the variant with a trailing
     * slash turned into an underscore. Example: "sub/" is also tried as "sub_", while "sub" is
     * tried as given. Blank input returns null, and the first match in list order wins.
     */
    fun findPackageByNameOrRoot(name: String?): Package? {
        if (name.isNullOrBlank()) return null
        val nameFind = if (name.endsWith("/")) "${name.removeSuffix("/")}_" else name
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages nameOrRoot : $name ; nameOrRootFind : $nameFind"
        )
        return getPackageList()?.firstOrNull { it?.name == name || it?.root == name || it?.name == nameFind || it?.root == nameFind }
    }

    /**
     * An empty frameworkVersion becomes "0.0.0" here. getPackageDir and getFrameworkDir pass it on
     * unchanged.
     */
    fun getAppRootDir(): File {
        val frameworkVersion = if (TextUtils.isEmpty(getFinAppInfo().frameworkVersion)) {
            "0.0.0"
        } else {
            getFinAppInfo().frameworkVersion
        }
        return ActivityUtils.getAppRootDir(
            activity,
            getFinAppInfo().finStoreConfig?.storeName,
            frameworkVersion,
            getFinAppInfo().appId
        )
    }

    /**
     * Reads the set filled by onPackagesJsLoadCompleted. Blank names are never recorded, so they
     * return false.
     */
    fun isPackageJsLoadCompleted(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        return loadCompletedPackageJSs.contains(packageName)
    }

    /** Whether a package script has been put into the service page. */
    fun isPackageJsLoaded(packageName: String?): Boolean =
        !packageName.isNullOrBlank() && loadedPackageJSs.contains(packageName)

    /**
     * Logs only when the name was not already in the set.
     */
    fun onPackageJsLoad(packageName: String?) {
        if (packageName.isNullOrBlank()) return
        if (loadedPackageJSs.add(packageName)) {
            FLog.d("PackageManager", "onPackageJSLoad $loadedPackageJSs")
        }
    }

    fun isPreloadEnabled(): Boolean = preloadEnabled

    /**
     * Target directory for ftpkg unzips and for game ftpkg subpackages. frameworkVersion is passed
     * unchanged, even when empty.
     */
    fun getPackageDir(packageName: String?): File {
        return ActivityUtils.getPackageDir(
            activity,
            getFinAppInfo().finStoreConfig?.storeName,
            getFinAppInfo().frameworkVersion,
            getFinAppInfo().appId,
            packageName
        )
    }

    /**
     * Zip cache location for a package. finAppInfo defaults to the current applet's info.
     */
    private fun getPackageCacheFile(
        pack: Package,
        finAppInfo: FinAppInfo? = null
    ): File = ActivityUtils.getPackageZipFile(activity, finAppInfo ?: getFinAppInfo(), pack)

    fun getFrameworkDir(): File {
        return ActivityUtils.getFrameworkDir(
            activity,
            getFinAppInfo().finStoreConfig?.storeName,
            getFinAppInfo().frameworkVersion,
            getFinAppInfo().appId
        )
    }

    /**
     * Offline applets get packages from the host. An already unzipped package succeeds at once,
     * and an existing cached zip is unzipped. Otherwise OfflinePackageLoader asks
     * localPackageFactory for the file, with retries handled in OfflinePackageFileCallback.
     * DownloadErrorCallback turns factory errors into callback.onError with a default message.
     */
    private fun loadOfflinePackage(pack: Package, callback: FinCallback<Package>) {
        val countdown = DownloadErrorCallback(this, callback)
        val getPackageFile = OfflinePackageLoader(this, pack, countdown, callback)
        logOfflinePackage("尝试获取分包：${pack.filename}")
        if (isPackageUnzipped(pack)) {
            logOfflinePackage("分包文件解压后的目录及相关文件已存在，开始加载")
            callback.onSuccess(pack)
            return
        }

        logOfflinePackage("分包文件解压后的目录及相关文件不存在，开始检查分包文件")
        val packageFile = getPackageCacheFile(pack)
        if (packageFile.exists()) {
            logOfflinePackage("分包文件已存在，开始解压并加载")
            unzipPackageSync(pack, packageFile, callback)
        } else {
            logOfflinePackage("分包文件不存在，开始从宿主应用获取")
            // No factory instance could be created, so error 13018 is reported through the error
            // adapter.
            if (localPackageFactory == null) {
                logOfflinePackage("宿主应用分包工厂类实例化失败，错误")
                countdown.invoke(
                    13018,
                    activity.getString(R.string.fin_applet_error_code_no_package_factory)
                )
            }
            // OfflinePackageLoader.loadFromHost makes the request only when a factory exists.
            getPackageFile(packageFile)
        }
    }

    fun onPackagesJsLoadCompleted(packageNames: List<String>?) {
        if (packageNames.isNullOrEmpty()) return
        // addAll returns true if any name was new, so logging happens only on a change.
        if (loadCompletedPackageJSs.addAll(packageNames)) {
            FLog.d("PackageManager", "onPackageJSLoadCompleted $loadCompletedPackageJSs")
        }
    }

    fun onPackagesJsLoad(packageNames: List<String>?) {
        if (packageNames.isNullOrEmpty()) return
        if (loadedPackageJSs.addAll(packageNames)) {
            FLog.d("PackageManager", "onPackageJSLoad $loadedPackageJSs")
        }
    }

    /** Subpackage mode (the preload switch): the applet's info lists its packages. */
    fun setPackagesEnabled(enabled: Boolean) {
        preloadEnabled = enabled
    }

    /**
     * Returns the same field as isPreloadEnabled. Both setPackagesEnabled and setPreloadEnabled
     * write it.
     */
    fun isEnabled(): Boolean = preloadEnabled

    fun enableJ2V8(): Boolean = j2v8Enabled

    /**
     * Also stores the switch in FtpkgManager per appId. The game download callbacks read
     * FtpkgManager, not this field.
     */
    fun setFtpkgEnabled(ftpkgEnabled: Boolean) {
        this.ftpkgEnabled = ftpkgEnabled
        FtpkgManager.setFtpkgEnabled(getFinAppInfo().appId, ftpkgEnabled)
    }

    /**
     * Picks the start page and loads its packages through runAsync. The path is
     * startParams.pageURL if present, else appConfig.rootPath, with one leading slash stripped; if
     * still blank, the first page of the __APP__ package is used. Example: "/pages/a/a" becomes
     * "pages/a/a". Offline applets return without calling callback.
     */
    fun initPackages(callback: FinCallback<List<Package>>?) {
        if (getFinAppInfo().isLocalApplet) {
            return
        }
        var path: String = getAppConfig().rootPath

        val startParams = host.finContext.startParams
        FLog.d("PackageManager", "initPackages startParams : $startParams")
        if (startParams != null) {
            val pageURL = startParams.pageURL
            if (!pageURL.isNullOrBlank()) {
                path = pageURL
            }
        }
        path = path.removePrefix("/")

        if (path.isBlank()) {
            val pages = getAppPackage()?.pages
            if (!pages.isNullOrEmpty()) {
                path = pages[0] ?: ""
            }
        }

        FLog.d("PackageManager", "initPackages path : $path")

        // pack only decides between loading and error 13001, since getPackagesByPath repeats the
        // lookup itself.
        var pack = getAppPackage()
        if (path.isNotBlank()) {
            val findPackage = findPackageByPage(path)
            if (findPackage != null) pack = findPackage
        }

        FLog.d("PackageManager", "initPackages pack : $pack")
        if (pack != null) {
            runAsync {
                getPackagesByPath(path, object : FinCallback<List<Package>> {
                    override fun onSuccess(t: List<Package>) {
                        FLog.d("PackageManager", "initPackages getPackages onSuccess")
                        // Results are dropped once the activity is finishing or destroyed.
                        // Progress keys also become host events here.
                        if (!(activity.isFinishing || activity.isDestroyed)) {
                            callback?.onSuccess(t)
                        }
                    }

                    override fun onError(code: Int, msg: String?) {
                        if (!(activity.isFinishing || activity.isDestroyed)) {
                            callback?.onError(code, msg)
                        }
                    }

                    override fun onProgress(key: Int, data: String?) {
                        if (!(activity.isFinishing || activity.isDestroyed)) {
                            callback?.onProgress(key, data)
                            reportSubpackageEvent(key, data)
                        }
                    }
                })
            }
        } else {
            callback?.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
        }
    }

    /**
     * Maps progress keys to host events: 101 download start, 102 download done, 103 unzip start,
     * 104 unzip done. For 102 and 104 the name is the text before the first "&" and the size is
     * the text after the last "&"; for example, "sub1&2048" gives "sub1" and 2048. Other keys,
     * such as 1 from unzipPackageSync, are ignored.
     */
    private fun reportSubpackageEvent(key: Int, data: String?) {
        fun doReport(event: String, name: String, size: Long? = null) {
            host.recordEvent(
                event,
                name,
                immediately = true,
                extraInfo = mapOf("packageSize" to size)
            )
        }

        when (key) {
            101 -> {
                doReport("download_sub_package_start", data ?: "")
            }

            102 -> {
                val name = data?.substringBefore("&") ?: ""
                val size = data?.substringAfterLast("&")?.toLong()
                doReport("download_sub_package_done", name, size)
            }

            103 -> {
                doReport("unzip_sub_package_start", data ?: "")
            }

            104 -> {
                val name = data?.substringBefore("&") ?: ""
                val size = data?.substringAfterLast("&")?.toLong()
                doReport("unzip_sub_package_done", name, size)
            }
        }
    }

    /**
     * "__APP__" marks the main package. getPackagesByPath loads it before any subpackage that is
     * not independent.
     */
    fun isAppPackage(pack: Package): Boolean {
        return pack.name == "__APP__"
    }

    fun getAppPackage(): Package? {
        return getPackageList()?.firstOrNull { it != null && isAppPackage(it) }
    }

    /**
     * The file name is the package name plus "ftpkg.z" or "zip", chosen by whether ftpkgUrl has
     * text. Example: "sub1" with an ftpkgUrl gives "sub1.ftpkg.z".
     */
    fun getPackageFile(pack: Package, finAppInfo: FinAppInfo?): File {
        val dir = ActivityUtils.getPackagesDir(activity, finAppInfo ?: getFinAppInfo())
        val suffix =
            if (pack.ftpkgUrl.hasText()) "ftpkg.z" else "zip"
        return File(dir, "${pack.name}.$suffix")
    }

    /**
     * Loads a game's __APP__ entry package; for non-games it returns without calling callback. An
     * unzipped ftpkg entry succeeds at once. Otherwise the mini-app source folder is cleared, a
     * zip whose MD5 matches is reused or unzipped, and any other file is deleted and downloaded
     * again through GameEntryDownloadCallback.
     */
    private fun getGameEntryPackage(callback: FinCallback<List<Package>>) {
        if (!getFinAppInfo().isGame) {
            return
        }
        val packageList = getPackageList()
        if (packageList.isNullOrEmpty()) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }

        var mainPack: Package? = null
        val startParams = host.finContext.startParams
        FLog.d("PackageManager", "getGameEntryPackage startParams=$startParams")
        // Both branches pick the first non-null __APP__ package; the startParams branch only adds
        // logging.
        if (startParams != null) {
            val pageURL = startParams.pageURL
            FLog.d("PackageManager", "getGameEntryPackage path=$pageURL packages.size=${packageList.size}")
            for (pack in packageList) {
                if (pack == null) {
                    continue
                }
                FLog.d("PackageManager", "getGameEntryPackage pkg=$pack")
                if (pack.name == "__APP__") {
                    mainPack = pack
                    break
                }
            }
        } else {
            mainPack = packageList.firstOrNull { it?.name == "__APP__" }
        }
        FLog.d("PackageManager", "getGameEntryPackage mainPkg=$mainPack")

        val main = mainPack
        if (main == null) {
            // Error -3 means no __APP__ package is listed.
            callback.onError(-3, activity.getString(R.string.fin_game_no_entry_package))
            return
        }

        val isFtpkg = main.ftpkgUrl.hasText()
        if (isFtpkg && ActivityUtils.isFtpkgPackageUnzipped(activity, getFinAppInfo(), main)) {
            // FtpkgManager is told the entry package is ready before success is reported.
            FtpkgManager.markEntryPackageLoaded()
            callback.onSuccess(listOf(main))
            return
        }

        // filename must be non-null here, or the !! throws.
        val packageFile = File(ActivityUtils.getPackagesDir(activity, getFinAppInfo()), main.filename!!)
        val miniAppSourceFolder = File(getAppConfig().getMiniAppSourcePath(activity))
        // The folder is cleared before the reuse checks below, on every path that reaches this
        // point.
        miniAppSourceFolder.deleteRecursively()
        if (!isFtpkg && packageFile.exists() && main.fileMd5 == CommonFileUtils.getFileMd5(packageFile)) {
            if (ActivityUtils.isPackageUnzipped(activity, getFinAppInfo(), main)) {
                callback.onSuccess(listOf(main))
                return
            }
            unzipPackage(main, packageFile, miniAppSourceFolder, null, null, GameEntryUnzipCallback(callback, main))
            return
        }

        // A mismatching archive is removed before a fresh download.
        if (packageFile.exists()) {
            packageFile.delete()
        }
        getDownloader().downloadSubpackageByInfo(
            getFinAppInfo(),
            main,
            GameEntryDownloadCallback(this, callback, miniAppSourceFolder, main)
        )
    }

    /**
     * Works out the packages needed to open path and returns them in load order. Games go to
     * getGameEntryPackage. With preloading off only the single-package layout applies, and success
     * carries an empty list. With preloading on, preload=true looks path up as a package name or
     * root, and otherwise as a page. __APP__ and independent packages load alone; any other
     * package loads after __APP__, giving the list [main, pack].
     */
    @Synchronized
    fun getPackagesByPath(
        path: String?,
        callback: FinCallback<List<Package>>,
        preload: Boolean = false,
        concurrent: Boolean = true
    ) {
        val isGame = getFinAppInfo().isGame
        FLog.d("PackageManager", "getPackages path:$path isGame=$isGame")
        if (isGame) {
            getGameEntryPackage(callback)
            return
        }
        if (path.isNullOrBlank()) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }

        //path判断目录文件
        val frameworkDir = getFrameworkDir()

        //单包/多包的判断逻辑
        if (!preloadEnabled) {
            // Example: path "pages/index/index.html" checks frameworkDir/pages/index/index.html.
            val mainHtmlFile = File(frameworkDir, path)
            if (mainHtmlFile.exists()) {
                callback.onSuccess(emptyList())
            } else {
                callback.onError(
                    13001,
                    activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
                )
            }
            //小程序分包还未启用
            return
        }

        val pack = when (preload) {
            //预下载模式，按分包名或root查找
            true -> findPackageByNameOrRoot(path)
            else -> findPackageByPage(path)
        }

        if (pack == null) {
            callback.onError(
                13001,
                activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
            )
            return
        }
        val isAppPackage = isAppPackage(pack)
        val independent = pack.independent ?: false
        FLog.d("PackageManager", "getPackages isAppPackage=$isAppPackage independent=$independent")
        // Independent packages do not need __APP__, so one getPackage call is enough.
        if (isAppPackage || independent) {
            getPackage(pack, object : FinCallback<Package> {
                override fun onSuccess(t: Package) {
                    callback.onSuccess(ArrayList<Package>().apply { add(pack) })
                }

                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                }

                override fun onProgress(key: Int, data: String?) {
                    callback.onProgress(key, data)
                }
            })
        } else {
            val mainPack = getAppPackage()
            if (mainPack == null) {
                callback.onError(
                    13001,
                    activity.getString(R.string.fin_applet_page_not_found_notice).orDefault()
                )
                return
            }
            // Nested so the subpackage is fetched only after the main package succeeds; an error
            // in either stops the chain.
            getPackage(mainPack, object : FinCallback<Package> {
                override fun onSuccess(t: Package) {
                    getPackage(pack, object : FinCallback<Package> {
                        override fun onSuccess(t: Package) {
                            callback.onSuccess(ArrayList<Package>().apply {
                                add(mainPack)
                                add(pack)
                            })
                        }

                        override fun onError(code: Int, msg: String?) {
                            callback.onError(code, msg)
                        }

                        override fun onProgress(key: Int, data: String?) {
                            callback.onProgress(key, data)
                        }
                    })
                }

                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                }

                override fun onProgress(key: Int, data: String?) {
                    callback.onProgress(key, data)
                }
            })
        }
    }

    //from: 0 未找到对应分包，1 本地已有分包（localZipSize保存zip大小），2 需要下载分包
    data class GameSubpackageTaskInfo(var from: Int, var localZipSize: Int) {
        companion object
    }

    /**
     * Handles every package whose root equals root and returns how it was served. from=1 with size
     * 0 means an ftpkg dir already exists, and from=1 with localZipSize means a local zip was
     * unzipped; for example, a 5000-byte zip gives (1, 5000). from=2 means a download started, and
     * from=0 means nothing matched. If several packages share the root, the last one sets the
     * result.
     */
    fun downloadGameSubpackage(
        root: String,
        callback: FinCallback<File>
    ): GameSubpackageTaskInfo {
        var downloadInfo = GameSubpackageTaskInfo(0, 0)

        val unzip = GameSubpackageUnzipper(this, callback)

        getPackageList()?.forEach {
            if (it != null && it.root == root) {
                val packageFile =
                    File(ActivityUtils.getPackagesDir(activity, getFinAppInfo()), it.filename!!)

                val miniAppSourceFolder =
                    File(getAppConfig().getMiniAppSourcePath(activity))

                val packageDirUnzipped = getPackageDir(it.name)
                // An ftpkg package counts as present when its package dir exists. callback gets
                // that dir at once.
                if (it.ftpkgUrl.hasText() && packageDirUnzipped.exists()) {
                    callback.onSuccess(packageDirUnzipped)
                    downloadInfo = GameSubpackageTaskInfo(1, 0)
                } else
                    if (packageFile.exists() && it.ftpkgUrl.isNullOrEmpty()) {
                        unzip(it, packageFile, miniAppSourceFolder)
                        downloadInfo = GameSubpackageTaskInfo(1, packageFile.length().toInt())
                    } else {
                        getDownloader().downloadSubpackageByInfo(
                            getFinAppInfo(),
                            it,
                            GameSubpackageCallback(
                                it,
                                miniAppSourceFolder,
                                this,
                                root,
                                callback,
                                unzip
                            )
                        )
                        downloadInfo = GameSubpackageTaskInfo(2, 0)
                    }
            }
        }

        return downloadInfo
    }

    /**
     * Loads bundled-asset packages through loadLocalPackage. onFinish(true, null, null) runs once
     * every package has reported, success and error alike, since errors are only logged. An empty
     * list never calls onFinish, because count starts at 0 and only grows on reports.
     */
    fun initPackagesOf(packages: List<Package>, onFinish: (Boolean, Int?, String?) -> Unit) {
        val total = packages.size
        var count = 0

        fun onDown() {
            count++
            if (count == total) {
                onFinish(true, null, null)
            }
        }

        packages.forEach {
            loadLocalPackage(
                it,
                object : FinCallback<Package> {
                    override fun onSuccess(t: Package) {
                        FLog.d("PackageManager", "getLocalAssetsPackage onSuccess $t")
                        onDown()
                    }

                    override fun onError(code: Int, msg: String?) {
                        FLog.e("PackageManager", "getLocalAssetsPackage onError $code, $msg")
                        onDown()
                    }

                    override fun onProgress(key: Int, data: String?) {
                        FLog.d("PackageManager", "getLocalAssetsPackage onProgress $key, $data")
                    }
                }
            )
        }
    }

    /**
     * Extracts an ftpkg.z archive into getPackageDir(name) and marks it unzipped for later
     * isFtpkgPackageUnzipped checks. It then reports key 104 as "name&bytes" and success, or error
     * 13005 on failure. Key 103 here carries fixed text instead of the package name.
     */
    internal fun unzipFtpkgPackage(
        pack: Package,
        packageFile: File,
        callback: FinCallback<Package>
    ) {
        val key = 103
        val data = "unzipFtpkgPackageAsyncWithoutDuplicate start"
        callback.onProgress(key, data)

        val name = pack.name
        val finalDir = getPackageDir(name)

        val packageFileName = packageFile.name
        ZipUtils.unzipFtpkg(packageFile.absolutePath, finalDir.absolutePath,
            object : UnzipCallback {
                override fun onSuccess() {
                    FLog.d("PackageManager", "unzip ftpkg.z onSuccess $packageFileName")
                    ActivityUtils.markFtpkgPackageUnzipped(activity, getFinAppInfo(), pack)
                    callback.onProgress(104, name + "&" + packageFile.length())
                    callback.onSuccess(pack)
                }

                override fun onFailure(message: String?) {
                    FLog.d("PackageManager", "unzip ftpkg.z onFailure $packageFileName : $message")
                    callback.onError(
                        13005,
                        activity.getString(R.string.fin_applet_error_code_subpackage_unzip_failed)
                    )
                }
            })
    }

    /**
     * Extracts a zip into packageDir, passing replaceFileNames and deleteFileNames on to ZipUtils.
     * The password is pack.password, or HashUtils.digest of a fixed prefix plus the appId when no
     * password is given. On success it creates the flag file named by getUnzippedFlagFileName,
     * which later unzipped checks and the PackageFileChecks scans look for.
     */
    internal fun unzipPackage(
        pack: Package,
        packageFile: File,
        packageDir: File,
        replaceFileNames: Map<String, String>?,
        deleteFileNames: List<String>?,
        callback: FinCallback<Any?>
    ) {
        val data = pack.name ?: ""
        callback.onProgress(103, data)
        val packageFileName = packageFile.name
        ZipUtils.unzip(packageFile.absolutePath,
            packageDir.absolutePath,
            pack.password.orDefault(HashUtils.digest("miniprogram" + getFinAppInfo().appId)),
            replaceFileNames,
            deleteFileNames,
            object : UnzipCallback {
                @Throws(IOException::class)
                override fun onSuccess() {
                    FLog.d("PackageManager", "unzipFile onSuccess $packageFileName")
                    val flagFileName = ActivityUtils.getUnzippedFlagFileName(pack, false)
                    // createNewFile may throw IOException, which this override declares.
                    File(packageDir, flagFileName).createNewFile()
                    callback.onProgress(104, data + "&" + packageFile.length())
                    callback.onSuccess(null)
                }

                override fun onFailure(message: String?) {
                    FLog.d("PackageManager", "unzipFile onFailure $packageFileName : $message")
                    callback.onError(
                        13005,
                        activity.getString(R.string.fin_applet_error_code_subpackage_unzip_failed)
                    )
                }
            })
    }

    /**
     * Null or empty input returns false, not true.
     */
    fun isAllPackageJsLoadCompleted(packageNames: List<String>?): Boolean {
        if (packageNames.isNullOrEmpty()) return false
        return loadCompletedPackageJSs.containsAll(packageNames)
    }

    /**
     * Runs the preload rule that getPreloadRuleItem matches for packageNames, only when preloading
     * is on. It tells the service bridge which entries the rule lists and splits them into known
     * packages and unknown names. If the rule needs wifi and the device is not on wifi, it sends a
     * fail message and stops; otherwise it runs PreloadLauncher through runAsync, and
     * PreloadResultCallback sends the final success and fail lists.
     */
    fun checkPreDownloadSubpackages(packageNames: String?) {
        FLog.d("PackageManager", "checkPreDownloadSubpackages $packageNames")
        if (!preloadEnabled) return
        val preloadRuleItem = getAppConfig().getPreloadRuleItem(packageNames) ?: return
        FLog.d("PackageManager", "checkPreDownloadSubpackages preloadRuleItem : $preloadRuleItem")
        val preloadPackages = preloadRuleItem.packages
        FLog.d("PackageManager", "checkPreDownloadSubpackages packages : $preloadPackages")
        if (preloadPackages.isNullOrEmpty()) return
        val resultCallback = PreloadJsBridgeCallback(this)
        // The first bridge message is the rule's entries joined by ", ", sent before the network
        // check.
        resultCallback.invoke(preloadRuleItem.packages!!.joinToString())
        val onlyDownloadLocalPackageNames = mutableListOf<String>()
        val preDownloadPackages = mutableListOf<Package>()
        preloadPackages.forEach {
            val pack = findPackageByNameOrRoot(it)
            // Unknown names still count toward preDownloadCount, and PreloadLauncher reports them
            // as failed.
            if (pack == null) onlyDownloadLocalPackageNames.add(it)
            if (pack != null) preDownloadPackages.add(pack)
        }
        FLog.d(
            "PackageManager",
            "checkPreDownloadSubpackages preDownloadPackages : $preDownloadPackages"
        )
        if (preloadRuleItem.network == "wifi" && !NetworkUtils.isWifi(activity)) {
            FLog.d(
                "PackageManager",
                "checkPreDownloadSubpackages current network is not WiFi"
            )
            // When getNetworkType returns null the message reads "... 'none' !== 'wifi'".
            resultCallback.invoke(
                "fail: network type does not match, '${
                    NetworkUtils.getNetworkType(activity) ?: "none"
                }' !== 'wifi'"
            )
            return
        }
        // The count covers every rule entry, known or not, so the summary fires only after all
        // have reported.
        val preDownloadCount = preloadPackages.size
        val successPreDownloadPackages = mutableListOf<String>()
        val failPreDownloadPackages = mutableListOf<String>()
        PreloadResultCallback(
            this,
            successPreDownloadPackages,
            failPreDownloadPackages,
            preDownloadCount,
            preloadPackages,
            resultCallback
        )
            .let {
                PreloadLauncher(
                    this,
                    onlyDownloadLocalPackageNames,
                    it,
                    preDownloadPackages
                )
            }
            .let { runAsync(task = it) }
    }

    fun isPackageUnzipped(pack: Package): Boolean {
        return ActivityUtils.isPackageUnzipped(activity, getFinAppInfo(), pack)
    }

    fun setPreloadEnabled(preloadEnabled: Boolean) {
        this.preloadEnabled = preloadEnabled
    }

    /**
     * Normalizes pageName with getPageName, builds the page map on first use, then returns the
     * listed package whose page set holds the key. HashMap iteration order decides the result if a
     * page appears in more than one package. The !! relies on map entries existing only when the
     * list was non-null at build time.
     */
    fun findPackageByPage(pageName: String?): Package? {
        val key = pageName.getPageName()
        if (key.isBlank()) {
            return null
        }
        if (!pagesLoaded) {
            buildPageMap()
        }
        pageMapByPackage.forEach {
            if (it.value.contains(key)) {
                getPackageList()!!.forEach { pack ->
                    if (pack?.name == it.key) {
                        return pack
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the ftpkg.z archive location from getPackageFtpkgFile. finAppInfo defaults to the
     * current applet's info.
     */
    private fun getPackageUnzipDir(
        pack: Package,
        finAppInfo: FinAppInfo? = null
    ): File = ActivityUtils.getPackageFtpkgFile(activity, finAppInfo ?: getFinAppInfo(), pack)

    /**
     * For bundled-asset applets, an already unzipped package succeeds at once. Otherwise
     * assets/<name>.zip (for example "sub1.zip") is copied to the zip cache path if missing and
     * then unzipped. A failed copy reports 13020.
     */
    private fun loadLocalPackage(
        pack: Package,
        callback: FinCallback<Package>
    ) {
        if (isPackageUnzipped(pack)) {
            callback.onSuccess(pack)
            return
        }

        val packageCacheFile = getPackageCacheFile(pack)
        if (!packageCacheFile.exists()) {
            try {
                val assetsPath = "${pack.name}.zip"
                val inputStream = activity.assets.open(assetsPath)
                val target = packageCacheFile.absolutePath
                CommonFileUtils.writeToFile(inputStream, target)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(
                    13020,
                    activity.getString(R.string.fin_applet_error_code_get_local_subpackage_file_failed)
                )
                return
            }
        }

        unzipPackageSync(pack, packageCacheFile, callback)
    }

    /**
     * Unzips into the shared framework dir, sending progress key 1 first. Each package's
     * __subPackageConfig.json and appservice.app.js are renamed per package, for example
     * "sub1_appservice.app.js", so one package does not overwrite another's. The view files go
     * into the delete list once any flag file exists there. The main files go into it once an
     * __APP__ or independent flag file exists.
     */
    internal fun unzipPackageSync(pack: Package, packageFile: File, callback: FinCallback<Package>) {
        callback.onProgress(1, "unzipPackageSyncWithoutDuplicate start")
        val unzipDir = getFrameworkDir()
        val fileNamesToDelete = mutableListOf<String>().apply {
            if (!PackageFileChecks.hasNoUnzippedPackage(packageFile = unzipDir)) {
                add("view-lazy.html")
                add("view.html")
            }
            if (!PackageFileChecks.hasNoUnzippedMainPackage(unzipDir)) {
                add("common.app.js")
                add("pageframe.js")
                add("webview.app.js")
            }
        }
        unzipPackage(
            pack, packageFile, unzipDir,
            mapOf(
                "__subPackageConfig.json" to PackageFileChecks.getSubPackageConfigName(pack),
                "appservice.app.js" to PackageFileChecks.getAppServiceName(pack),
            ),
            fileNamesToDelete,
            object : FinCallback<Any?> {
                override fun onSuccess(result: Any?) {
                    callback.onSuccess(pack)
                }

                override fun onError(code: Int, msg: String?) {
                    callback.onError(code, msg)
                }

                override fun onProgress(key: Int, data: String?) {
                    callback.onProgress(key, data)
                }
            }
        )
    }

    /**
     * Scans a directory for flag files whose names start with finUnZippedPackInfo. A null listing,
     * such as for a missing directory, counts as having none.
     */
    companion object PackageFileChecks {
        /**
         * Returns false as soon as a flag file names __APP__ or independent, and true otherwise.
         */
        fun hasNoUnzippedMainPackage(packageFile: File): Boolean {
            packageFile.list()?.forEach {
                if (it.startsWith("finUnZippedPackInfo") && (it.contains("__APP__") || it.contains(
                        "independent"
                    ))
                ) {
                    return false
                }
            }
            return true
        }

        fun hasNoUnzippedPackage(packageFile: File): Boolean {
            packageFile.list()?.forEach {
                if (it.startsWith("finUnZippedPackInfo")) {
                    return false
                }
            }
            return true
        }

        /**
         * Example: package "sub1" gives "sub1_subPackageConfig.json".
         */
        fun getSubPackageConfigName(pack: Package) = pack.name + "_subPackageConfig.json"

        fun getAppServiceName(pack: Package) = pack.name + "_appservice.app.js"

        fun getDefaultSubPackageConfigName() = "__subPackageConfig.json"

    }
}
