/*
 * Robolectric test of CastContext.checkPermission. With location off and no permissions, it must
 * request both location permissions and show the GPS notice. Once both permissions are granted and
 * location is set to high accuracy, it must do neither. setUp resets the library and points the
 * host options at DeviceWifiSetupTest.Options before each test.
 */
package com.seltetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.seltetra.uiwidget.DeviceWifiSetupTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: CastContext.checkPermission asks for location and shows the GPS notice. */
@RunWith(RobolectricTestRunner.class)
public class CastContextPermissionTest {
    @Before
    public void setUp() throws Exception {
        CastTestSupport.resetLibrary();
        CastTestSupport.setHostOptionsProvider(DeviceWifiSetupTest.Options.class.getName());
    }

    /**
     * Writes LOCATION_MODE into the application's shadowed secure settings, so each phase can
     * choose whether location counts as off.
     */
    private static void locationMode(int mode) {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    @Test
    public void checkPermissionRequestsMissingLocationAndShowsGpsNoticeOnlyWhenLocationIsOff() {
        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastContext.getSharedInstance(activity).checkPermission(activity);
        // assertArrayEquals also checks order: fine location first, then coarse.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Application need you open GPS.", shadowOf(notice).getMessage().toString());

        // Second phase: grants both permissions on the application and turns location on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A fresh activity, so that getLastRequestedPermission reflects only this call and not the
        // first activity's request.
        FragmentActivity granted = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CastContext.getSharedInstance(granted).checkPermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
        // The same dialog is still the latest, which means the second check showed no new notice.
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }
}
