// Stand-in for the neutralbase protector's device checks (not served): the static members the
// liveness SDK calls by reflection, answered from the device as Java sees it (files, installed
// packages, system properties, commands).
package com.neutralbase.y3l.safex.lv5;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class CommonProtectorManager {
    private CommonProtectorManager() {
    }

    public static boolean checkFileExist(String path) {
        return new File(path).exists();
    }

    /** The MD5s (hex) of the files under path that are among the wanted ones. */
    public static List<String> checkFilesByPath(String path, List<String> hashes) {
        List<String> found = new ArrayList<>();
        File root = new File(path);
        File[] files = root.isDirectory() ? root.listFiles() : new File[] {root};
        if (files == null) {
            return found;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    md5.update(buffer, 0, read);
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : md5.digest()) {
                    hex.append(String.format("%02x", b));
                }
                if (hashes.contains(hex.toString())) {
                    found.add(hex.toString());
                }
            } catch (Exception ignored) {
            }
        }
        return found;
    }

    /** The listed packages that are installed. */
    public static List<String> checkAppList(Context context, List<String> packages) {
        List<String> installed = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            try {
                pm.getPackageInfo(name, 0);
                installed.add(name);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return installed;
    }

    /** A system property ("" when unset). */
    public static String getProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    /** The wanted values that the system property name holds. */
    public static List<String> getCustomProperty(Context context, String name, List<String> wanted) {
        List<String> found = new ArrayList<>();
        String value = getProperty(name);
        for (String w : wanted) {
            if (value != null && !value.isEmpty() && value.contains(w)) {
                found.add(value);
                break;
            }
        }
        return found;
    }

    /** The output lines of the command (nothing when it cannot run). */
    public static List<String> exec_cus(Context context, String command) {
        List<String> lines = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            process.waitFor();
        } catch (Exception ignored) {
        }
        return lines;
    }
}
