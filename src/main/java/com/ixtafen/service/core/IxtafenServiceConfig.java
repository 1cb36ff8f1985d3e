/*
 * Fetches a per-app JSON rule configuration, parses it into RuleConfig, and answers callers
 * through callbacks keyed by name. init runs once and sets the test and debug flags. It then
 * restores a saved map of AdConfigCache entries from shared preferences. On a pool thread it
 * copies bundled "ads" assets and starts downloadAdConfig. getParam registers a callback that gets
 * a RuleConfig value after a successful download, or null after a failed one or once five attempts
 * have failed. The static configState, retryNum and callbackMap fields tie these steps together
 * across threads.
 */
package com.ixtafen.service.core;

import android.content.Context;

import com.ixtafen.lib.console.IxtafenConsole;
import com.ixtafen.lib.console.imp.SwitchCallback;
import com.ixtafen.lib.core.IxtafenCore;
import com.ixtafen.lib.core.manager.SdkManager;
import com.ixtafen.lib.core.tools.SdkThreadPool;
import com.ixtafen.lib.core.tools.SharedPreferencesHelper;
import com.ixtafen.lib.log.IxtafenLog;
import com.ixtafen.service.core.info.AdConfigCache;
import com.ixtafen.service.core.info.ValueInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class IxtafenServiceConfig {

    private static final String TAG = "IxtafenService";
    /**
     * Keyed by id; filled from preferences by initServiceConfigCache and written back whole by
     * saveAdConfigCache after each successful parse.
     */
    private static final Map<String, AdConfigCache> adConfigCacheMap = new HashMap<>();
    private static final AtomicBoolean isInit = new AtomicBoolean(false);
    /**
     * Once retryNum reaches 5, downloadAdConfig stops downloading and answers every pending
     * callback with null; only cleanCache resets the count.
     */
    private static final int MAX_RETRY_NUM = 5;
    private static final String SHARED_KEY_IS_TEST = "ixtafen_service_is_test";
    private static final String SHARED_KEY_IS_DEBUG = "ixtafen_service_is_debug";
    /**
     * Milliseconds: 6 * 60 * 60 * 1000 = 21,600,000, six hours, compared with the cached file's
     * age in the download cache rule.
     */
    private static long configCacheTime = 6 * 60 * 60 * 1000;
    /**
     * downloadAdConfig only starts from WAITING or FAILED, so a call made while DOWNLOADING or
     * COMPLETED starts nothing.
     */
    private static ConfigState configState = ConfigState.WAITING;
    private static boolean mIsTest = false;
    private static int retryNum = 0;
    private static boolean mIsDebug = false;
    /**
     * These record whether setTest or setDebug ran before init, so init keeps those choices
     * instead of taking IxtafenCore.isDebug().
     */
    private static boolean mCallSetIsTest = false;
    private static boolean mCallSetIsDebug = false;

    /**
     * Holds one callback per key, so a second getParam for the same key replaces a pending
     * callback, and the first one is never called.
     */
    private static final Map<String, Callback> callbackMap = new HashMap<>();

    /**
     * Receives the RuleConfig value for the requested key, or null when the configuration could
     * not be loaded.
     */
    public interface Callback {
        void onCallback(ValueInfo valueInfo);
    }

    /**
     * Runs once per process because getAndSet flips the flag atomically. Test and debug flags
     * resolve in order: values from setTest or setDebug called before init, otherwise
     * IxtafenCore.isDebug(), and stored console switch values override both.
     */
    public static void init(Context context) {
        if (!isInit.getAndSet(true)) {
            IxtafenCore.init(context);
            FileDownloader.init(context);
            // The console switches read isTest() and isDebug() when they are queried, so
            // registering them before the flags are resolved still shows the final values.
            registerSwitch();
            if (!mCallSetIsTest) {
                mIsTest = IxtafenCore.isDebug();
            }
            if (!mCallSetIsDebug) {
                mIsDebug = IxtafenCore.isDebug();
            }
            // The console switches store "true" or "false" as strings; Boolean.parseBoolean turns
            // any other text into false.
            String isTestStr = SharedPreferencesHelper.getValue(SHARED_KEY_IS_TEST, null);
            if (isTestStr != null) {
                mIsTest = Boolean.parseBoolean(isTestStr);
            }
            String isDebugStr = SharedPreferencesHelper.getValue(SHARED_KEY_IS_DEBUG, null);
            if (isDebugStr != null) {
                mIsDebug = Boolean.parseBoolean(isDebugStr);
            }
            // The cache map is restored before the background download, so saveAdConfigCache after
            // a success writes the restored entries back with the rest.
            initServiceConfigCache();
            // Assets are copied before the download on the same thread, so bundled files are in
            // place before the configuration is fetched.
            SdkThreadPool.run(() -> {
                initAdResCache(context);
                downloadAdConfig();
            });
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static void getParam(String key, Callback callback) {
        // The callback is stored before the state check, so a download finishing in between still
        // finds and answers it.
        synchronized (callbackMap) {
            callbackMap.put(key, callback);
        }
        if (configState == ConfigState.COMPLETED) {
            callback.onCallback(RuleConfig.getValue(key));
            // remove(key, callback) drops the entry only if it still maps to this callback,
            // leaving a newer one for the same key in place.
            callbackMap.remove(key, callback);
        } else if (configState == ConfigState.FAILED) {
            // A FAILED state starts a new attempt, which counts toward the retry cap; while
            // WAITING or DOWNLOADING the callback just waits for the download result.
            downloadAdConfig();
        }
    }

    /**
     * 设置服务配置信息的缓存事件。及配置文件多久调用一次重新下载请求。
     * @param second 时间，单位为秒。默认值为21600秒，即6小时。
     */
    public static void setConfigCacheTime(int second) {
        // Multiplying by 1000L makes the product a long, so large values do not overflow int; for
        // example, 3600 becomes 3,600,000 ms.
        configCacheTime = second * 1000L;
    }

    /**
     * 清除本地配置缓存，下次运行时将重新下载最新E站配置
     */
    public static void cleanCache() {
        // Without an app id there is no file to find, so this returns without changing state.
        String ixtafenAppId = IxtafenCore.getIxtafenAppId();
        if (ixtafenAppId == null || ixtafenAppId.isEmpty()) {
            return;
        }
        String url = getServiceUrl(ixtafenAppId);
        // In either mode the chosen URL equals what getServiceUrl returns, so the file deleted is
        // the one downloadAdConfig fetched.
        File file = FileDownloader.getFile(IxtafenCore.isTest() ? "https://test.config-host.example/cloud-configs/" + ixtafenAppId + ".json" : url);
        if (file.exists()) {
            file.delete();
        }
        RuleConfig.cleanCache();

        // FAILED plus a zero retry count lets the next getParam start a fresh download with the
        // full retry budget.
        configState = ConfigState.FAILED;
        retryNum = 0;
    }

    public static void setDebug(boolean debug) {
        mIsDebug = debug;
        mCallSetIsDebug = true;
    }

    public static void setTest(boolean test) {
        mIsTest = test;
        mCallSetIsTest = true;
    }

    public static boolean isTest() {
        return mIsTest;
    }

    public static boolean isDebug() {
        return mIsDebug;
    }

    /**
     * 重新下载配置
     */
    public static void reDownloadConfig() {
        String ixtafenAppId = IxtafenCore.getIxtafenAppId();
        if (ixtafenAppId == null || ixtafenAppId.isEmpty()) {
            IxtafenLog.logLibError(TAG, "IxtafenAppId不能为空");
            return;
        }
        String url = getServiceUrl(ixtafenAppId);
        if (mIsDebug) {
            IxtafenLog.logLibInfo(TAG, "重新下载：" + url);
        }
        // The downloader gets no cache rule and no result callback, so this leaves configState,
        // retryNum and RuleConfig as they are.
        FileDownloader downloader = new FileDownloader();
        downloader.download(url);
    }

    private static void downloadAdConfig() {
        // The retry cap is checked before the state guard, so after five failures waiting callers
        // get null even while another call is still in progress.
        if (retryNum >= MAX_RETRY_NUM) {
            IxtafenLog.logLibInfo(TAG, "超出重试次数，本次启动不再重新下载");
            //callBack null
            Map<String, Callback> callbackPool = new HashMap<>(callbackMap);
            for (String key : callbackPool.keySet()) {
                Callback callback = callbackMap.get(key);
                if (callback != null) {
                    callback.onCallback(null);
                    callbackMap.remove(key, callback);
                }
            }
            return;
        }
        if (configState != ConfigState.WAITING && configState != ConfigState.FAILED) {
            return;
        }
        String ixtafenAppId = IxtafenCore.getIxtafenAppId();
        if (ixtafenAppId == null || ixtafenAppId.isEmpty()) {
            IxtafenLog.logLibError(TAG, "IxtafenAppId不能为空");
            // retryNum is not increased here, so a missing app id does not use up the retry
            // budget, and each later getParam tries again.
            configState = ConfigState.FAILED;
            //callBack null
            Map<String, Callback> callbackPool = new HashMap<>(callbackMap);
            for (String key : callbackPool.keySet()) {
                Callback callback = callbackMap.get(key);
                if (callback != null) {
                    callback.onCallback(null);
                    callbackMap.remove(key, callback);
                }
            }
            return;
        }
        String url = getServiceUrl(ixtafenAppId);
        if (mIsDebug) {
            IxtafenLog.logLibInfo(TAG, url);
        }
        FileDownloader downloader = new FileDownloader();
        // Returns false only for a CDN URL ending in "json" whose file is younger than
        // configCacheTime, for example modified 2 hours ago against 6 hours. It returns true for
        // test-host URLs, stale files, and once after skipOnceCache, clearing that flag.
        downloader.setCacheFactory((uri, file) -> {
            if (SharedPreferencesHelper.getValue("ixtafen_service_skip_once_cache", false)) {
                SharedPreferencesHelper.setValue("ixtafen_service_skip_once_cache", false);
                return true;
            }
            if (uri.startsWith("https://cdn.config-host.example") && uri.endsWith("json")) {
                return System.currentTimeMillis() - file.lastModified() > configCacheTime;
            }
            return true;
        });
        // Setting DOWNLOADING before the request means getParam calls made meanwhile only queue
        // their callbacks.
        configState = ConfigState.DOWNLOADING;
        // COMPLETE reads the downloaded file and ERROR counts a failed attempt. Any other state leaves
        // configState unchanged.
        downloader.download(url, (info, result) -> {
            if (result.state == FileDownloader.State.COMPLETE) {
                String text = FileUtil.Reader.readToText(info.path);
                // A parse failure is only logged inside formRuleJson, so the state still becomes
                // COMPLETED and callbacks get whatever RuleConfig returns.
                formRuleJson(text, mIsTest);
                configState = ConfigState.COMPLETED;
                //callBack
                Map<String, Callback> callbackPool = new HashMap<>(callbackMap);
                for (String key : callbackPool.keySet()) {
                    ValueInfo value = RuleConfig.getValue(key);
                    Callback callback = callbackPool.get(key);
                    if (callback != null) {
                        callback.onCallback(value);
                        callbackMap.remove(key, callback);
                    }
                }
                IxtafenLog.logLibInfo(TAG, "解析路由配置成功");
                // Saved after the callbacks run, so callers are not held up by the preference
                // write.
                saveAdConfigCache();
            } else if (result.state == FileDownloader.State.ERROR) {
                // Nothing retries here; the next attempt starts only when getParam sees FAILED, up
                // to five errors in total.
                retryNum++;
                configState = ConfigState.FAILED;
                //callBack null
                Map<String, Callback> callbackPool = new HashMap<>(callbackMap);
                for (String key : callbackPool.keySet()) {
                    Callback callback = callbackMap.get(key);
                    if (callback != null) {
                        callback.onCallback(null);
                        callbackMap.remove(key, callback);
                    }
                }
            }
        });
    }

    private static void initAdResCache(Context context) {
        try {
            // An asset is copied only when no file with its name exists yet, so files already in
            // the download home are kept. An IOException ends the loop for the remaining assets.
            String[] files = context.getAssets().list("ads");
            if (files != null) {
                for (String fileName : files) {
                    String localPath = FileDownloader.getHomePath() + fileName;
                    if (!FileUtil.exists(localPath)) {
                        InputStream is = context.getAssets().open("ads/" + fileName);
                        if (is != null) {
                            FileUtil.copyFile(is, localPath);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void initServiceConfigCache() {
        // Loading only into an empty map keeps a repeated call from reading the preferences again.
        if (adConfigCacheMap.isEmpty()) {
            String config = SharedPreferencesHelper.getValue("ixtafen_service_config_cache", null);
            if (config != null && !config.isEmpty()) {
                try {
                    JSONObject configJo = new JSONObject(config);
                    Iterator<String> iterator = configJo.keys();
                    while (iterator.hasNext()) {
                        String id = iterator.next();
                        // Each id maps to an object with url, urlTest, time and timeTest. Missing
                        // fields become null or 0, and a JSONException stops the loop but keeps
                        // the entries already added.
                        JSONObject jo = configJo.getJSONObject(id);
                        String url = getString(jo, "url");
                        String urlTest = getString(jo, "urlTest");
                        long time = getLong(jo, "time");
                        long timeTest = getLong(jo, "timeTest");
                        AdConfigCache info = new AdConfigCache(id);
                        info.url = url;
                        info.urlTest = urlTest;
                        info.time = time;
                        info.timeTest = timeTest;
                        adConfigCacheMap.put(id, info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null both when the key is absent and when its value can't be read as a string;
     * getLong, getInt and getBoolean fall back to 0 or false the same way.
     */
    private static String getString(JSONObject jo, String key) {
        if (jo.has(key)) {
            try {
                return jo.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private static long getLong(JSONObject jo, String key) {
        if (jo.has(key)) {
            try {
                return jo.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private static int getInt(JSONObject jo, String key) {
        if (jo.has(key)) {
            try {
                return jo.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private static boolean getBoolean(JSONObject jo, String key) {
        if (jo.has(key)) {
            try {
                return jo.getBoolean(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The whole preference value is rebuilt from the map. org.json drops a key that is put with
     * null, which initServiceConfigCache reads back as null.
     */
    private static synchronized void saveAdConfigCache() {
        JSONObject configJo = new JSONObject();
        for (String id : adConfigCacheMap.keySet()) {
            AdConfigCache info = adConfigCacheMap.get(id);
            if (info != null) {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("url", info.url);
                    jo.put("urlTest", info.urlTest);
                    jo.put("time", info.time);
                    jo.put("timeTest", info.timeTest);
                    configJo.put(id, jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferencesHelper.setValue("ixtafen_service_config_cache", configJo.toString());
    }

    private static void formRuleJson(String json, boolean isTest) {
        // Catching every exception here keeps a bad file from stopping the callback loop that
        // follows.
        if (json == null) {
            IxtafenLog.logLibError(TAG, "空的规则配置");
            return;
        }
        try {
            JSONObject jo = new JSONObject(json);
            RuleConfig.init(jo, isTest);
        } catch (Exception e) {
            IxtafenLog.logLibError(TAG, "规则配置失败", e);
        }
    }

    private static String getAdTypeName(String eventType) {
        // Unknown event types come back unchanged; a null argument throws NullPointerException,
        // because the switch is on a String.
        switch (eventType) {
            case "ad_list_block_url":
                return "列表方块";
            case "ad_card_url":
                return "卡片";
            case "list_banner":
                return "列表横幅";
            default:
                return eventType;
        }
    }

    private static void registerSwitch() {
        // Switches exist only in a debug build with the console present. Each onChange saves its
        // value, so init applies it on the next start over any value set in code.
        if (IxtafenCore.isDebug() && SdkManager.hasIxtafenConsole()) {
            IxtafenConsole.registerSwitch("配置服务测试模式", new SwitchCallback() {
                @Override
                public boolean onGet() {
                    return IxtafenServiceConfig.isTest();
                }

                @Override
                public void onChange(boolean value) {
                    IxtafenServiceConfig.setTest(value);
                    SharedPreferencesHelper.setValue(SHARED_KEY_IS_TEST, String.valueOf(value));
                }
            });
            IxtafenConsole.registerSwitch("配置服务详细日志", new SwitchCallback() {
                @Override
                public boolean onGet() {
                    return IxtafenServiceConfig.isDebug();
                }

                @Override
                public void onChange(boolean value) {
                    IxtafenServiceConfig.setDebug(value);
                    SharedPreferencesHelper.setValue(SHARED_KEY_IS_DEBUG, String.valueOf(value));
                }
            });
        }
    }

    /**
     * 跳过一次缓存
     */
    public static void skipOnceCache() {
        // The flag is read and cleared by the cache rule in the next downloadAdConfig, so it
        // affects one cache check only.
        SharedPreferencesHelper.setValue("ixtafen_service_skip_once_cache", true);
    }

    /**
     * The host follows IxtafenCore.isTest(), while the rules are parsed with this class's own
     * mIsTest.
     */
    private static String getServiceUrl(String ixtafenAppId) {
        if (!IxtafenCore.isTest()) {
            return "https://cdn.config-host.example/cloud-configs/" + ixtafenAppId + ".json";
        } else {
            return "https://test.config-host.example/cloud-configs/" + ixtafenAppId + ".json";
        }
    }

    /**
     * DOWNLOADING is set by downloadAdConfig, and COMPLETED or FAILED by its result. FAILED is
     * also set when the app id is missing and by cleanCache.
     */
    private enum ConfigState {
        WAITING, DOWNLOADING, COMPLETED, FAILED
    }
}
