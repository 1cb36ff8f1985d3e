/*
 * Collects the static utilities the feedback screens share: locale lookup order and label
 * selection, dp, sp and px conversion, screen and theme queries, screenshot import and thumbnail
 * loading, hex digests, page inflation and switch animation, stream reading, keyboard hiding, and
 * a size-bounded bitmap map. The image helpers share one folder layout, feedback/images under the
 * app cache directory. There, screenshots are stored as files named by a given hash string and are
 * later decoded back at thumbnail size.
 */
package com.ixtafen.feedback.internal;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.LocaleList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.widget.NestedScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A class contains all static helper or tool methods.
 */
public final class Helper {
    private Helper() {
        // Throwing keeps the class from being instantiated, even through reflection.
        throw new AssertionError();
    }

    /**
     * Builds a lookup order of locale keys from the device locales, most preferred first. Each
     * locale before the first English one adds language-country, then zhCN for zh-CN, then the
     * bare language. The first English locale adds en and ends the list, and en is appended when
     * no locale is English. Example: zh-CN then en-US gives zh-CN, zhCN, zh, en; fr-FR alone gives
     * fr-FR, fr, en.
     */
    static List<String> getLocales(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        final List<Locale> locales = new ArrayList<>();
        final List<String> localeIds = new ArrayList<>();

        // Configuration.getLocales requires API level 24 or later.
        final LocaleList localeList = configuration.getLocales();
        for (int i = 0; i < localeList.size(); i++) {
            locales.add(localeList.get(i));
        }

        boolean isOk = false;
        for (Locale locale : locales) {
            final String language = locale.getLanguage();
            final String country = locale.getCountry();

            if ("en".equals(language)) {
                isOk = true;
                localeIds.add("en");
                break;
            }

            // A locale with no country yields a key ending in a dash, such as fr-.
            localeIds.add(language + '-' + country);
            if ("zh".equals(language) && "CN".equals(country)) {
                localeIds.add("zhCN");
            }

            localeIds.add(language);
        }
        if (!isOk) {
            localeIds.add("en");
        }

        return localeIds;
    }

    /**
     * Returns the label for the first locale key present in the map, so the order from getLocales
     * decides precedence; returns null when nothing matches, including for an empty list.
     */
    static String getText(List<String> locales, Map<String, String> labels) {
        for (String locale : locales) {
            final String label = labels.get(locale);
            if (label != null) {
                return label;
            }
        }
        return null;
    }

    /**
     * Convert dp to px.
     *
     * @param context  Context.
     * @param dipValue dp value.
     * @return px value.
     */
    public static int dip2px(Context context, float dipValue) {
        // Adding 0.5 before the cast rounds to the nearest integer for positive values; for
        // example, 3dp at density 1.5 is 4.5 + 0.5 = 5.0, giving 5.
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Convert px to dp.
     *
     * @param context Context.
     * @param pxValue px value.
     * @return dp value.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5F);
    }

    /**
     * Convert sp to px.
     *
     * @param context Context.
     * @param spValue sp value.
     * @return px value.
     */
    public static int sp2px(Context context, float spValue) {
        // Uses scaledDensity, which includes the user's font scale, so the result changes with the
        // system text size setting.
        return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }

    /**
     * Convert px to sp.
     *
     * @param context Context.
     * @param pxValue px value.
     * @return sp value.
     */
    public static int px2sp(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }

    /**
     * Get app screen width.
     *
     * @param activity Activity.
     * @return Screen width.
     */
    public static int getAppScreenWidth(Activity activity) {
        // Reads the display metrics of the activity's resources instead of asking the window
        // manager, unlike the Window overloads below.
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Get app screen height.
     *
     * @param activity Activity.
     * @return Screen height.
     */
    public static int getAppScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Get app screen width.
     *
     * @param window The window of app.
     * @return Screen width.
     */
    public static int getAppScreenWidth(Window window) {
        Point outSize = new Point();
        // Display.getSize reports the area available to the app, which can be smaller than the
        // physical display.
        window.getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize.x;
    }

    /**
     * Get app screen height.
     *
     * @param window The window of app.
     * @return Screen height.
     */
    public static int getAppScreenHeight(Window window) {
        Point outSize = new Point();
        window.getWindowManager().getDefaultDisplay().getSize(outSize);
        return outSize.y;
    }

    /**
     * Check if current app is running on a big screen device, eg tablet device.
     *
     * @param context Context.
     * @return True for running on a big screen device. Otherwise false.
     */
    public static boolean isSW600dp(Context context) {
        // 600dp is the common smallest-width threshold for tablet-sized layouts.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Resolve full attribute values form theme.
     *
     * @param context     Context.
     * @param attributeId Attribute id.
     * @return Attribute value.
     */
    public static TypedValue resolveAttribute(Context context, int attributeId) {
        TypedValue typedValue = new TypedValue();
        // Passing true follows references, so an attribute that points at a colour resource yields
        // the final value; null comes back when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attributeId, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /**
     * Resolve certain attribute values form theme.
     *
     * @param context      Context.
     * @param attributeId  Attribute id.
     * @param defaultValue Default value.
     * @return Attribute data.
     */
    public static int resolveAttributeColor(Context context, int attributeId, int defaultValue) {
        TypedValue typedValue = resolveAttribute(context, attributeId);
        // data holds a packed colour only when the resolved value is a colour; any other type
        // returns its raw data unchanged.
        return typedValue == null ? defaultValue : typedValue.data;
    }

    /**
     * Decodes the image at uri, writes the decoded image as a PNG to out, and returns a thumbnail
     * at most 64dp wide that keeps the aspect ratio. Returns null when the content cannot be
     * decoded as an image. The uri is opened twice because the first pass reads only the
     * dimensions.
     */
    public static Bitmap copyBitmapToCache(Context context, Uri uri, File out) throws IOException {
        final ContentResolver resolver = context.getContentResolver();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
            // Integer division: images up to 2799px on the longest side get 0 or 1 and decode at
            // full size, while larger ones are downscaled; 4000px gives 5200 / 2000 = 2 and 6000px
            // gives 3. BitmapFactory treats values below 1 as 1 and may round others down to a
            // power of two.
            options.inSampleSize = (Math.max(options.outWidth, options.outHeight) + 1200) / 2000; // bias 1200px.
            options.inJustDecodeBounds = false;
        }

        try (InputStream input = resolver.openInputStream(uri)) {
            final Bitmap source = BitmapFactory.decodeStream(input, null, options);
            if (source == null) return null; // not an image

            try (FileOutputStream cacheOut = new FileOutputStream(out)) {
                // The cached file holds the sampled image, not the original bytes; PNG is
                // lossless, so the quality value 100 is ignored.
                source.compress(Bitmap.CompressFormat.PNG, 100, cacheOut);
            }

            // Example: at density 2 the cap is 128px, so a 1000x750 source gives width 128 and
            // height 750 / (1000 / 128) = 96. Sources narrower than the cap keep their own width.
            final int width = Math.min(dip2px(context, 64), source.getWidth());
            final int height = (int) (source.getHeight() / ((float) source.getWidth() / width)) ;

            final Bitmap target = Bitmap.createScaledBitmap(source, width, height, true);
            // The decoded source is released here unless it is itself the thumbnail (no scaling
            // needed); the caller owns the returned thumbnail.
            if (target != source) source.recycle();
            return target;
        }
    }

    /**
     * Reads a cached screenshot by name from the images folder and decodes it at roughly thumbnail
     * width; returns null when no such file exists. Unlike feedbackSnapshotImageFile with
     * checkFolder true, this never creates the folder.
     */
    public static Bitmap loadFeedbackSnapshotImage(Context context, String name) throws IOException {
        final File file = feedbackSnapshotImageFile(context, name, false);
        if (!file.exists()) return null;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        try (InputStream input = new FileInputStream(file)) {
            BitmapFactory.decodeStream(input, null, options);
            // Integer ratio of the width to 64dp; for a 1080px-wide file at density 2 that is 1080
            // / 128 = 8. Images narrower than 64dp give 0, which BitmapFactory treats as 1.
            options.inSampleSize = options.outWidth / dip2px(context, 64);
            options.inJustDecodeBounds = false;
        }

        try (InputStream input = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }

    /**
     * Hashes the bytes with the named MessageDigest algorithm. An unknown algorithm name is
     * rethrown as an unchecked exception, and null arguments throw NullPointerException.
     */
    public static byte[] encode(String algorithm, byte[] bytes) {
        Objects.requireNonNull(algorithm);
        Objects.requireNonNull(bytes);

        MessageDigest algorithmInstance;

        try {
            algorithmInstance = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return algorithmInstance.digest(bytes);
    }

    public static String md5(byte[] bytes) {
        // Hex form of the MD5 digest: 16 bytes become 32 lowercase characters.
        return toHexString(encode("MD5", bytes));
    }

    public static File feedbackFolder(Context ctx) {
        return new File(ctx.getCacheDir(), "feedback");
    }

    public static File feedbackImageFolder(Context ctx) {
        return new File(feedbackFolder(ctx), "images");
    }

    /**
     * With checkFolder true, the images folder is created first, replacing any plain file at that
     * path; otherwise the path is built without touching the disk. Both branches give the same
     * path.
     */
    public static File feedbackSnapshotImageFile(Context ctx, String hash, boolean checkFolder) {
        Objects.requireNonNull(hash);
        return checkFolder ? new File(checkFeedbackFolder(ctx), hash) : new File(feedbackImageFolder(ctx), hash);
    }

    /**
     * Moves the old page out with OUT_TO_START and the new one in with IN_FROM_END, both with the
     * same 200 argument. The old page is removed from parent only in the callback of its
     * animation. With no old page, nothing is animated.
     */
    static void switchAnim(Page<?> oldPage, Page<?> nextPage, ViewGroup parent) {
        if (oldPage == null) return;

        ViewAnimLiteUtils.rtlPopupAnim(oldPage.self(), ViewAnimLiteUtils.OUT_TO_START, 200, () -> parent.removeView(oldPage.self()));
        ViewAnimLiteUtils.rtlPopupAnim(nextPage.self(), ViewAnimLiteUtils.IN_FROM_END, 200);
    }

    /**
     * Inflates layoutId without attaching it, then adds it to parent. In landscape with
     * checkOrientation set, the page is wrapped in a new NestedScrollView so it can scroll, and
     * that wrapper is what parent holds. The returned view is always the page itself through an
     * unchecked cast to V, so a layout whose root is not a Page fails with ClassCastException
     * where the caller uses the result.
     */
    static <V extends Page<? extends View>> V inflatePage(LayoutInflater inflater, ViewGroup parent, int layoutId, boolean checkOrientation) {
        final View target = inflater.inflate(layoutId, parent, false);
        if (target.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && checkOrientation) {
            final NestedScrollView scrollView = new NestedScrollView(inflater.getContext());
            scrollView.addView(target);
            parent.addView(scrollView);
        } else {
            parent.addView(target);
        }

        return (V) target;
    }

    /**
     * Reads until end of stream in 2048-byte chunks and returns all the bytes; input is left open.
     */
    static byte[] readBytes(InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[2048];

        for (int len; (len = input.read(buffer, 0, buffer.length)) != -1; ) {
            output.write(buffer, 0, len);
        }

        return output.toByteArray();
    }

    public static void hideKeyboard(View view) {
        // Any exception is caught and printed, so hiding the keyboard never passes a failure to
        // the caller.
        try {
            final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) return;

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Insertion-ordered map that drops its oldest entry whenever a put pushes the size past
     * inMaxCacheSize; evicted bitmaps are not recycled. Example: with a limit of 2, putting a, b
     * and c leaves b and c.
     */
    public static Map<String, Bitmap> newBitmapCache(int inMaxCacheSize) {
        return new LinkedHashMap<String, Bitmap>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > inMaxCacheSize;
            }
        };
    }

    /**
     * Returns the images folder after making sure it exists as a directory; a plain file at that
     * path is deleted first.
     */
    private static File checkFeedbackFolder(Context ctx) {
        final File imageFolder = feedbackImageFolder(ctx);
        if (imageFolder.isDirectory()) {
            return imageFolder;
        }

        if (imageFolder.exists()) imageFolder.delete();
        imageFolder.mkdirs();
        return imageFolder;
    }

    private static String toHexString(byte[] bytes) {
        if (bytes.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bytes) {
            // 0xFF & b maps the signed byte to 0..255, so negative bytes do not produce an ffffff
            // prefix.
            String temp = Integer.toHexString(0xFF & b);
            // Bytes below 0x10 give a single hex digit, so a zero is prepended; for example, 0x0a
            // becomes 0a.
            if (temp.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(temp);
        }
        return stringBuilder.toString();
    }
}
