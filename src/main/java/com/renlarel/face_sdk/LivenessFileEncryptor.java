/*
 * Packs the existing liveness files into one AES-encrypted file. The plain layout is a 4-byte
 * big-endian length, a JSON header listing the livenessType and each file's length and flags, and
 * then each file's raw bytes in the same order. Any failure is printed and gives null. bytesToInt
 * reads the length prefix back, and buildAesKey pads the key text to 32 characters.
 */
package com.renlarel.face_sdk;

import com.renlarel.face_sdk.result.RenlaRelLivenessFile;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LivenessFileEncryptor {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public static final String TAG = LivenessFileEncryptor.class.getSimpleName() + " --> ";

    /**
     * Paths that do not exist are left out of both the JSON and the data, so the header lengths,
     * taken in order, mark where each file's bytes start and end after the JSON.
     */
    public static File encryptFiles(String livenessType, List<RenlaRelLivenessFile> bytes, String fileDirectory, String fileName, String key) {
        // -- 准备参数
        try {
            ArrayList<File> realFiles = new ArrayList<>();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("livenessType", livenessType);
            JSONArray jsonFiles = new JSONArray();

            for (RenlaRelLivenessFile file : bytes) {
                File realFile = new File(file.getPath());
                if (realFile.exists()) {
                    realFiles.add(realFile);
                    JSONObject jsonFile = new JSONObject();
                    jsonFile.put("length", realFile.length());
                    jsonFile.put("fileType", file.getFileType());
                    jsonFile.put("actionType", file.getActionType());
                    jsonFile.put("isImageHD", file.isImageHD());
                    jsonFiles.put(jsonFile);
                }
            }
            jsonObj.put("file", jsonFiles);
            String jsonStr = jsonObj.toString();

            File path = new File(fileDirectory);
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, fileName);
            if (file.exists()) {
                file.delete();
            }
            // -- 构建加密数据输出流
            Cipher cipher = null;
            // A bad key or cipher setup returns null before the output file is opened.
            try {
                SecretKeySpec aesKey = buildAesKey(key);
                // 创建密码器
                cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
                // 初始化加密器
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            } catch (Exception e) {
                printError(e);
                return null;
            }
            // The cipher's final padded block is only written when the stream is closed, so the
            // close below is needed for a complete file.
            CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(file), cipher);
            try {
            // -- 写入数据
            byte[] bytesJson = jsonStr.getBytes();
            int jsonLength = bytesJson.length;
            // Big-endian prefix, e.g. 300 bytes of JSON gives 00 00 01 2C.
            int length = bytesJson.length;
            // int 转 byte[], 已经按照高字节 - lowByte 从左到右排序
            byte[] lengthBytes = {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
            // json 数据长度, 4字节
            cos.write(lengthBytes);
            // json 数据
            cos.write(bytesJson);
            // 文件数据
            byte[] buf = new byte[1024 * 100];
            // Copies each file in 100 KB chunks until read reports no more bytes.
            for (File f : realFiles) {
                FileInputStream fis = new FileInputStream(f);
                int count;
                while ((count = fis.read(buf)) > 0) {
                    cos.write(buf, 0, count);
                }
                closeQuietly(fis);
            }
            cos.flush();
            cos.close();
            } catch (Exception e) {
                // Closes the stream and rethrows, so the outer catch prints the error and the
                // method returns null.
                closeQuietly(cos);
                throw e;
            }
            return file;
        } catch (Exception e) {
            printError(e);
        }
        return null;
    }

    /**
     * Reverses the length prefix, e.g. 00 00 01 2C gives 300; any array that is not exactly 4
     * bytes gives -1.
     */
    public static int bytesToInt(byte[] bytes) {
        if (bytes.length != 4) {
            return -1;
        }
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
    }

    /**
     * Close errors are printed instead of thrown. A null argument's NullPointerException is caught
     * and printed the same way.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            printError(e);
        }
    }

    public static void printError(Exception e) {
        e.printStackTrace();
        String errorString = e.toString();
    }

    /**
     * Pads with '0' up to 32 characters and keeps longer keys as they are; e.g. "abc" becomes
     * "abc" followed by 29 zeros, 32 UTF-8 bytes. Non-ASCII characters add bytes, and a byte
     * length that is not 16, 24 or 32 makes cipher.init fail, so encryptFiles returns null.
     */
    public static SecretKeySpec buildAesKey(String key) {
        // key 不足 32 位时，用 "0" 补足
        int minLen = 32;
        int len = key.length();
        if (len < minLen) {
            StringBuilder sb = new StringBuilder();
            sb.append(key);
            for (int i = 0; i < (minLen - len); i++) {
                sb.append("0");
            }
            key = sb.toString();
        }

        return new SecretKeySpec(key.getBytes(UTF8_CHARSET), "AES");

    }
}
