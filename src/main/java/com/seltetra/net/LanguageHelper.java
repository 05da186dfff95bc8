/*
 * Returns the language code of the context's current configuration locale, for example "en".
 */
package com.seltetra.net;

import android.content.Context;

public class LanguageHelper {
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }
}
