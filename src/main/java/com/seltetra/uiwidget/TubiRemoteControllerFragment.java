/*
 * Hosts a remote control screen as a thin fragment shell. It forwards view creation, resume,
 * pause, key presses and play start to an IDeviceRemoteProxy created as DeviceRemoteImpl in
 * onCreate. The other lifecycle overrides only call the superclass.
 */
package com.seltetra.uiwidget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TubiRemoteControllerFragment extends Fragment {

    View rootView;
    IDeviceRemoteProxy mDeviceRemoteProxy;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that it exists before onCreateView and before the forwarded
        // lifecycle calls.
        mDeviceRemoteProxy = new DeviceRemoteImpl(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The proxy inflates and returns the whole view, so this fragment has no layout of its
        // own.
        return mDeviceRemoteProxy.onCreateView(inflater, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDeviceRemoteProxy != null) {
            mDeviceRemoteProxy.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDeviceRemoteProxy != null) {
            mDeviceRemoteProxy.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Forwards to the proxy's synControl; it does nothing if onCreate has not run yet.
     */
    public void startPlay() {
        if (mDeviceRemoteProxy != null) {
            mDeviceRemoteProxy.synControl();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The host forwards key codes here, and the return value tells whether the proxy handled the
     * key. Unlike the other forwards there is no null check, so onCreate must have run first.
     */
    public boolean onKeyDown(int keyCode) {
        return mDeviceRemoteProxy.onKeyDown(keyCode);
    }
}
