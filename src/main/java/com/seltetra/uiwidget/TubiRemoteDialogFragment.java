/*
 * Keeps one lazily created dialog fragment and passes its content and lifecycle to a
 * DeviceRemoteImpl. The proxy is built in onCreate. initView adds the proxy's view under the
 * layout root, and onResume, onPause and onDismiss forward to the proxy after the base class has
 * handled them.
 */
package com.seltetra.uiwidget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seltetra.cast.R;

/**
 * The remote controller as a dialog: one shared instance that hands view creation, resume, pause
 * and dismiss to a DeviceRemoteImpl.
 */
public class TubiRemoteDialogFragment extends BaseCastDialogFragment {
    /**
     * Created once under the class lock in getInstance and not reset by this class, so each show
     * reuses the same fragment object.
     */
    static TubiRemoteDialogFragment sInstance;
    IDeviceRemoteProxy mDeviceRemoteProxy;

    public static TubiRemoteDialogFragment getInstance() {
        synchronized (TubiRemoteDialogFragment.class) {
            if (sInstance == null) {
                sInstance = new TubiRemoteDialogFragment();
            }
            return sInstance;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new proxy is made each time onCreate runs. It must exist before initView and the
        // lifecycle callbacks, which call it without a null check.
        mDeviceRemoteProxy = new DeviceRemoteImpl(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_remote_controller;
    }

    @Override
    public void initView(View rootView) {
        // The cast assumes the root of dialog_remote_controller is a ViewGroup. The proxy's view
        // is appended to it as a child.
        ViewGroup container = (ViewGroup) rootView;
        container.addView(mDeviceRemoteProxy.onCreateView(LayoutInflater.from(getActivity()), container));
    }

    @Override
    public void onResume() {
        super.onResume();
        mDeviceRemoteProxy.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDeviceRemoteProxy.onPause();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        mDeviceRemoteProxy.onDismiss(dialog);
    }
}
