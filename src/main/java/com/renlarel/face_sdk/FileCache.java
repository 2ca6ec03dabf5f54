/*
 * Stores cache entries as one file per key under root. get reads back the ttl, etag and body, and
 * put writes them unless the folder's total size plus the new body would exceed maxBytes. Both
 * methods are synchronized on the instance.
 */
package com.renlarel.face_sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

/** Cached responses, one file each under root, kept while the folder stays under maxBytes. */
public class FileCache {
    public final File root;
    public final int maxBytes;

    public FileCache(File root, int maxBytes) {
        this.root = root;
        this.maxBytes = maxBytes;
    }

    /**
     * The file name is the key's hash followed by its length, both in hex: "ab" hashes to 3105
     * (c21) and has length 2, giving "c212". Two keys with equal hash and length share a file.
     */
    private File fileFor(String key) {
        return new File(root, Integer.toHexString(key.hashCode()) + Integer.toHexString(key.length()));
    }

    public synchronized CacheHeaders.Entry get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            CacheHeaders.Entry entry = new CacheHeaders.Entry();
            entry.ttl = in.readLong();
            entry.etag = in.readUTF();
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            // Headers are never written, so every entry read back has an empty header map.
            entry.responseHeaders = new HashMap<>();
            return entry;
        } catch (Exception e) {
            // An unreadable or truncated file is deleted, so the next get for this key reports a
            // miss.
            file.delete();
            return null;
        }
    }

    public synchronized void put(String key, CacheHeaders.Entry entry) {
        long used = 0;
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                used += f.length();
            }
        }
        // The size check counts any existing file for this key as well. Over the limit the entry
        // is dropped, and nothing is evicted to make room.
        if (used + entry.data.length > maxBytes) {
            return;
        }
        root.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileFor(key)))) {
            out.writeLong(entry.ttl);
            out.writeUTF(entry.etag == null ? "" : entry.etag);
            out.writeInt(entry.data.length);
            out.write(entry.data);
        } catch (Exception e) {
            fileFor(key).delete();
        }
    }
}
