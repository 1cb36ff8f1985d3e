package com.ixtafen.service.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers of the download cache. Errors are logged, never thrown.
 */
public class FileUtil {

    public static void createFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /**
     * Writes the whole stream to destPath and closes the stream.
     */
    public static void copyFile(InputStream in, String destPath) {
        try (InputStream is = in; OutputStream out = new FileOutputStream(destPath)) {
            copy(is, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void delFileIfExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    public static class Reader {
        /**
         * The file's text in UTF-8, or null when it cannot be read.
         */
        public static String readToText(String path) {
            try {
                return readToText(new FileInputStream(path));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The stream's text in UTF-8, or null when it cannot be read. The stream is closed.
         */
        public static String readToText(InputStream in) {
            try (InputStream is = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(is, out);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
