/*
 * Declares a click callback reporting whether cancel was chosen.
 */
package com.seltetra.uiwidget;

import android.app.DialogFragment;

public interface CastAlertCallback {
    void onClick(boolean cancel, DialogFragment fragment);
}
