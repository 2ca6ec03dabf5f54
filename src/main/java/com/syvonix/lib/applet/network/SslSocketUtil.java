/*
 * Certificate helpers that load an X.509 certificate from a stream, compute SHA-256 fingerprints
 * as uppercase hex, and compare a local certificate with a server one. matches builds on
 * getSha256Hex, which builds on bytesToHex, and hexToBytes reverses bytesToHex for even-length
 * input. Every method is static and no state is kept.
 */
package com.syvonix.lib.applet.network;

import android.text.TextUtils;

import com.syvonix.lib.applet.modules.log.FLog;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SslSocketUtil {

    /**
     * Returns true only when the subject DN strings, public-key strings and fingerprints are all
     * equal, and false if either argument is null. TextUtils.equals counts two nulls as equal, so
     * a field missing on both sides still matches.
     */
    public static boolean matches(X509Certificate local, javax.security.cert.X509Certificate server) {
        if (local == null) {
            return false;
        }
        if (server == null) {
            return false;
        }

        String localPrincipalString = null;
        String localPublicKeyString = null;
        String localSha256 = null;
        String serverPrincipalString = null;
        String serverPublicKeyString = null;
        String serverSha256 = null;


        Principal localSubjectDN = local.getSubjectDN();
        if (localSubjectDN != null) {
            localPrincipalString = localSubjectDN.toString();
        }

        PublicKey publicKey = local.getPublicKey();
        if (publicKey != null) {
            localPublicKeyString = publicKey.toString();
        }

        localSha256 = getSha256Hex(local);

        FLog.d("FinSSLSocketUtil", "localPrincipalString : " + localPrincipalString);
        FLog.d("FinSSLSocketUtil", "localPublicKeyString : " + localPublicKeyString);
        FLog.d("FinSSLSocketUtil", "localSha256 : " + localSha256);

        Principal serverSubjectDN = server.getSubjectDN();
        if (serverSubjectDN != null) {
            serverPrincipalString = serverSubjectDN.toString();
        }

        PublicKey serverPublicKey = server.getPublicKey();
        if (serverPublicKey != null) {
            serverPublicKeyString = serverPublicKey.toString();
        }

        serverSha256 = getSha256Hex(server);

        FLog.d("FinSSLSocketUtil", "serverPrincipalString : " + serverPrincipalString);
        FLog.d("FinSSLSocketUtil", "serverPublicKeyString : " + serverPublicKeyString);
        FLog.d("FinSSLSocketUtil", "serverSha256 : " + serverSha256);

        return TextUtils.equals(localPrincipalString, serverPrincipalString)
                && TextUtils.equals(localPublicKeyString, serverPublicKeyString)
                && TextUtils.equals(localSha256, serverSha256);
    }


    /**
     * Hashes the certificate's encoded form, so the 32-byte digest becomes 64 hex characters. Any
     * encoding or digest failure is printed and yields null, which matches then compares like any
     * other value.
     */
    public static String getSha256Hex(Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] derBytes = sha256.digest(cert.getEncoded());

            return SslSocketUtil.bytesToHex(derBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as the overload above, but for the javax.security.cert type that matches receives on
     * the server side.
     */
    public static String getSha256Hex(javax.security.cert.Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] derBytes = sha256.digest(cert.getEncoded());


            return SslSocketUtil.bytesToHex(derBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads one X.509 certificate from the stream. The stream is always closed. Returns
     * null on null input or any failure.
     */
    public static X509Certificate loadCertificate(InputStream inStream) {
        if (inStream == null) {
            return null;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            if (cf == null) {
                return null;
            }
            // generateCertificate reads one certificate, and a result that is not X.509 fails the
            // cast, which the catch turns into null.
            X509Certificate cert = (X509Certificate) cf
                    .generateCertificate(inStream);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            String certificateAlias = cert.getSubjectX500Principal().getName();
            keyStore.setCertificateEntry(certificateAlias, cert);

            return cert;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each pair of hex digits makes one byte, matched case-insensitively; for example, "1f" gives
     * 1<<4 | 15 = 31. An odd final character is dropped because the length is halved by integer
     * division.
     */
    public static byte[] hexToBytes(String hexString) {
        char[] hex = hexString.toCharArray();
        //轉rawData長度減半
        int length = hex.length / 2;
        byte[] rawData = new byte[length];
        for (int i = 0; i < length; i++) {
            //先将hex资料转换成管理上的index
            int mid = 0;
            mid = (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(hex[i*2]));
            mid = mid << 4;
            mid = mid | (byte) "0123456789ABCDEF".indexOf(Character.toUpperCase(hex[i*2+1]));
            //转换成rawData的格式
            rawData[i] = (byte) mid;

        }
        return rawData;
    }


    /**
     * Masking with 0xFF puts each byte in 0..255 before it is split into high and low nibbles, so
     * byte -1 becomes "FF" and 10 becomes "0A"; the output is twice the input length.
     */
    public static String bytesToHex(byte[] data) {

        char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
