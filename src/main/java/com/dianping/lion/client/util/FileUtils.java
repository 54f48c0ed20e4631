package com.dianping.lion.client.util;

import com.dianping.lion.client.meta.MetaConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers for the persisted copies (last-working values, meta settings, file configs);
 * contents are UTF-8.
 */
public class FileUtils {

    /**
     * Directory of the last-working values: the meta setting lastWorkingConfigDir (a system
     * property of that name wins), by default /data/appdatas/lion/lastWorkingConfig.
     */
    public static String getPersistDir() {
        return MetaConfigManager.getInstance().getLastWorkingConfigDir();
    }

    /**
     * Creates the directory when missing; true when it is then a readable and writable directory.
     */
    public static boolean ensureAccess(String dir) {
        if (dir == null) {
            return false;
        }
        try {
            File file = new File(dir);
            if (!file.exists()) {
                // The result of mkdirs is ignored. The checks below decide, so a failed creation
                // returns false.
                file.mkdirs();
            }
            // A path that exists as a plain file gives false.
            return file.isDirectory() && file.canRead() && file.canWrite();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Throws FileNotFoundException when the file is missing.
     */
    public static String read(String file) throws IOException {
        // readFrom closes the stream, even when reading fails.
        return readFrom(new FileInputStream(file), "UTF-8");
    }

    /**
     * Replaces the content of the file; the directory must exist, else FileNotFoundException.
     */
    public static void write(String file, String content) throws IOException {
        // Opening the stream empties any existing content before the write.
        OutputStream out = new FileOutputStream(file);
        try {
            // A null content throws NullPointerException after the file has already been emptied.
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * True when the file is gone afterwards (also when it never existed).
     */
    public static boolean delete(String file) {
        File f = new File(file);
        // A directory is deleted only when it is empty.
        return !f.exists() || f.delete();
    }

    /**
     * Reads the whole stream and closes it; a null stream gives null.
     */
    public static String readFrom(InputStream in, String charset) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The bytes are decoded only after the whole stream is read, so multi-byte characters
            // split across 4096-byte chunks still decode correctly.
            byte[] bytes = new byte[4096];
            int n;
            while ((n = in.read(bytes)) != -1) {
                buf.write(bytes, 0, n);
            }
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException.
            return new String(buf.toByteArray(), charset);
        } finally {
            in.close();
        }
    }

}
