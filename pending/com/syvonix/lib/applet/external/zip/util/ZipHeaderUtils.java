package com.syvonix.lib.applet.external.zip.util;

import com.syvonix.lib.applet.external.zip.headers.HostSystemCode;
import com.syvonix.lib.applet.external.zip.headers.ZipHeaderType;
import com.syvonix.lib.applet.external.zip.model.ZipParameters;
import com.syvonix.lib.applet.external.zip.model.enums.CompressionMethod;
import com.syvonix.lib.applet.external.zip.model.enums.EncryptionMethod;

public class ZipHeaderUtils {

    /**
     * Later checks override earlier ones, so AES encryption wins over ZIP64, which wins over
     * DEFLATE; anything else stays DEFAULT.
     */
    public static ZipHeaderType selectCompressionType(ZipParameters zipParameters) {
        ZipHeaderType zipHeaderType = ZipHeaderType.DEFAULT;

        if (zipParameters.getCompressionMethod() == CompressionMethod.DEFLATE) {
            zipHeaderType = ZipHeaderType.DEFLATE_COMPRESSED;
        }

        // sizes that do not fit in 32 bits need the ZIP64 format
        if (zipParameters.getEntrySize() > 0xFFFFFFFFL) {
            zipHeaderType = ZipHeaderType.ZIP_64_FORMAT;
        }

        if (zipParameters.isEncrypted() && zipParameters.getEncryptionMethod().equals(EncryptionMethod.AES)) {
            zipHeaderType = ZipHeaderType.AES_ENCRYPTED;
        }

        return zipHeaderType;
    }

    /**
     * Byte 0 holds the specification version and byte 1 the host system, which is UNIX unless
     * running on Windows without unix mode.
     */
    public static int getVersionMadeBy(ZipParameters zipParameters, LoadContext loadContext) {
        byte[] versionMadeBy = new byte[2];
        versionMadeBy[0] = HostSystemCode.SPECIFICATION_VERSION.getCode();
        versionMadeBy[1] = HostSystemCode.UNIX.getCode();

        if (CodecConfig.isWindows() && !zipParameters.isUnixMode()) {
            versionMadeBy[1] = HostSystemCode.WINDOWS.getCode();
        }

        return loadContext.readShort(versionMadeBy, 0);
    }
}
