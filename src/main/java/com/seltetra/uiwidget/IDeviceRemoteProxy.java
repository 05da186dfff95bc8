package com.seltetra.uiwidget;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The remote controller's work, handed to it by the fragment that hosts it.
 */
public interface IDeviceRemoteProxy {
    void playNew(String name, String url);

    View onCreateView(LayoutInflater inflater, ViewGroup parent);

    String getPlayingUrl();

    boolean onKeyDown(int keyCode);

    void release();

    boolean startPlay(int playMode);

    void onDestroy();

    void onResume();

    void onDismiss(DialogInterface dialog);

    void synControl();

    void onPause();
}
