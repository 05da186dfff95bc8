/*
 * Shows one UPnP device in a dialog. start adds the fragment, and the caller then hands over the
 * device through setDevice. initView fills in the friendly name, formats the SSID that
 * RemoteDevice reports into the cast_label_device_wifi string, and wires the disconnect button,
 * which calls RemoteDevice.disConnectDeviceWifi and closes the dialog.
 */
package com.seltetra.uiwidget;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.seltetra.cast.R;
import com.seltetra.remote.RemoteDevice;

import org.cybergarage.upnp.Device;

/**
 * A device's name and Wi-Fi SSID, with a button that sends the device back to its own AP.
 */
public class DeviceDetailFragment extends BaseCastDialogFragment {
    /**
     * Kept only in memory, not in the arguments. initView dereferences it, so setDevice must be
     * called before the view is built.
     */
    private Device mDevice;

    /**
     * Committed with state loss allowed; setDevice on the result is read when the view is built.
     */
    public static DeviceDetailFragment start(FragmentActivity activity) {
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, DeviceDetailFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        return fragment;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_device_detail;
    }

    @Override
    public void initView(View root) {
        setTitle(getString(R.string.cast_device_detail), R.drawable.cast_ic_back);
        ((TextView) root.findViewById(R.id.tv_device_name)).setText(mDevice.getFriendlyName());
        ((TextView) root.findViewById(R.id.tv_wifi_ssid)).setText(
                getString(R.string.cast_label_device_wifi, RemoteDevice.getInstance().getDeviceWifiSSID(mDevice)));
        root.findViewById(R.id.btn_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss so the base dialog's flag is already true while the dismissal
                // runs.
                handAction = true;
                RemoteDevice.getInstance().disConnectDeviceWifi(getActivity(), mDevice);
                // Runs after disConnectDeviceWifi returns, so the dialog closes whatever that call
                // does.
                dismiss();
            }
        });
    }
}
