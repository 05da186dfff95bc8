package com.seltetra.net;

import android.util.Base64;

/**
 * URL-safe Base64, so the payload can go into a URL as it is.
 */
public class ParamEncoder {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
