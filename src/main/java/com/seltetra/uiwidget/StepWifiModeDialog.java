/*
 * Offers the connection-mode step of device setup: Wi-Fi sets CastSessionManager's stepConfig.mode
 * to 0 and 4G sets it to 1, and then StepDeviceWiFiEditorFragment is added on top. On Android O
 * and later the 4G option is greyed out and its clicks are ignored. On earlier versions,
 * collection of the Wi-Fi list starts as soon as the view is set up.
 */
package com.seltetra.uiwidget;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltetra.cast.R;
import com.seltetra.remote.CastSessionManager;
import com.seltetra.remote.RemoteDevice;

public class StepWifiModeDialog extends BaseCastDialogFragment implements View.OnClickListener {
    @Override
    public int getLayoutId() {
        return R.layout.dialog_mode_select;
    }

    @Override
    public void initView(View view) {
        setTitle(getString(R.string.cast_set_connection), R.drawable.cast_ic_back);
        View btn_1 = view.findViewById(R.id.layout_1);
        View btn_2 = view.findViewById(R.id.layout_2);
        btn_1.setOnClickListener(this);
        btn_2.setOnClickListener(this);
        // From API 26 on, the 4G option is disabled and restyled. Below that, RemoteDevice starts
        // collecting the Wi-Fi list while the user is choosing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            btn_2.setEnabled(false);
            ImageView btn_4g = view.findViewById(R.id.btn_4g);
            btn_4g.setImageResource(R.drawable.cast_ic_step_n4g);
            TextView tv_mode = view.findViewById(R.id.tv_mode_4g);
            tv_mode.setTextColor(Color.parseColor("#EEEEEE"));

        } else {
            RemoteDevice.getInstance().collectWifilist();
        }

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.layout_1) {
            CastSessionManager.getInstance().stepConfig.mode = 0;
        } else if (viewId == R.id.layout_2) {//4G
            // Repeats the version check, so a click on the disabled 4G option neither sets a mode
            // nor opens the next step.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return;
            }
            CastSessionManager.getInstance().stepConfig.mode = 1;
        }
        // The editor is added on top of this dialog without dismissing it, so going back returns
        // to the mode choice.
        StepDeviceWiFiEditorFragment dialogFragment = new StepDeviceWiFiEditorFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, StepWifiModeDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }
}
