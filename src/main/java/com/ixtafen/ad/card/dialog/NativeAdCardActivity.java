/*
 * Shows the configured ads as a full-screen, swipeable card carousel and reports show, select,
 * click and close events to one listener. show() stores the listener in a static slot that the
 * next instance takes while it is constructed, so onCreate can already call onShow. The ad list is
 * filled only when the window gains focus, then refilled on every later focus gain and after each
 * click. Page selection, focus changes and loadData all set the isCurrentItem flag on list entries
 * and rebind those cards. The activity closes through the delayed close button or a "destroy"
 * message, and finish() then calls onClose and releases the adapter and registration.
 */
package com.ixtafen.ad.card.dialog;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.ixtafen.ad.card.IxtafenAdCard;
import com.ixtafen.ad.card.R;
import com.ixtafen.ad.card.adapter.CardPagerAdapter;
import com.ixtafen.ad.card.info.AdInfo;
import com.ixtafen.ad.card.info.ConfigInfo;
import com.ixtafen.ad.card.listener.OnNativeAdCardListener;
import com.ixtafen.lib.core.tools.SdkThreadPool;
import com.ixtafen.lib.message.IxtafenMessage;
import com.ixtafen.lib.message.Message;
import com.ixtafen.lib.message.MessageFactory;
import com.ixtafen.service.installer.IxtafenApkInstaller;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class NativeAdCardActivity extends AppCompatActivity {

    private ConfigInfo configInfo;
    private CardPagerAdapter adapter;

    private ViewPager2 viewPager;
    private final List<AdInfo> adInfoList = new ArrayList<>();
    /**
     * Set true in onCreate and false only by the close button and by a received "destroy" message.
     */
    public static boolean mSaveInstanceShowing;
    private final MyMessageFactory mMessageFactory = new MyMessageFactory();
    /**
     * Mirrors the window focus, so select callbacks in onPageSelected fire only while the carousel
     * is actually visible.
     */
    private boolean hasFocus = false;
    /**
     * Id of the ad last reported by onPageSelected; on regaining focus a different current ad
     * triggers onAdSelect again.
     */
    private String lastAdId = null;
    /**
     * Makes the padding fix and the entry animation in onWindowFocusChanged run once.
     */
    private boolean isFirstStart = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nac_activity_layout);
        // Full-screen plus immersive sticky flags hide both system bars, and swipes show them only
        // temporarily.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 影藏底部导航
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN; // 隐藏顶部状态栏
        getWindow().getDecorView().setSystemUiVisibility(uiFlag);

        configInfo = IxtafenAdCard.getConfigInfo();

        // 初始化适配器和 ViewPager
        viewPager = findViewById(R.id.viewPager);
        // adInfoList is passed in while still empty; loadData later refills this same list object
        // and calls notifyDataSetChanged.
        adapter = new CardPagerAdapter(adInfoList, configInfo);
        viewPager.setAdapter(adapter);
        // The pager starts at 80% scale and alpha, and the first focus gain animates it to full
        // size.
        viewPager.setAlpha(0.8f);
        viewPager.setScaleX(0.8f);
        viewPager.setScaleY(0.8f);

        // 设置缓存邻近页
        viewPager.setOffscreenPageLimit(1);

        // 使用CompositePageTransformer添加效果
        CompositePageTransformer pageTransformer = new CompositePageTransformer();
        pageTransformer.addTransformer(new MarginPageTransformer(0));
        pageTransformer.addTransformer(new ScaleInTransformer());
        viewPager.setPageTransformer(pageTransformer);


        // 监听页面切换事件
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            private int lastSelectedPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // ViewPager2 can report the same position again, for example after a data change;
                // repeats are ignored.
                if (lastSelectedPosition == position) return;
                lastSelectedPosition = position;
                // The list is empty until the first focus gain loads it, so a selection may arrive
                // before there is an item to mark.
                if (adInfoList.size() <= position) return;
                AdInfo currentAdInfo = adInfoList.get(position);
                currentAdInfo.isCurrentItem = true;
                adapter.notifyItemChanged(position);
                // 窗口有焦点时延迟回调选中事件
                if (hasFocus) {
                    lastAdId = currentAdInfo.adId;
                    // The report runs as an SdkThreadPool task after a 300 ms sleep, so it comes
                    // after the page settles rather than at the start of the swipe.
                    if (onNativeAdCardListener != null) SdkThreadPool.run(() -> {
                        try {
                            Thread.sleep(300);
                            // Read once, as finish() may null the field between check and call.
                            OnNativeAdCardListener listener = onNativeAdCardListener;
                            if (listener != null) {
                                listener.onAdSelect(currentAdInfo);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    });
                }
                // On the first page only the right neighbour exists; a type 0 neighbour loses its
                // current flag and is rebound.
                if (position == 0 && adInfoList.size() > 1) {
                    AdInfo adInfo = adInfoList.get(position + 1);
                    if (adInfo.getType() == 0) {
                        adInfo.isCurrentItem = false;
                        adapter.notifyItemChanged(position + 1);
                    }
                }
                if (position > 0) {
                    if (adInfoList.size() > position + 1) {
                        AdInfo adInfo = adInfoList.get(position + 1);
                        // The right neighbour's flag is cleared for any type, but only a type 0
                        // card is rebound here.
                        adInfo.isCurrentItem = false;
                        if (adInfo.getType() == 0) {
                            adInfo.isCurrentItem = false;
                            adapter.notifyItemChanged(position + 1);
                        }
                    }
                    AdInfo adInfo = adInfoList.get(position - 1);
                    if (adInfo.getType() == 0) {
                        adInfo.isCurrentItem = false;
                        adapter.notifyItemChanged(position - 1);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        adapter.setOnClickListener((holder, adInfo, position) -> {
            // 监听回调
            if (onNativeAdCardListener != null) onNativeAdCardListener.onAdClick(adInfo);
            // 打开链接
            try {
                // Without a link the ad opens its package's details page, limited to the Play
                // Store app through setPackage.
                if (adInfo.link == null || adInfo.link.isEmpty()) {
                    String url = "https://play.google.com/store/apps/details?id=" + adInfo.pkg;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.setPackage("com.android.vending");
                    safedkStartActivity(this, intent);
                } else {
                    String url = adInfo.link;
                    // A link ending in "apk" is downloaded through the installer; any other link
                    // goes to whatever app handles ACTION_VIEW.
                    if (url.endsWith("apk")) downloading(this, url, adInfo.getTitle());
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        safedkStartActivity(this, intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // 重置该广告权重并刷新数据
                adInfo.weight = 0;
                configInfo.setWeight(adInfo);
                refresh(this);
                // After the reload the list may be shorter, so the clicked position is rebound
                // only while it is still in range.
                if (position < adInfoList.size()) {
                    adapter.notifyItemChanged(position);
                    viewPager.requestTransform();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });


        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(configInfo.getTitle());

        // 设置关闭按钮点击事件
        ImageView ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(view -> {
            mSaveInstanceShowing = false;
            finish(); // 关闭 Activity
        });
        // The close button stays invisible and disabled until its fade-in, which starts after
        // configInfo.closeStartDelay ms, has ended.
        ivClose.setEnabled(false);
        ivClose.setAlpha(0f);
        ivClose.animate().alpha(1f).setStartDelay(configInfo.closeStartDelay).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animator) {

            }

            @Override
            public void onAnimationEnd(@NonNull Animator animator) {
                // No enabling once finishing, so a late animation end cannot revive a button on a
                // closing screen.
                if (!isFinishing()) ivClose.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {

            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animator) {

            }
        });

        // 注册销毁事件
        IxtafenMessage.registerMessage(mMessageFactory);

        // 设置弹窗宽高布局
        mSaveInstanceShowing = true;

        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            if (params != null) {
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
            getWindow().setAttributes(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (onNativeAdCardListener != null) onNativeAdCardListener.onShow();
    }

    /**
     * Field initializers run while the system constructs the activity, before onCreate, so the
     * listener handed to show() is ready for onShow.
     */
    private OnNativeAdCardListener onNativeAdCardListener = takeNextListener();
    private static OnNativeAdCardListener nextListener;

    /**
     * Starts the carousel; the listener reaches the new activity before its onCreate.
     */
    public static void show(Context context, OnNativeAdCardListener listener) {
        // The slot holds one listener; a second show() before the first instance is created
        // replaces it.
        nextListener = listener;
        Intent intent = new Intent(context, NativeAdCardActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static OnNativeAdCardListener takeNextListener() {
        OnNativeAdCardListener listener = nextListener;
        nextListener = null;
        return listener;
    }

    public void setOnNativeAdCardListener(OnNativeAdCardListener onNativeAdCardListener) {
        this.onNativeAdCardListener = onNativeAdCardListener;
    }

    private void downloading(Context context, String saveUrl, String name) {
        // The callback ignores state and progress and returns Unit only to satisfy the Kotlin
        // function type.
        IxtafenApkInstaller.INSTANCE.downloadApk(context, saveUrl, (state, progress) -> Unit.INSTANCE);
    }

    /**
     * Replaces the list contents in place, marks the ad of the shown page as current and rebinds
     * the cards.
     */
    private void loadData(Context context) {
        // configInfo is refreshed before allAd is read, so the list reflects current weights such
        // as the one reset by a click.
        configInfo.refresh(context);
        adInfoList.clear();
        adInfoList.addAll(configInfo.allAd(context));
        // The current page index may be past the end of the new list; then no entry is marked.
        if (adInfoList.size() > viewPager.getCurrentItem()) {
            AdInfo adInfo = adInfoList.get(viewPager.getCurrentItem());
            adInfo.isCurrentItem = true;
        }
        adapter.notifyDataSetChanged();
    }

    private void refresh(Context context) {
        loadData(context);
    }

    public static void safedkStartActivity(NativeAdCardActivity activity,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/ixtafen/ad/card/dialog/NativeAdCardActivity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is dropped without starting anything.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // onClose is called before the listener field is cleared, and the delayed select task
        // reads the field once for the same reason.
        if (onNativeAdCardListener != null) onNativeAdCardListener.onClose();
        adapter.onDestroy();
        adInfoList.clear();
        onNativeAdCardListener = null;
        lastAdId = null;
        IxtafenMessage.unregisterMessage(mMessageFactory);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the system destroys the activity without finish(), e.g. on a configuration
        // change; the new instance registers again in onCreate.
        IxtafenMessage.unregisterMessage(mMessageFactory);
    }

    /**
     * super is not called, so the back key leaves the carousel open.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽下退出
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.hasFocus = hasFocus;
        if (hasFocus && isFirstStart) {
            isFirstStart = false;
            // 处理广告间隔没有完全覆盖屏幕的问题
            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();
            // Side padding centers one card: (width − card width) / 2 in portrait, with the card
            // width taken as 1.7 times in landscape; e.g. width 1080 and card 600 give 240, width
            // 2000 and card 600 give (2000 − 1020) / 2 = 490.
            int minPadding = (int) ((width - (width < height ? getResources().getDimension(R.dimen.nac_native_item_width) : (getResources().getDimension(R.dimen.nac_native_item_width) * 1.7f))) / 2f);
            // ViewPager2's first child is its internal RecyclerView; padding it and turning
            // clipping off lets neighbour cards show at the sides.
            View view = viewPager.getChildAt(0);
            if (view instanceof RecyclerView) {
                view.setPadding(minPadding, 0, minPadding, 0);
                RecyclerView recyclerView = (RecyclerView) view;
                recyclerView.setClipToPadding(false);
                recyclerView.setClipChildren(false);
                view.requestLayout();
            }

            // Grows from the 0.8 scale and alpha set in onCreate to 1, with an overshoot tension
            // of 2.
            viewPager.animate().scaleX(1f).scaleY(1f).alpha(1f).setInterpolator(new OvershootInterpolator(2));
        }
        // 加载广告数据
        if (hasFocus) loadData(this);
        int currentItem = viewPager.getCurrentItem();
        if (!hasFocus) {
            if (adInfoList.size() > currentItem) {
                AdInfo ad = adInfoList.get(currentItem);
                // Losing focus clears the current flag of a type 0 card, and regaining focus sets
                // it again below.
                if (ad.getType() == 0) {
                    ad.isCurrentItem = false;
                    adapter.notifyItemChanged(currentItem);
                }
            }
        } else {
            if (adInfoList.size() > currentItem) {
                AdInfo adInfo = adInfoList.get(currentItem);
                // Reports a select if the current ad has changed since the last reported one;
                // lastAdId itself is left unchanged here.
                if (lastAdId != null && !adInfo.adId.equals(lastAdId)) {
                    if (onNativeAdCardListener != null) onNativeAdCardListener.onAdSelect(adInfo);
                }
                if (adInfo.getType() == 0) {
                    adInfo.isCurrentItem = true;
                    adapter.notifyItemChanged(currentItem);
                }
            }
            viewPager.requestTransform();
        }
    }

    private static class ScaleInTransformer implements ViewPager2.PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            // Pages beyond one page width away keep the smallest scale, 0.8, the same value the
            // formula reaches at ±1.
            if (position < -1 || position > 1) {
                page.setScaleX(0.8f);
                page.setScaleY(0.8f);
                return;
            }
            // 动画效果，动画参数需要修改可以自己修改
            float scale = Math.abs(1f - Math.abs(0.19999999f * position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }

    /**
     * Registered in onCreate and unregistered in both finish() and onDestroy, so messages reach
     * this instance only while it is shown.
     */
    private class MyMessageFactory extends MessageFactory {


        @Override
        public String onGetNameSpace() {
            return "IxtafenAdCard";
        }

        @Override
        public void onReceive(Message message) {
            // Only a "destroy" message in the "IxtafenAdCard" namespace closes the activity, and
            // only if it is not already finishing.
            if (message.getName().equals("destroy")) {
                if (!isFinishing()) {
                    mSaveInstanceShowing = false;
                    finish();
                }
            }
        }

    }
}
