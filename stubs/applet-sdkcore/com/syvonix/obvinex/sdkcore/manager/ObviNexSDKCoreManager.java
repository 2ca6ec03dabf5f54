// Stands in for the applet SDK's native core (libobvinex sdkcore, ObviNexSDKCoreManager), which no
// registry serves: the members the applet code calls, in plain Java. Digests and SM2/SM4 work is
// done with BouncyCastle. The sdk-key decoders decode no key: every sdk key is refused, so the
// SDK's licence check stays in force.
package com.syvonix.obvinex.sdkcore.manager;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class ObviNexSDKCoreManager {
    private static final String SM_PREFIX = "__&SM&__";
    // The native core keeps its content key inside the library; this stand-in derives its own.
    private static final byte[] CONTENT_KEY = Arrays.copyOf(sm3("obvinex-sdkcore-stand-in".getBytes(StandardCharsets.UTF_8)), 16);

    private ObviNexSDKCoreManager() {
    }

    public static final class Builder {
        public ObviNexSDKCoreManager build() {
            return new ObviNexSDKCoreManager();
        }
    }

    /** Decodes an sdk key: this stand-in has no key material, so no key decodes. */
    public String decodeKey(String key) {
        return null;
    }

    /** Decodes an sdk key by SM: this stand-in has no key material, so no key decodes. */
    public String decodeKeyBySM(String key) {
        return null;
    }

    /** SM2-encrypts source with a public key given as Base64 of its x||y coordinates; Base64 C1C3C2. */
    public String encodeBySM2(String source, String publicKey) {
        try {
            X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
            byte[] xy = Base64.getDecoder().decode(publicKey);
            byte[] encoded = new byte[xy.length + 1];
            encoded[0] = 0x04;
            System.arraycopy(xy, 0, encoded, 1, xy.length);
            ECPublicKeyParameters key = new ECPublicKeyParameters(curve.getCurve().decodePoint(encoded), domain);
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
            byte[] data = source.getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            return "";
        }
    }

    /** SHA-256 of source, lower-case hex. */
    public String messageDigestBySHA(String source) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /** SM3 of source, lower-case hex. */
    public String messageDigestBySM(String source) {
        return hex(sm3(source.getBytes(StandardCharsets.UTF_8)));
    }

    /** SM4-encrypts content for the SDK's own files: "__&SM&__" + Base64. */
    public String encodeContentBySM(String content) {
        byte[] out = sm4(true, content.getBytes(StandardCharsets.UTF_8));
        return out == null ? "" : SM_PREFIX + Base64.getEncoder().encodeToString(out);
    }

    /** Reverses encodeContentBySM; content that does not decode gives "". */
    public String decodeContentBySM(String content) {
        if (content == null || !content.startsWith(SM_PREFIX)) {
            return "";
        }
        try {
            byte[] out = sm4(false, Base64.getDecoder().decode(content.substring(SM_PREFIX.length()).trim()));
            return out == null ? "" : new String(out, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Unpacks an ftpkg container into a folder; 0 means done. The container's format is the native
     * core's own and no stand-in here reads it, so every container is refused (-1).
     */
    public int makeDecompress(String source, String destination) {
        return -1;
    }

    /** A file's entry in an ftpkg container. */
    public static final class fc_pack_stat {
    }

    /** Opens an ftpkg container; 0 means it did not open. No container opens here (see makeDecompress). */
    public long makeOpenFtpkg(String path) {
        return 0;
    }

    /** A file's bytes from an open container; null when it cannot be read (no container is open here). */
    public byte[] makeFileReadInFtpkg(long handle, String filePath) {
        return null;
    }

    public fc_pack_stat makeFileStatInFtpkg(long handle, String filePath) {
        return null;
    }

    /** Stores a file into an open container; non-zero is a failure (no container is open here). */
    public int makeFileStoreInFtpkg(long handle, String filePath, String data) {
        return -1;
    }

    public String makeGetFsJson(long handle, String pkgId) {
        return null;
    }

    private static byte[] sm4(boolean encrypt, byte[] data) {
        try {
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
            cipher.init(encrypt, new KeyParameter(CONTENT_KEY));
            byte[] out = new byte[cipher.getOutputSize(data.length)];
            int n = cipher.processBytes(data, 0, data.length, out, 0);
            n += cipher.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
