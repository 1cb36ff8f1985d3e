/*
 * Loads and shows a native ad card (a carousel of ads) from a remote JSON config, with a bundled
 * asset as fallback. init sets up the service config once, then asks for the "ad_card_url"
 * parameter and downloads the file. initConfig parses it into a ConfigInfo sorted by weight and
 * prefetches the top two materials. Every show call goes through the async hasAd, which can load
 * the asset config on a worker thread and answers on the main thread, then opens
 * NativeAdCardActivity with a listener that reports events. All state is static: the config, its
 * success flag, the show counters and the global event variables.
 */
package com.ixtafen.ad.card;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtafen.ad.card.dialog.NativeAdCardActivity;
import com.ixtafen.ad.card.info.AdInfo;
import com.ixtafen.ad.card.info.ConfigInfo;
import com.ixtafen.ad.card.listener.OnNativeAdCardListener;
import com.ixtafen.lib.core.IxtafenCore;
import com.ixtafen.lib.core.tools.GsonCache;
import com.ixtafen.lib.core.tools.SdkThreadPool;
import com.ixtafen.lib.log.IxtafenLog;
import com.ixtafen.lib.message.IxtafenMessage;
import com.ixtafen.lib.message.Message;
import com.ixtafen.service.core.IxtafenServiceConfig;
import com.ixtafen.service.core.FileDownloader;
import com.ixtafen.service.core.FileUtil;
import com.ixtafen.service.core.LogUtil;
import com.ixtafen.service.core.TranslateUtil;
import com.ixtafen.service.core.YFEventHelper;
import com.ixtafen.service.core.info.ValueInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class IxtafenAdCard {
    private final static String TAG = "IxtafenAdCard";
    /**
     * Sent as ad_type in every event built by eventAd.
     */
    private static final String AD_ID_CARD = "ew_card";
    private static ConfigInfo mConfigInfo;
    /**
     * Shared downloader used only to prefetch ad materials; initConfig resets its cache factory
     * each time a config is parsed.
     */
    private static final FileDownloader mFileDownloader = new FileDownloader();
    /**
     * Extra key/value pairs copied into every event; all access synchronizes on the map itself.
     */
    private static final Map<String, Object> globalVariableMap = new HashMap<>();
    /**
     * True once a remote config parsed, or once the remote URL came back empty, which leaves
     * mConfigInfo null and means "no ad". While it is false, hasAd keeps triggering loads. Loading
     * the asset fallback does not set it.
     */
    public static boolean isConfigSuccess;
    /**
     * Zero means nothing has been shown yet, so canShow skips the cooldown check.
     */
    private static long lastShowTime;
    /**
     * Counts shows for the whole process and is compared against the config's maxShow in canShow.
     */
    private static int allShowNum;
    private static int showNum;
    /**
     * Makes the one-time setup run once per process; the config fetch below is not guarded by it.
     */
    private static final AtomicBoolean isInit = new AtomicBoolean(false);
    /**
     * A/B test name of the remote parameter, added as "abtest" to events when non-empty.
     */
    private static String abTest;
    /**
     * Delivers hasAd results from the worker thread onto the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 初始化插屏卡片，先设置eyewindAppId和channel
     * @param context 上下文
     * @param ixtafenAppId 配置的appid
     * @param channel channel
     */
    public static void init(Context context, String ixtafenAppId, String channel) {
        // Sets the ids before init(context), so its one-time check sees them; after the first init
        // they only update the stored config.
        IxtafenCore.getSdkLocalConfig().setIxtafenAppId(ixtafenAppId).setChannel(channel);
        init(context);
    }

    /**
     * 初始化插屏卡片，并拉取配置
     * @param context 上下文
     */
    public static void init(Context context) {
        // getAndSet lets only the first caller run the setup, even under concurrent calls.
        if (!isInit.getAndSet(true)) {
            String ixtafenAppId = IxtafenCore.getIxtafenAppId();
            String channel = IxtafenCore.getChannel();
            // Missing ids are only logged; setup still continues.
            if (ixtafenAppId == null || ixtafenAppId.isEmpty() || channel == null || channel.isEmpty()) {
                IxtafenLog.e("【警告】ixtafenAppId或channel不能为空！！！");
            }
            IxtafenCore.getSdkLocalConfig().getPluginConfig().setYFEvent(true);
            IxtafenServiceConfig.init(context);
        }
        // Runs on every init call until a config succeeds, so repeated calls, including those made
        // from hasAd, each issue a new request.
        if(!isConfigSuccess) {
            IxtafenServiceConfig.getParam("ad_card_url", new IxtafenServiceConfig.Callback() {
                @Override
                public void onCallback(final ValueInfo valueInfo) {
                    if (valueInfo != null) {
                        final String url = valueInfo.getString();
                        // An empty URL is treated as the feature being off: success with no
                        // config, so hasAd reports false and no further fetches happen.
                        if (url == null || url.isEmpty()) {
                            isConfigSuccess = true;
                            IxtafenAdCard.mConfigInfo = null;
                            return;
                        }
                        abTest = valueInfo.isABTest ? valueInfo.abTestName : null;
                        // Uses a fresh downloader per fetch whose cache treats a file as invalid
                        // once its last modification is more than 460800000 ms old, forcing a new
                        // download.
                        final FileDownloader fileDownloader = new FileDownloader();
                        fileDownloader.setCacheFactory(new FileDownloader.CacheFactory() {
                            @Override
                            public boolean onInvalid(String key, File file) {
                                return System.currentTimeMillis() - file.lastModified() > 460800000L;
                            }
                        });
                        fileDownloader.download(valueInfo.getString(), new FileDownloader.OnDownloadCallback() {
                            @Override
                            public void onDownload(FileDownloader.FileInfo fileInfo, FileDownloader.Result result) {
                                // Only COMPLETE reads the file and only ERROR falls back to the
                                // bundled asset; any other state does nothing here.
                                if (result.state == FileDownloader.State.COMPLETE) {
                                    // An unreadable file is deleted so it is not reused from
                                    // cache; initConfig then gets null, returns false and the
                                    // asset fallback runs.
                                    String config = FileUtil.Reader.readToText(fileInfo.path);
                                    if (config == null) {
                                        FileUtil.delFileIfExists(fileInfo.path);
                                    }
                                    if (initConfig(context, config)) {
                                        isConfigSuccess = true;
                                    } else {
                                        //拉取配置失败，读本地
                                        readLocalConfig(context);
                                    }
                                } else if (result.state == FileDownloader.State.ERROR){
                                    //拉取配置失败，读本地
                                    readLocalConfig(context);
                                }
                            }
                        });
                    } else {
                        //拉取配置失败，读本地
                        readLocalConfig(context);
                    }
                }
            });
        }
    }

    /**
     * 设置全局变量
     */
    public static synchronized void setGlobalVariable(String key, Object value) {
        synchronized (globalVariableMap) {
            if (value == null) {
                globalVariableMap.remove(key);
            } else {
                globalVariableMap.put(key, value);
            }
        }
    }

    /**
     * Reads the bundled asset only when no config is loaded, so it never replaces a parsed remote
     * config. If the asset is missing, the IOException is printed and the config stays null.
     */
    private static void readLocalConfig(Context context) {
        try {
            if (mConfigInfo != null) return;
            InputStream in = context.getAssets().open("ixtafen_ad_card_config.json");
            initConfig(context, FileUtil.Reader.readToText(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the activity's static showing flag.
     */
    public static boolean getSaveInstanceShowing() {
        return NativeAdCardActivity.mSaveInstanceShowing;
    }

    /**
     * Parses the JSON into a new ConfigInfo. Any missing required key makes a getX call throw, so
     * the method returns false and leaves mConfigInfo unchanged. mConfigInfo is assigned only
     * after the full parse and sort, so a partial config is never visible.
     */
    private static boolean initConfig(Context context, String config) {
        try {
            if (config == null) {
                IxtafenLog.logLibError(TAG, "配置为null");
                return false;
            }
            JSONObject configObject = new JSONObject(config);
            // Localized title and button are the defaults for entries whose material has no title
            // or button of its own.
            String title = TranslateUtil.translateToString(configObject.getJSONObject("title"));
            String button = TranslateUtil.translateToString(configObject.getJSONObject("button"));
            int cdTime = configObject.getInt("cdTime");
            boolean isOpen = configObject.getBoolean("isOpen");
            int offset = configObject.getInt("offset");
            int maxShow = configObject.getInt("maxShow");
            int loopCount = configObject.getInt("loopCount");
            int closeStartDelay = configObject.getInt("closeStartDelay");
            ConfigInfo configInfo = new ConfigInfo();
            configInfo.isOpen = isOpen;
            configInfo.title = title;
            configInfo.cdTime = cdTime;
            configInfo.offset = offset;
            configInfo.maxShow = maxShow;
            configInfo.loopCount = loopCount;
            configInfo.closeStartDelay = closeStartDelay;
            JSONArray configArray = configObject.getJSONArray("configs");
            int configLen = configArray.length();
            for (int i = 0; i < configLen; i++) {
                JSONObject object = configArray.getJSONObject(i);
                int weight = object.getInt("weight");
                String adId = object.getString("ad_id");
                String link = null;
                if (object.has("link")) {
                    link = object.getString("link");
                    // Tracking links on the checked host that already carry a query string get
                    // channel and app id appended. For example, with channel gp and app id 123, a
                    // link ending in "?x=1" becomes "?x=1&creative=gp&campaign=123".
                    String channel = IxtafenCore.getAppInfo().getNowChannel();
                    if (channel != null && !channel.isEmpty() &&
                            link.startsWith("https://app.adjust.com") && link.contains("?")) {
                        link += "&creative=" + channel + "&campaign=" + IxtafenCore.getIxtafenAppId();
                    }
                }
                String pkg = null;
                if (object.has("pkg")) {
                    pkg = object.getString("pkg");
                }
                // Entries with no pkg are skipped, not failed.
                if (pkg == null || pkg.isEmpty()) {
                    IxtafenLog.e("pkg不应为空");
                    continue;
                }
                JSONObject locales = object.getJSONObject("locales");
                // defObj is the default-locale material, used only for defHash. When no localized
                // material is found, the entry is dropped silently.
                JSONObject defObj = TranslateUtil.getDefObj(locales);
                JSONObject materialObj = TranslateUtil.translateToJsonObj(locales);
                if (materialObj != null) {
                    String caption = materialObj.getString("caption");
                    String alternativeText = materialObj.getString("alternativeText");
                    String mime = materialObj.getString("mime");
                    String url = materialObj.getString("url");
                    AdInfo adInfo = new AdInfo();
                    adInfo.adId = adId;
                    adInfo.url = url;
                    adInfo.ad_group_id = object.getString("adgroup_id");
                    // optString gives an empty string for a missing file_id instead of throwing.
                    adInfo.ad_material_id = materialObj.optString("file_id");
                    adInfo.adType = adInfo.ad_material_type = object.getString("ad_type");
                    adInfo.caption = caption;
                    adInfo.desc = alternativeText;
                    adInfo.pkg = pkg;
                    adInfo.link = link;
                    adInfo.weight = weight;
                    adInfo.mime = mime;
                    adInfo.hash = materialObj.getString("hash");
                    if (defObj != null) {
                        adInfo.defHash = defObj.getString("hash");
                    }
                    if (object.has("localFirst")) {
                        adInfo.localFirst = object.getBoolean("localFirst");
                    }
                    // A mime containing "image" makes an image card (type 1). Anything else is a
                    // video (type 0) whose preview comes from previewUrl, then thumbnail, and
                    // otherwise img stays null.
                    if (mime.contains("image")) {
                        adInfo.img = url;
                        adInfo.type = 1;
                    } else {
                        adInfo.video = url;
                        adInfo.type = 0;
                        if (materialObj.has("previewUrl")) {
                            adInfo.img = materialObj.getString("previewUrl");
                        } else if (materialObj.has("thumbnail")) {
                            adInfo.img = materialObj.getString("thumbnail");
                        }
                    }
                    // Per-material button and title override the config-wide defaults.
                    String adButton, adTitle;
                    if (materialObj.has("button")) {
                        adButton = materialObj.getString("button");
                    } else {
                        adButton = button;
                    }
                    if (materialObj.has("title")) {
                        adTitle = materialObj.getString("title");
                    } else {
                        adTitle = title;
                    }
                    adInfo.button = adButton;
                    adInfo.title = adTitle;
                    configInfo.addAdInfo(context, adInfo);
                }
            }
            //按权重排序
            Collections.sort(configInfo.adList, new Comparator<AdInfo>() {
                @Override
                public int compare(AdInfo o1, AdInfo o2) {
                    return Integer.compare(o2.weight, o1.weight);
                }
            });
            // 预下载权重最高的前两个素材
            mFileDownloader.setCacheFactory(new FileDownloader.DefCacheFactory());
            // Prefetches at most the first two materials after sorting, without a callback. With
            // one entry, only one download starts.
            for (int i = 0; i < 2; i++) {
                if (i < configInfo.adList.size()) {
                    mFileDownloader.download(configInfo.adList.get(i).url, null);
                } else {
                    break;
                }
            }
            mConfigInfo = configInfo;
            if (IxtafenCore.isDebug()) {
                LogUtil.i(TAG, "解析配置成功:" + GsonCache.get().toJson(mConfigInfo));
            }
            return true;
        } catch (Exception e) {
            IxtafenLog.logLibError(TAG, "解析配置失败", e);
            return false;
        }
    }

    /**
     * Forwards the flag to the service config.
     */
    public static void setDebug(boolean debug) {
        IxtafenServiceConfig.setDebug(debug);
    }

    public static void setTest(boolean test) {
        IxtafenServiceConfig.setTest(test);
    }

    /**
     * Kept for callers; does nothing.
     */
    @Deprecated
    public static void initYFDataAgent() {
    }

    /**
     * Passing true as invoked skips the offset, cooldown and max-show checks, so the offset
     * argument (-1) is never checked.
     */
    public static boolean show(Context context) {
        return show(context, true, -1, null);
    }

    /**
     * Only broadcasts a message tagged with TAG; it does not clear the config or the counters.
     */
    public static void destroy() {
        IxtafenMessage.sendMessage(new Message(TAG, "destroy"));
    }

    public static boolean show(Context context, OnNativeAdCardListener listener) {
        return show(context, true, -1, listener);
    }

    /**
     * 适合放onResume，会检查offset、cd和最大展示次数
     */
    public static boolean showOnResume(Context context, int offset) {
        // Passing false as invoked makes the card subject to canShow, using the caller's offset.
        return show(context, false, offset, null);
    }

    public static boolean showOnResume(Context context, int offset, OnNativeAdCardListener listener) {
        return show(context, false, offset, listener);
    }

    /**
     * 是否有广告
     */
    public static boolean hasAd(Context context) {
        // Before a config succeeds, this triggers loading and returns false, even if the asset
        // config is already loaded.
        if (isConfigSuccess) {
            return mConfigInfo != null && mConfigInfo.canShow(context);
        } else {
            init(context);
            return false;
        }
    }

    /**
     * With a successful config the callback runs synchronously on the caller's thread. Otherwise
     * the asset is read on the SDK pool, the answer is posted to the main thread, and init is
     * called afterwards to retry the remote fetch.
     */
    public static void hasAd(final Context context, final HasAdCallback callback) {
        if (isConfigSuccess) {
            if (mConfigInfo != null) {
                callback.callback(mConfigInfo.canShow(context));
            } else {
                callback.callback(false);
            }
        } else {
            SdkThreadPool.run(() -> {
                readLocalConfig(context);
                handler.post(() -> {
                    if (mConfigInfo != null) {
                        callback.callback(mConfigInfo.canShow(context));
                    } else {
                        callback.callback(false);
                    }
                    init(context);
                });
            });
        }
    }

    /**
     * Reads mConfigInfo without a null check; it is reached only after hasAd returned true, which
     * requires a config. Example: with config offset 3, cdTime 60 and maxShow 5, a call with
     * offset 4 made 30 s after the last show fails, because 30000 ms is not more than 60000 ms.
     */
    private static boolean canShow(int offset) {
        return offset >= mConfigInfo.offset
                && (lastShowTime == 0 || (System.currentTimeMillis() - lastShowTime) > mConfigInfo.cdTime * 1000L)
                && allShowNum < mConfigInfo.maxShow;
    }

    public static ConfigInfo getConfigInfo() {
        return mConfigInfo;
    }

    /**
     * Always returns true; whether the card actually opened is reported only through the ad_call
     * event and the listener.
     */
    private static boolean show(final Context context, final boolean invoked, final int offset, final OnNativeAdCardListener listener) {
        hasAd(context, new HasAdCallback() {
            @Override
            public void callback(boolean hasAd) {
                IxtafenLog.logLibInfo(TAG, "hasAd=" + hasAd);
                // An ad_call event is logged on both paths, flagged has_ad or no_ad.
                if (hasAd && (invoked || canShow(offset))) {
                    eventAd(context, "ad_call", true, null);
                    NativeAdCardActivity.show(context, new MyOnNativeAdCardListener(context, listener));
                    // Counters are updated right after the carousel is started, before any onShow
                    // callback.
                    lastShowTime = System.currentTimeMillis();
                    ++showNum;
                    ++allShowNum;
                } else {
                    eventAd(context, "ad_call", false, null);
                }
            }
        });
        return true;
    }

    public interface HasAdCallback {
        void callback(boolean hasAd);
    }

    /**
     * Wraps the caller's listener, which may be null, and logs an event before forwarding each
     * callback.
     */
    private static class MyOnNativeAdCardListener implements OnNativeAdCardListener {
        private final Context context;
        private final OnNativeAdCardListener onNativeAdCardListener;

        private MyOnNativeAdCardListener(Context context, OnNativeAdCardListener onNativeAdCardListener) {
            this.context = context;
            this.onNativeAdCardListener = onNativeAdCardListener;
        }

        @Override
        public void onShow() {
            // Without an AdInfo, eventAd records ad_id as "card".
            eventAd(context, "ad_show", true, null);
            if (onNativeAdCardListener != null) onNativeAdCardListener.onShow();
        }

        @Override
        public void onAdClick(AdInfo adInfo) {
            eventAd(context, "ad_click", true, adInfo);
            if (onNativeAdCardListener != null) onNativeAdCardListener.onAdClick(adInfo);
        }

        @Override
        public void onAdSelect(AdInfo adInfo) {
            // Selecting an ad also counts as ad_show, but this time with the chosen ad's ids.
            eventAd(context, "ad_show", true, adInfo);
            if (onNativeAdCardListener != null) onNativeAdCardListener.onAdSelect(adInfo);
        }

        @Override
        public void onClose() {
            eventAd(context, "ad_cancel", true, null);
            if (onNativeAdCardListener != null) onNativeAdCardListener.onClose();
        }

    }

    /**
     * Builds the event from a copy of the globals taken under the lock, so later setGlobalVariable
     * calls do not affect it. The fixed keys are put after the copy and so override globals with
     * the same name. ad_cancel events carry only the base keys.
     */
    private static void eventAd(Context context, String eventName, boolean hasAd, AdInfo adInfo) {
        Map<String, Object> map;
        synchronized (globalVariableMap) {
            map = new HashMap<>(globalVariableMap);
        }
        map.put("ad_type", AD_ID_CARD);
        map.put("app_id", IxtafenCore.getIxtafenAppId());
        if (abTest != null && !abTest.isEmpty()) {
            map.put("abtest", abTest);
        }
        if (eventName.equals("ad_call")) {
            map.put("flags", hasAd ? "has_ad" : "no_ad");
        } else if (eventName.equals("ad_show") || eventName.equals("ad_click")) {
            if (adInfo != null) {
                map.put("ad_id", adInfo.adId);
                map.put("ad_material_type", adInfo.ad_material_type);
                // A material type containing "local" reports its material id as "local" instead of
                // file_id.
                if (adInfo.ad_material_type.contains("local")) {
                    map.put("ad_material_id", "local");
                } else {
                    map.put("ad_material_id", adInfo.ad_material_id);
                }
                map.put("ad_group_id", adInfo.ad_group_id);
            } else {
                map.put("ad_id", "card");
            }
        }
        YFEventHelper.event(eventName, map);
    }

    /**
     * Class.forName loads and initializes the class when found; a ClassNotFoundException means it
     * is absent.
     */
    private static boolean containsClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
