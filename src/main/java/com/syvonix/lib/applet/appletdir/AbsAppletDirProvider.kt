package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.ProcessUtils
import java.io.File

/**
 * Subclasses use the constructor values to build directory paths, and getUserDir uses context to
 * decide which configuration it reads.
 */
abstract class AbsAppletDirProvider(
    val context: Context,
    val finAppletStoreName: String,
    val frameworkVersion: String,
    val appId: String
) {

    abstract val dirForWrite: File

    abstract val dirsForRead: List<File>

    /**
     * Directories are tried in the order dirsForRead returns them, so earlier entries shadow later
     * ones; null means no directory holds the file.
     */
    fun getExistsFileCompat(relativePath: String): File? {
        val normalizedPath = normalizeRelativePath(relativePath)
        dirsForRead.forEach {
            val file = File(it, normalizedPath)
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    /**
     * When nothing exists, the result points into dirForWrite and may not exist yet; only the user
     * directory is created, not subfolders named in relativePath.
     */
    fun getFileCompat(relativePath: String): File {
        val existFile = getExistsFileCompat(relativePath)
        return existFile ?: File(dirForWrite, normalizeRelativePath(relativePath))
    }

    /**
     * Resolves "." and ".." segments so that the result always stays below the base directory.
     */
    private fun normalizeRelativePath(relativePath: String): String {
        // Example: "/a/../../b/./c" splits into "", "a", "..", "..", "b", ".", "c"; "a" is popped,
        // the second ".." is ignored on an empty list, giving "b/c".
        val segments = mutableListOf<String>()
        relativePath.split('/').forEach { segment ->
            when (segment) {
                "", "." -> Unit
                ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
                else -> segments.add(segment)
            }
        }
        return segments.joinToString("/")
    }

    /**
     * Per-user directory name: hashed user id, else product identification, else "finapplet".
     */
    fun getUserDir(): String {
        // The client configuration may be null in the main process, so both values may be null
        // there; other processes read FinAppEnv instead.
        val (userId, productIdentification) = if (ProcessUtils.isMainProcess(context)) {
            val finAppConfig = FinAppClient.finAppConfig
            finAppConfig?.userId to finAppConfig?.productIdentification
        } else {
            FinAppEnv.finAppConfig.run { userId to productIdentification }
        }
        return when {
            // A non-empty user id takes priority and is used only through HashUtils.hash, never as
            // the raw directory name.
            !userId.isNullOrEmpty() -> HashUtils.hash(userId)
            !productIdentification.isNullOrEmpty() -> productIdentification
            else -> "finapplet"
        }
    }

    companion object {

        /**
         * With onlyExisting false every branch of the String-based overload returns non-null, so
         * this !! does not throw.
         */
        @JvmStatic
        fun convertFinFilePath(context: Context, config: AppConfig, path: String): String = convertFinFilePath(
            context,
            config.finAppletStoreName,
            config.frameworkVersion,
            config.appId,
            path,
            false
        )!!

        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            config: AppConfig,
            path: String,
            onlyExisting: Boolean = false
        ): String? = convertFinFilePath(
            context,
            config.finAppletStoreName,
            config.frameworkVersion,
            config.appId,
            path,
            onlyExisting
        )

        /**
         * Maps a "finfile://" path to an absolute path in the usr, temp or store directory.
         * Other paths are returned unchanged, or null when [onlyExisting] is set.
         */
        @JvmStatic
        fun convertFinFilePath(
            context: Context,
            finAppletStoreName: String,
            frameworkVersion: String,
            appId: String,
            path: String,
            onlyExisting: Boolean = false
        ): String? {
            // Paths without the scheme pass through unchanged unless the caller wants only
            // existing files.
            if (!path.startsWith("finfile://")) {
                return if (onlyExisting) null else path
            }

            // Lazy, so only the provider for the branch taken is constructed.
            val usrDirProvider by lazy {
                AppletUsrDirProvider(
                    context,
                    finAppletStoreName,
                    frameworkVersion,
                    appId
                )
            }
            val tempDirProvider by lazy {
                AppletTempDirProvider(
                    context,
                    finAppletStoreName,
                    frameworkVersion,
                    appId
                )
            }
            val storeDirProvider by lazy {
                AppletStoreDirProvider(
                    context,
                    finAppletStoreName,
                    frameworkVersion,
                    appId
                )
            }

            // Bare area roots resolve to the write directory itself, which the subclass getters
            // create if missing.
            when (path) {
                "finfile://usr/",
                "finfile://usr" -> return usrDirProvider.dirForWrite.absolutePath
                "finfile://temp/",
                "finfile://temp" -> return tempDirProvider.dirForWrite.absolutePath
                "finfile://store/",
                "finfile://store" -> return storeDirProvider.dirForWrite.absolutePath
            }

            val filePath = extractFinFileRelativePath(path)

            filePath?.let {
                when {
                    path.startsWith("finfile://usr/") -> {
                        return if (onlyExisting) {
                            usrDirProvider.getExistsFileCompat(filePath)?.absolutePath
                        } else {
                            usrDirProvider.getFileCompat(filePath).absolutePath
                        }
                    }
                    // Names starting with "tmp_" or "store_" are routed without an area segment;
                    // the usr check runs first.
                    path.startsWith("finfile://temp/") || filePath.startsWith("tmp_") -> {
                        return if (onlyExisting) {
                            tempDirProvider.getExistsFileCompat(filePath)?.absolutePath
                        } else {
                            tempDirProvider.getFileCompat(filePath).absolutePath
                        }
                    }
                    path.startsWith("finfile://store/") || filePath.startsWith("store_") -> {
                        return if (onlyExisting) {
                            storeDirProvider.getExistsFileCompat(filePath)?.absolutePath
                        } else {
                            storeDirProvider.getFileCompat(filePath).absolutePath
                        }
                    }
                }
            }

            return path
        }

        private fun extractFinFileRelativePath(path: String): String? {
            val prefixes = listOf(
                "usr/",
                "temp/",
                "store/"
            )
            // The empty default turns a scheme-less path into null; only the first matching area
            // prefix is removed.
            var relativePath = path.substringAfter("finfile://", "")
            for (prefix in prefixes) {
                if (relativePath.startsWith(prefix)) {
                    relativePath = relativePath.substringAfter(prefix)
                    break
                }
            }
            if (relativePath.isEmpty()) {
                return null
            }
            return relativePath
        }

    }

}
