/*
 * Supplies the CastOptions that CastContext reads its receiver app id from.
 */
package com.seltetra;

import android.content.Context;

public interface OptionsProvider {

    /**
     * 投屏配置
     */
    public CastOptions getCastOptions(Context context);
}
