/*
 * Downloads remote files into an app-private folder and skips those whose cached copy is still
 * valid. Requests from every instance share one static stack of pending entries and one
 * synchronized list of URLs being fetched. download pushes an entry, refQueuePool pops entries and
 * hands them to the executor until the stack is empty or the limit is reached, and each finished
 * DownloadRunnable frees its URL and dispatches again. Results go to the per-call callback and,
 * through InnerOnDownloadListener, to the optional listener given at construction. init should run
 * first, because file paths are prefixed with HOME_PATH.
 */
package com.ixtafen.service.core;

import android.content.Context;

import com.ixtafen.lib.log.IxtafenLog;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloader {
    /**
     * Pending entries from all instances; as a stack it is LIFO, so the most recently queued URL
     * is dispatched first.
     */
    private static final Stack<Queue> queuePoolStack = new Stack<>();
    /**
     * Core size 0, at most one thread and an unbounded queue: dispatched runnables execute one
     * after another on a single worker, which ends after one idle second. So threadMaxSize bounds
     * how many URLs are dispatched, not how many run in parallel.
     */
    private static final ExecutorService executorService = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new InnerThreadFactory());
    /**
     * Empty until init runs; before that, getFile builds paths relative to the process working
     * directory.
     */
    private static String HOME_PATH = "";
    /**
     * URLs handed to the executor and not yet finished; its size is checked against threadMaxSize
     * and it blocks a second dispatch of the same URL.
     */
    private static final List<String> downloadList = Collections.synchronizedList(new ArrayList<>());
    private final OnDownloadListener uOnDownloadListener;
    private CacheFactory mCacheFactory;
    private boolean canDownloadSyncLikeFile = false;
    /**
     * Compared with the shared downloadList, so entries dispatched by other instances count
     * against this limit too.
     */
    private int threadMaxSize = 3;
    private final OnDownloadListener mOnDownloadListener = new InnerOnDownloadListener();
    /**
     * Checked before dispatch and when a runnable starts; each download call clears it.
     */
    private boolean isStop = false;

    public FileDownloader(OnDownloadListener listener) {
        uOnDownloadListener = listener;
    }

    public static void init(Context context) {
        // Only the first call sets the path; later calls keep it whatever Context they pass.
        if (HOME_PATH.isEmpty()) {
            HOME_PATH = context.getFilesDir().getPath() + File.separator + "ixtafenAd" + File.separator;
            FileUtil.createFolder(HOME_PATH);
            IxtafenLog.i(HOME_PATH);
        }
    }

    public static String getHomePath() {
        return HOME_PATH;
    }

    public FileDownloader() {
        this(null);
    }

    public void setThreadMaxSize(int threadMaxSize) {
        this.threadMaxSize = threadMaxSize;
    }

    public void setCacheFactory(CacheFactory cacheFactory) {
        mCacheFactory = cacheFactory;
    }

    public void setCanDownloadSyncLikeFile(boolean canDownloadSyncLikeFile) {
        this.canDownloadSyncLikeFile = canDownloadSyncLikeFile;
        // Allowing the same URL to run twice also caps this instance at one dispatched download.
        if (canDownloadSyncLikeFile) {
            setThreadMaxSize(1);
        }
    }

    public void download(String url) {
        download(url, null);
    }

    public void download(String url, OnDownloadCallback callback) {
        isStop = false;
        // startsWith accepts both http and https; null or other schemes are reported as errors at
        // once, on the caller's thread.
        if (url == null || !url.startsWith("http")) {
            onError(url, "非法url:" + url, callback);
            return;
        }
        File file = getPath(url);
        // Without a cache factory the file is fetched again even when it exists; with one, it is
        // fetched only when missing or when onInvalid returns true.
        if (mCacheFactory == null || !file.exists()) {
            if (mCacheFactory == null) {
                IxtafenLog.logLibInfo("IxtafenService", "未开启文件缓存,重新下载:" + file.getName());
            } else {
                IxtafenLog.logLibInfo("IxtafenService", "缓存文件不存在,重新下载:" + file.getName());
            }
            startDownloadThread(url, file.getAbsolutePath(), callback);
        } else if (mCacheFactory.onInvalid(url, file)) {
            IxtafenLog.logLibInfo("IxtafenService", "缓存文件超时,重新下载:" + file.getName());
            startDownloadThread(url, file.getAbsolutePath(), callback);
        } else {
            IxtafenLog.logLibInfo("IxtafenService", "缓存文件有效:" + file.getName());
            // A valid cached file is reported as complete at once, on the caller's thread, without
            // touching the queue.
            onComplete(url, file.getAbsolutePath(), callback);
        }
    }

    public static boolean exists(String url) {
        File file = getFile(url);
        return file.exists();
    }

    public static File getFile(String url) {
        String name = getUrlMd5(url);
        String prefix = getPrefix(url);
        // When getPrefix returns null, string concatenation writes the text null as the extension.
        String filePath = HOME_PATH + name + "." + prefix;
        return new File(filePath);
    }

    public static File getFileByHash(String hash, String suffix) {
        // Unlike getFile, no dot is inserted here, so suffix must carry its own.
        String filePath = HOME_PATH + hash + suffix;
        return new File(filePath);
    }

    public void stop() {
        // DownloadRunnable checks the flag only before calling NetworkHelper.download, so a
        // download already in progress still finishes.
        isStop = true;
    }

    public synchronized void startDownloadThread(String url, String path, OnDownloadCallback callback) {
        synchronized (queuePoolStack) {
            // Drops older pending entries for the same URL so only the newest path stays queued;
            // the callbacks of the dropped entries are handed on to the new entry.
            for (int i = queuePoolStack.size() - 1; i >= 0; i--) {
                Queue queue = queuePoolStack.get(i);
                if (queue.url.equals(url)) {
                    queuePoolStack.remove(queue);
                    // Example: an older callback A and a newer B become one callback that calls A
                    // then B; if B is null, A is used alone; if A is null, B stays as is.
                    final OnDownloadCallback older = queue.callback, newer = callback;
                    if (older != null) {
                        callback = newer == null ? older : (file, result) -> {
                            older.onDownload(file, result);
                            newer.onDownload(file, result);
                        };
                    }
                }
            }
            Queue queue = new Queue(url, path, callback);
            queue.downloader = this;
            queuePoolStack.push(queue);
            // Tries to dispatch right away; if the limit is reached the entry waits for a
            // finishing runnable to call refQueuePool.
            refQueuePool();
        }
    }

    private synchronized void refQueuePool() {
        if (isStop) {
            return;
        }
        synchronized (queuePoolStack) {
            // Example: with threadMaxSize 3 and five distinct URLs queued, three are dispatched
            // and two wait on the stack.
            if (queuePoolStack.isEmpty() || downloadList.size() >= threadMaxSize) {
                return;
            }
            Queue queue = queuePoolStack.pop();
            String url = queue.url;
            // While that URL is still downloading, the popped entry goes back on the stack until the
            // running download ends, and dispatch stops here even if other entries remain.
            if (!canDownloadSyncLikeFile && downloadList.contains(url)) {
                queuePoolStack.push(queue);
                return;
            }
            // Added before execute so the recursive call below counts this URL.
            downloadList.add(url);
            // Runs in the instance that queued the entry, with its listener and stop flag.
            DownloadRunnable runnable = queue.downloader.new DownloadRunnable(queue);
            executorService.execute(runnable);
            // Each step pops one entry, so recursion depth is bounded by the stack size.
            refQueuePool();
        }
    }

    private void onError(String url, String msg, OnDownloadCallback callback) {
        // Errors carry a null path because no file is assumed to exist.
        FileInfo fileInfo = getFileInfo(url, null);
        Result result = new Result(State.ERROR, new Error(msg));
        mOnDownloadListener.onComplete(getFileInfo(url, null), result);
        if (callback != null) {
            callback.onDownload(fileInfo, result);
        }
    }

    private void onComplete(String url, String path, OnDownloadCallback callback) {
        FileInfo fileInfo = getFileInfo(url, path);
        Result result = new Result(State.COMPLETE);
        mOnDownloadListener.onComplete(fileInfo, result);
        if (callback != null) {
            callback.onDownload(fileInfo, result);
        }
    }

    public static String getUrlMd5(String url) {
        try {
            int slashIndex = url.lastIndexOf("/");
            int queryIndex = url.indexOf("?");
            int backslashIndex = url.indexOf("\\");
            int prefixIndex = url.lastIndexOf(".");
            if (prefixIndex > 0) {
                if (slashIndex > 0) {
                    return url.substring(slashIndex + 1, prefixIndex);
                } else if (backslashIndex > 0) {
                    return url.substring(backslashIndex + 1, prefixIndex);
                }
            } else if (queryIndex > 0) {
                if (slashIndex > 0) {
                    return url.substring(slashIndex + 1, queryIndex);
                } else if (backslashIndex > 0) {
                    return url.substring(backslashIndex + 1, queryIndex);
                }
            } else if (slashIndex > 0) {
                return url.substring(slashIndex + 1);
            } else if (backslashIndex > 0) {
                return url.substring(backslashIndex + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when no branch matches, for example when the URL has no slash or backslash
        // after index 0.
        return Md5Util.toMd5(url);
    }

    private File getPath(String url) {
        // The factory decides where a cached file lives; without one, the HOME_PATH naming of
        // getFile applies.
        return mCacheFactory != null ? mCacheFactory.onGetPath(url) : getFile(url);
    }

    public static String getPrefix(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int split = url.lastIndexOf(".");
        if (split == -1 || url.length() <= split + 1) {
            return null;
        }
        String prefix = url.substring(split + 1);
        if (prefix.contains("/")) {
            return null;
        }
        if (prefix.contains("?")) {
            return prefix.substring(0, prefix.indexOf("?"));
        } else {
            return prefix;
        }
    }

    private FileInfo getFileInfo(String url, String path) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.url = url;
        fileInfo.path = path;
        return fileInfo;
    }

    /**
     * Source-only marker with int constants; Result.state holds these values as plain ints.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        int ERROR = -1;
        int WAITING = 0;
        int DOWNLOADING = 1;
        int COMPLETE = 2;
    }

    public interface CacheFactory {
        /**
         * By default a cached file uses the same path as getFile.
         */
        default File onGetPath(String url) {
            return getFile(url);
        }

        boolean onInvalid(String url, File file);
    }

    public static class DefCacheFactory implements CacheFactory {
        /**
         * 460800000 ms is 128 hours; files older than that by lastModified are fetched again.
         */
        private long configCacheTime = 460800000L;
        public boolean onInvalid(String url, File file) {
            return System.currentTimeMillis() - file.lastModified() > configCacheTime;
        }
    }

    public interface OnDownloadListener {
        void onDownloading(FileInfo file, float progress);

        void onComplete(FileInfo file, Result result);
    }

    /**
     * In this class progress is set only for DOWNLOADING results and error only for ERROR results.
     */
    public static class Result {
        public int state;
        public float progress;
        public Error error;

        public Result(int state) {
            this.state = state;
        }

        public Result(int state, float progress) {
            this.state = state;
            this.progress = progress;
        }

        public Result(int state, Error error) {
            this.state = state;
            this.error = error;
        }
    }

    public static class Error {
        public String msg;
        public Exception exception;

        public Error(String msg) {
            this.msg = msg;
        }

        public Error(String msg, Exception e) {
            this.msg = msg;
            this.exception = e;
        }
    }

    public static class FileInfo {
        public String url;
        public String path;
    }

    public interface OnDownloadCallback {
        void onDownload(FileInfo file, Result result);
    }

    /**
     * One pending request; downloader is set in startDownloadThread before the entry is pushed.
     */
    public static class Queue {
        public String url;
        public String path;
        public OnDownloadCallback callback;
        private FileDownloader downloader;

        public Queue(String url, String path, OnDownloadCallback callback) {
            this.url = url;
            this.path = path;
            this.callback = callback;
        }
    }

    /**
     * Forwards events to the listener given at construction, ignoring them when it is null.
     */
    private class InnerOnDownloadListener implements OnDownloadListener {
        @Override
        public void onDownloading(FileInfo file, float progress) {
            if (uOnDownloadListener != null) {
                uOnDownloadListener.onDownloading(file, progress);
            }
        }

        @Override
        public void onComplete(FileInfo file, Result result) {
            if (uOnDownloadListener != null) {
                uOnDownloadListener.onComplete(file, result);
            }
        }
    }

    private class DownloadRunnable implements Runnable {
        private final Queue queue;

        DownloadRunnable(Queue queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            final OnDownloadCallback callback = queue.callback;
            final String url = queue.url;
            final FileInfo fileInfo = getFileInfo(queue.url, queue.path);
            // Reports only while not finished; completion is delivered once, after
            // NetworkHelper.download returns.
            OnProgressListener onProgressListener = (progress, finish) -> {
                if (callback != null && !finish) {
                    FileInfo finfo = getFileInfo(queue.url, queue.path);
                    Result result = new Result(State.DOWNLOADING, progress);
                    callback.onDownload(finfo, result);
                    mOnDownloadListener.onDownloading(finfo, progress);
                }
            };
            // A stopped instance frees the URL but does not call refQueuePool, so the remaining
            // entries wait for a later call.
            if (isStop) {
                downloadList.remove(url);
                return;
            }
            Result result;
            if (NetworkHelper.download(url, queue.path, onProgressListener)) {
                result = new Result(State.COMPLETE);
                IxtafenLog.i("下载文件成功:" + queue.url);
            } else {
                // A failed fetch still counts as COMPLETE when a file already exists at the path,
                // so an older cached copy is reused.
                if (new File(queue.path).exists()) {
                    result = new Result(State.COMPLETE);
                    IxtafenLog.i("下载文件失败，复用缓存文件:" + queue.url);
                } else {
                    result = new Result(State.ERROR, new Error("下载失败:" + queue.url));
                    IxtafenLog.i("下载文件失败:" + queue.url);
                }
            }
            if (callback != null) {
                callback.onDownload(fileInfo, result);
            }
            mOnDownloadListener.onComplete(fileInfo, result);
            // Removes one occurrence, so duplicates queued under canDownloadSyncLikeFile are each
            // freed by their own runnable.
            downloadList.remove(url);
            refQueuePool();
        }
    }

    private static class InnerThreadFactory implements ThreadFactory {
        AtomicInteger atomicInteger = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            // Threads are named IxtafenAd-01, IxtafenAd-02 and so on, numbered in creation order.
            thread.setName(String.format(Locale.getDefault(), "IxtafenAd-%02d", atomicInteger.getAndIncrement()));
            return thread;
        }
    }
}
