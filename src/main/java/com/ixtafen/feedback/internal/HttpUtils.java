/*
 * Talks to the feedback backend through the given HttpClient. Submitting feedback first exchanges
 * the app id and secret for a bearer token, then posts the feedback body with it. Reason and tip
 * trees are fetched as JSON from the CDN base. The reason tree is parsed in three levels, reasons
 * holding scenes holding subtypes, each carrying an id, an input flag and a map of localized
 * descriptions.
 */
package com.ixtafen.feedback.internal;

import android.util.Log;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpUtils {
    static final String BASE_URL = "https://api.vendor.example/v2";
    static final String CDN_BASE_URL = "https://cdn.vendor.example";

    private HttpUtils() {
        throw new AssertionError();
    }

    /**
     * Returns true only when auth yields an access token and the feedback post answers 200 with a
     * body that has no error object; every other outcome returns false, while an IOException from
     * the client propagates. The identifier is passed to EasProUtil.setUserProperty before any
     * request is made.
     */
    static boolean feedback(HttpClient httpClient, FeedbackContent content,
                            boolean saveParam, String identifier) throws IOException {
        final String url = BASE_URL + "/feedback";
        final String authUrl = BASE_URL + "/auth";
        EasProUtil.setUserProperty("identifier", identifier);
        final HttpClient.Response response = httpClient.post(authUrl, "{\"app_id\": \"" + content.getAppId() + "\",\"app_secret\": \"" + content.getAppSecret() + "\"}");
        String accessToken;
        if (response.body == null) {
            return false;
        }
        // Auth success is judged from the body alone: an error object or an unparsable body
        // returns false, otherwise data.access_token becomes the token.
        try {
            final JSONObject jsonObj = new JSONObject(response.body);
            final JSONObject error = jsonObj.optJSONObject("error");
            if (error != null) {
                Log.i("feedback", "【auth】error:code=" + error.optInt("status", 0) + ",message=" + error.optString("message"));
                return false;
            }
            accessToken = jsonObj.getJSONObject("data").getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // The token travels as a Bearer Authorization header; saveParam and identifier shape the
        // request body through createBody.
        final HttpClient.Response feedbackResp = httpClient.post(url,
                content.createBody(saveParam, identifier),
                new ArrayMap<String, String>() {{
                    put("Authorization", "Bearer " + accessToken);
                }});
        if (feedbackResp.code != 200) {
            // Feedback failed.
            return false;
        }

        if (feedbackResp.body == null) {
            return false;
        }
        try {
            final JSONObject error = new JSONObject(feedbackResp.body).optJSONObject("error");
            if (error != null) {
                Log.i("feedback", "【feedback】error:code=" + error.optInt("status", 0) + ",message=" + error.optString("message"));
                return false;
            }
            Log.i("feedback", "【feedback】body=" + feedbackResp.body);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    static List<FeedbackReason> reasons(HttpClient client, String appId) throws IOException {
        return requestOnline(client, appId, "feedback.json");
    }

    static List<FeedbackReason> tips(HttpClient client, String appId) throws IOException {
        return requestOnline(client, appId, "feedback_tips.json");
    }

    /**
     * Fetches CDN_BASE_URL/apps/appId/file and parses the response as a JSON array. A non-200 code
     * or a null body returns an empty list, while malformed JSON returns whatever was parsed
     * before the error.
     */
    private static List<FeedbackReason> requestOnline(HttpClient client, String appId, String file) throws IOException {
        final String url = CDN_BASE_URL + "/apps/" + appId + "/" + file;

        final HttpClient.Response response = client.get(url);
        final List<FeedbackReason> reasons = new ArrayList<>();

        if (response.code != 200) {
            // Failed to request online.
            return reasons;
        }

        if (response.body == null) {
            return reasons;
        }
        try {
            getReasons(reasons, new JSONArray(response.body));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reasons;
    }

    /**
     * Each entry needs id and locales, or a JSONException stops parsing; input defaults to false
     * through optBoolean. A reason is added before its children are parsed, so a failure inside
     * its children still leaves that reason in the list.
     */
    private static void getReasons(List<FeedbackReason> reasons, JSONArray reasonsArray) throws JSONException {
        for (int i = 0; i < reasonsArray.length(); i++) {
            JSONObject reasonObject = reasonsArray.getJSONObject(i);
            String id = reasonObject.getString("id");
            boolean input = reasonObject.optBoolean("input");
            FeedbackReason reason = new FeedbackReason(id, input);
            JSONObject locale = reasonObject.getJSONObject("locales");
            toStringMap(reason.getDescriptions(), locale);
            reasons.add(reason);
            if (reasonObject.has("children")) {
                getScenes(reason, reasonObject.getJSONArray("children"));
            }
        }
    }

    private static void getScenes(FeedbackReason reason, JSONArray scenesArray) throws JSONException {
        for (int i = 0; i < scenesArray.length(); i++) {
            JSONObject sceneObject = scenesArray.getJSONObject(i);
            String id = sceneObject.getString("id");
            boolean input = sceneObject.optBoolean("input");
            // A scene whose id is others always accepts input, whatever its input flag says.
            FeedbackReason.Scene scene = new FeedbackReason.Scene(id, "others".equals(id) || input);
            JSONObject locale = sceneObject.getJSONObject("locales");
            toStringMap(scene.getDescriptions(), locale);
            reason.getScenes().add(scene);
            if (sceneObject.has("children")) {
                getSubTypes(scene, sceneObject.getJSONArray("children"));
            }
        }
    }

    private static void getSubTypes(FeedbackReason.Scene scene, JSONArray subtypesArray) throws JSONException {
        for (int i = 0; i < subtypesArray.length(); i++) {
            JSONObject subtypeObject = subtypesArray.getJSONObject(i);
            String id = subtypeObject.getString("id");
            boolean input = subtypeObject.optBoolean("input");
            // As with scenes, a subtype whose id is others always accepts input.
            FeedbackReason.Subtype subtype = new FeedbackReason.Subtype(id, "others".equals(id) || input);
            JSONObject locale = subtypeObject.getJSONObject("locales");
            toStringMap(subtype.getDescriptions(), locale);
            scene.getSubtypes().add(subtype);
        }
    }

    /**
     * Copies each locale key with its string value; getString coerces non-string values, and keys
     * already in map are overwritten.
     */
    private static void toStringMap(Map<String, String> map, JSONObject locale) throws JSONException {
        final Iterator<String> keys = locale.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, locale.getString(key));
        }
    }
}
