/*
 * Builds the encoded data payload for SDK requests. Device and app fields are gathered from the
 * SDK's context, the caller's entries are merged over them, and the result is written as JSON. Its
 * UTF-8 bytes are then passed to ParamEncoder. Any exception along the way is logged and gives
 * null instead of a payload.
 */
package com.seltetra.net;

import android.content.Context;

import com.seltetra.sdk.MemoTVCastSDK;
import com.seltetra.utils.ManifestUtils;
import com.seltetra.utils.TestXlog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestParams {

    /**
     * putAll runs after the common fields are collected, so caller values win on key clashes; for
     * example, passing "lang" with "fr" replaces the device language.
     */
    public static String encodeParams(Map<String, String> data) {
        try {
            Map<String, String> commonParams = collectCommonParams();
            if (data != null) {
                commonParams.putAll(data);
            }
            JSONObject jsonParams = new JSONObject();

            Set<Map.Entry<String, String>> keys = commonParams.entrySet();
            for (Map.Entry<String, String> entry : keys) {
                // An entry that JSONObject rejects is skipped and only printed; the remaining
                // entries are still encoded.
                try {
                    jsonParams.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String jsonText = jsonParams.toString();

            // Logs the JSON before encoding, including every common field.
            TestXlog.i("dev-params", "params = " + jsonText);

            byte[] bytes = jsonText.getBytes("utf-8");
            return ParamEncoder.encode(bytes);
        } catch (Exception e) {
            TestXlog.i("dev-params", "Exception = " + e.toString());
        }
        return null;
    }

    private static Map<String, String> collectCommonParams() {
        Map<String, String> params = new HashMap<>();
        Context context = MemoTVCastSDK.getInstance();
        // Without the SDK context no common fields are added, so the payload holds only the
        // caller's entries.
        if (context == null) {
            return params;
        }
        String androidId = ManifestUtils.getAndroidId(context);
        String pk = ManifestUtils.getPackageName(context);
        // Appending an empty string turns the numeric version code into text for the String map.
        String versionCode = ManifestUtils.getVersionCode(context) + "";
        String lang = LanguageHelper.getLanguage(context);
        String signInfo = ManifestUtils.getAppSignature(context);
        // A fixed value sent under cast_sdk_vercode, independent of the host app's own vercode.
        String castVersionCode = "30020";
        params.put("b2", androidId);
        params.put("p3", pk);
        params.put("vercode", versionCode);
        params.put("lang", lang);
        params.put("md5", signInfo);
        params.put("cast_sdk_vercode",castVersionCode);
        return params;
    }
}
