package com.seltetra.uiwidget;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.seltetra.CastMediaInfo;
import com.seltetra.remote.CastSessionManager;

import org.cybergarage.upnp.Device;

/**
 * Opens the remote controller for a device picked in the device list.
 */
public class CastButton {

    /**
     * Selects the device's session and shows the remote with mediaInfo in its arguments under
     * "cast_media_info", where DeviceRemoteImpl.onResume reads it.
     */
    public static void showControler(FragmentActivity activity, Device device, CastMediaInfo mediaInfo) {
        CastSessionManager.getInstance().changeSelectDevice(device);
        TubiRemoteDialogFragment dialog = TubiRemoteDialogFragment.getInstance();
        Bundle bundle = new Bundle();
        bundle.putSerializable("cast_media_info", mediaInfo);
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "");
    }
}
