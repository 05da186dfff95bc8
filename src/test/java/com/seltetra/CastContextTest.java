/*
 * Checks CastContext's shared instance and its location notice under Robolectric. setUp resets the
 * library statics and writes manifest meta-data naming HostProvider before building an activity,
 * so the first getSharedInstance reads that provider. The first test then shows that a provider
 * registered at runtime replaces it on the same instance. The second toggles the secure
 * LOCATION_MODE setting to show the notice dialog appears only when location is off.
 */
package com.seltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 1 and 2 (GPS notice): the manifest's OptionsProvider and checkLocationSwitch.
 */
@RunWith(RobolectricTestRunner.class)
public class CastContextTest {
    private Activity activity;

    /**
     * The library gets this only as a class name through manifest meta-data written in setUp, so
     * it is a public static nested class with a public no-argument constructor.
     */
    public static class HostProvider implements OptionsProvider {
        public HostProvider() {
        }

        @Override
        public CastOptions getCastOptions(Context context) {
            return new CastOptions.Builder().setReceiverApplicationId("host-app-id").build();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resetting first leaves sCastContext null, so the next getSharedInstance builds a fresh
        // context that reads the meta-data written on the following line.
        CastTestSupport.resetLibrary();
        CastTestSupport.setHostOptionsProvider(HostProvider.class.getName());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void sharedInstanceLoadsManifestProviderAndRegisteredOneReplacesIt() {
        CastContext cast = CastContext.getSharedInstance(activity);
        assertEquals("host-app-id", cast.getAppid());
        // The context held is the application, not the activity passed in.
        assertSame(RuntimeEnvironment.getApplication(), cast.getContext());

        // Registering a provider does not make a new instance: the same object comes back and its
        // app id now comes from the registered provider.
        cast.registerCastOptionProvider(c -> new CastOptions.Builder().setReceiverApplicationId("registered").build());
        assertSame(cast, CastContext.getSharedInstance(activity));
        assertEquals("registered", cast.getAppid());
    }

    @Test
    public void checkLocationSwitchShowsGpsNoticeOnlyWhenLocationIsOff() {
        CastContext cast = CastContext.getSharedInstance(activity);
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        cast.checkLocationSwitch(activity);
        cast.checkLocationSwitch(activity, Color.RED);
        // With location on, neither overload shows a dialog, so the shadow has recorded no alert
        // dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        cast.checkLocationSwitch(activity);
        AlertDialog plain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application need you open GPS.", message(plain).getText().toString());

        // The coloured overload builds a new dialog rather than restyling the last one: same text,
        // with the message view tinted red.
        cast.checkLocationSwitch(activity, Color.RED);
        AlertDialog colored = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(plain, colored);
        assertEquals("Application need you open GPS.", message(colored).getText().toString());
        assertEquals(Color.RED, message(colored).getCurrentTextColor());
    }

    /**
     * Finds the platform message view of a shown AlertDialog; the cast is needed because
     * findViewById returns a plain View here.
     */
    private static TextView message(AlertDialog dialog) {
        return (TextView) dialog.findViewById(android.R.id.message);
    }
}
