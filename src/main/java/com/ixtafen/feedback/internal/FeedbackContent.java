/*
 * Holds one feedback draft: the fixed app id, secret, version and tag, and the mutable reason,
 * scene and subtype choices, description, contact and copied screenshot files. Setting a higher
 * level of the choice chain clears the levels below it, so a scene or subtype picked under an
 * earlier parent is never sent with a new one. createBody turns all of it into the JSON body,
 * reading each screenshot file and base64-encoding it. The fields are volatile and the image list
 * synchronized so another thread can read what the UI thread sets.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** What a feedback sends: the chosen reason, scene and subtype, the texts and the screenshots. */
final class FeedbackContent {
    /**
     * The name goes into the body beside the data; the file is read only when createBody runs.
     */
    static final class ImageFile {
        final String name;
        final File file;

        ImageFile(String name, File file) {
            this.name = name;
            this.file = file;
        }
    }

    private final String appId;
    private final String appSecret;
    private final String appVersion;
    /** null, or "tips" for the tips dialog. */
    private final String tag;
    /**
     * Single adds and removes are locked by the wrapper; iteration needs the explicit lock taken
     * in createBody.
     */
    private final List<ImageFile> images = Collections.synchronizedList(new ArrayList<>());

    private volatile String typeId;
    private volatile String sceneId;
    private volatile String subtypeId;
    private volatile String description;
    private volatile String contact;

    /** An empty typeId means no reason chosen yet. */
    FeedbackContent(Context context, String appId, String appSecret, String appVersion, String typeId, String tag) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.appVersion = appVersion;
        // The dialogs pass the empty string for no reason, which becomes null here, so getTypeId
        // returns null and the body has no type_id.
        this.typeId = TextUtils.isEmpty(typeId) ? null : typeId;
        this.tag = tag;
    }

    String getTypeId() {
        return typeId;
    }

    /** Sets the reason; resetChoices drops the scene and subtype chosen under the previous one. */
    void typeId(String id, boolean resetChoices) {
        typeId = id;
        if (resetChoices) {
            sceneId = null;
            subtypeId = null;
        }
    }

    /** Sets the scene and drops the subtype chosen under the previous one. */
    void sceneId(String id) {
        sceneId = id;
        subtypeId = null;
    }

    void subtypeId(String id) {
        subtypeId = id;
    }

    void description(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    void contact(String contact) {
        this.contact = contact;
    }

    List<ImageFile> images() {
        return images;
    }

    String getAppId() {
        return appId;
    }

    String getAppSecret() {
        return appSecret;
    }

    /**
     * The JSON posted to the feedback API; absent values are left out. saveParam adds the device
     * parameters; the screenshots go base64-encoded.
     */
    String createBody(boolean saveParam, String identifier) throws IOException {
        try {
            // JSONObject.put with a null value removes the key, so unset fields are left out
            // rather than sent as JSON null; before a scene is picked the body has no scene_id.
            final JSONObject body = new JSONObject()
                    .put("app_id", appId)
                    .put("app_version", appVersion)
                    .put("type_id", typeId)
                    .put("scene_id", sceneId)
                    .put("subtype_id", subtypeId)
                    .put("description", description)
                    .put("contact", contact)
                    .put("tag", tag)
                    .put("identifier", identifier);
            final JSONArray imageArray = new JSONArray();
            // Holding the list's own lock keeps an add from another thread from breaking the loop;
            // the files are read while it is held.
            synchronized (images) {
                for (ImageFile image : images) {
                    // Each file is read whole into memory; NO_WRAP keeps the base64 text free of
                    // line breaks. A missing or unreadable file throws IOException out of
                    // createBody.
                    try (InputStream in = new FileInputStream(image.file)) {
                        imageArray.put(new JSONObject().put("name", image.name)
                                .put("data", Base64.encodeToString(Helper.readBytes(in), Base64.NO_WRAP)));
                    }
                }
            }
            body.put("images", imageArray);
            if (saveParam) {
                body.put("params", new JSONObject()
                        .put("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("os_version", Build.VERSION.RELEASE)
                        .put("sdk_int", Build.VERSION.SDK_INT)
                        .put("locale", Locale.getDefault().toLanguageTag()));
            }
            return body.toString();
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers handle only IOException.
            throw new IllegalStateException(e);
        }
    }
}
