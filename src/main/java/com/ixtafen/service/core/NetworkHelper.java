package com.ixtafen.service.core;

import com.ixtafen.lib.log.IxtafenLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkHelper {
    private static final int TIMEOUT = 15000;

    /**
     * Fetches url into path, reporting progress when the length is known. The body goes to a
     * temporary file that replaces path only when complete, so a failed download leaves an
     * existing file untouched.
     *
     * @return true when the file was stored
     */
    public static boolean download(String url, String path, OnProgressListener listener) {
        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                IxtafenLog.i("下载失败 HTTP " + connection.getResponseCode() + ":" + url);
                return false;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (listener != null && total > 0) {
                        listener.onProgress((float) done / total, false);
                    }
                }
            }
            if (!temp.renameTo(new File(path))) {
                return false;
            }
            if (listener != null) {
                listener.onProgress(1f, true);
            }
            return true;
        } catch (IOException e) {
            IxtafenLog.e("下载失败:" + url, e);
            return false;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
