package com.seltetra.example;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.seltetra.CastContext;
import com.seltetra.CastMediaInfo;
import com.seltetra.CastOptions;
import com.seltetra.OptionsProvider;
import com.seltetra.cast.R;
import com.seltetra.uiwidget.MiniController;
import com.seltetra.uiwidget.SelectCastDeviceDialog;

/**
 * Example host app screen: sets up CastContext, starts the cast work, shows the mini controller
 * bar and opens the device picker with the media to cast.
 */
public class ExampleHostActivity extends FragmentActivity {

    /**
     * Named in the host manifest's meta-data com.seltetra.android.cast.sdk.OPTIONS_PROVIDER_CLASS_NAME.
     */
    public static class ExampleOptionsProvider implements OptionsProvider {
        @Override
        public CastOptions getCastOptions(Context context) {
            return new CastOptions.Builder().setReceiverApplicationId("example-app").build();
        }
    }

    public static final CastMediaInfo sMedia = new CastMediaInfo.Builder()
            .setPlayUrl("http://media.example.com/big-buck-bunny.mp4")
            .setVideoName("Big Buck Bunny")
            .setNew(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout parent = new FrameLayout(this);
        View bar = getLayoutInflater().inflate(R.layout.cast_mini_controller, parent, false);
        parent.addView(bar);
        setContentView(parent);

        CastContext castContext = CastContext.getSharedInstance(this);
        castContext.getCastSessionManager().prepareCastWork(this);
        MiniController.getInstance().setViews(bar, parent);
        MiniController.getInstance().onCreate(this);
    }

    /**
     * What the host's cast button does.
     */
    public void openDevicePicker() {
        SelectCastDeviceDialog.showSelectCastDeviceDialog(this, getString(R.string.cast_select_device_title), -1, sMedia);
    }
}
