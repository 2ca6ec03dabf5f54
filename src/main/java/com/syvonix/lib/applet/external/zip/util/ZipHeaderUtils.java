/*
 * Works out two zip header values from zip4j ZipParameters: the version needed to extract, and the
 * version-made-by field built from the specification version and the host system.
 */
package com.syvonix.lib.applet.external.zip.util;

import net.lingala.zip4j.headers.VersionMadeBy;
import net.lingala.zip4j.headers.VersionNeededToExtract;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.lingala.zip4j.util.FileUtils;
import net.lingala.zip4j.util.RawIO;

public class ZipHeaderUtils {

    /**
     * The checks run in order and later ones override earlier ones; for example, a DEFLATE entry
     * of 5,000,000,000 bytes with AES encryption gets AES_ENCRYPTED, not DEFLATE_COMPRESSED or
     * ZIP_64_FORMAT.
     */
    public static VersionNeededToExtract selectCompressionType(ZipParameters zipParameters) {
        VersionNeededToExtract zipHeaderType = VersionNeededToExtract.DEFAULT;

        if (zipParameters.getCompressionMethod() == CompressionMethod.DEFLATE) {
            zipHeaderType = VersionNeededToExtract.DEFLATE_COMPRESSED;
        }

        // sizes that do not fit in 32 bits need the ZIP64 format
        if (zipParameters.getEntrySize() > 0xFFFFFFFFL) {
            zipHeaderType = VersionNeededToExtract.ZIP_64_FORMAT;
        }

        if (zipParameters.isEncryptFiles() && zipParameters.getEncryptionMethod().equals(EncryptionMethod.AES)) {
            zipHeaderType = VersionNeededToExtract.AES_ENCRYPTED;
        }

        return zipHeaderType;
    }

    public static int getVersionMadeBy(ZipParameters zipParameters, RawIO loadContext) {
        byte[] versionMadeBy = new byte[2];
        versionMadeBy[0] = VersionMadeBy.SPECIFICATION_VERSION.getCode();
        // Host defaults to UNIX and is switched to WINDOWS only on Windows when unix mode is off.
        versionMadeBy[1] = VersionMadeBy.UNIX.getCode();

        if (FileUtils.isWindows() && !zipParameters.isUnixMode()) {
            versionMadeBy[1] = VersionMadeBy.WINDOWS.getCode();
        }

        // The two bytes are read as a little-endian short, so the specification version becomes
        // the low byte and the host code the high byte.
        return loadContext.readShortLittleEndian(versionMadeBy, 0);
    }
}
