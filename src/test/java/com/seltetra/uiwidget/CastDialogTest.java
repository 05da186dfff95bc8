/*
 * Robolectric tests for CastAlertDialog and the dialog registry kept by CastSessionManager, run on
 * a bare FragmentActivity. Each test shows dialogs and runs the main looper with idle so the
 * fragment transactions commit. It then checks the views and the set of tags in getFragmentRef.
 * The first test checks texts, whether the cancel button shows, and the isCancel flag passed to
 * the click listener. The second checks which kinds of dismissal remove only the dialog's own
 * entry and which kind also closes every other registered dialog.
 */
package com.seltetra.uiwidget;

import static com.seltetra.CastTestSupport.idle;
import static com.seltetra.uiwidget.RemoteControllerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.seltetra.CastTestSupport;
import com.seltetra.cast.R;
import com.seltetra.remote.CastSessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: CastAlertDialog.startAlert and BaseCastDialogFragment's dismissal rules. */
@RunWith(RobolectricTestRunner.class)
public class CastDialogTest {
    /**
     * A new activity is built in setUp for each test, and every dialog is shown on its support
     * fragment manager.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, because the exact-set assertions on registered() need
        // the library to start each test with no entries left over.
        CastTestSupport.resetLibrary();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static boolean showing(DialogFragment f) {
        // The checks short-circuit, so getDialog() is read only once the fragment is added, and a
        // null dialog gives false rather than throwing.
        return f.isAdded() && f.getDialog() != null && f.getDialog().isShowing();
    }

    private static HashSet<String> registered() {
        // Copies the key set into a new HashSet, giving a snapshot that equals() can compare and
        // that later registry changes do not alter.
        return new HashSet<>(CastSessionManager.getInstance().getFragmentRef().keySet());
    }

    @Test
    public void startAlertShowsTextsAndButtonsAndReportsWhichButtonWasClicked() throws Exception {
        // Holds each click's isCancel flag in order. The final assertion expects [false, true]: OK
        // on the one-button dialog, then cancel on the two-button dialog.
        List<Boolean> clicks = new ArrayList<>();
        // The three-argument form has no cancel label, so btn_cancel is expected to be GONE.
        CastAlertDialog plain = CastAlertDialog.startAlert(activity, "Notice", "Body text");
        // The listener is set after startAlert returns and before idle lets the view be built and
        // a button be clicked.
        plain.setOnClickListener((isCancel, dlg) -> clicks.add(isCancel));
        // idle(200) lets the pending show transaction commit, so getView() below is not null.
        idle(200);
        View root = plain.getView();
        assertEquals("Notice", text(root, R.id.tip_tv));
        assertEquals("Body text", text(root, R.id.tv_msg));
        assertEquals(View.GONE, root.findViewById(R.id.btn_cancel).getVisibility());
        root.findViewById(R.id.btn_ok).performClick();
        idle(200);
        // Clicking OK alone dismisses the dialog, with no call to dismiss from the test.
        assertFalse(plain.isAdded());

        // Five-argument form: title, message, cancel label, then OK label.
        CastAlertDialog two = CastAlertDialog.startAlert(activity, "Retry?", "Weak", "Later", "Retry");
        two.setOnClickListener((isCancel, dlg) -> clicks.add(isCancel));
        idle(200);
        root = two.getView();
        assertEquals("Retry?", text(root, R.id.tip_tv));
        assertEquals(View.VISIBLE, root.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals("Later", text(root, R.id.btn_cancel));
        assertEquals("Retry", text(root, R.id.btn_ok));
        root.findViewById(R.id.btn_cancel).performClick();
        idle(200);
        assertFalse(two.isAdded());
        assertEquals(Arrays.asList(false, true), clicks);
    }

    @Test
    public void onlyANonManualDismissalOfANonLoadingDialogClosesTheOthers() throws Exception {
        CastLoadingDialog loading = CastLoadingDialog.startCastLoading(activity, "Wait", "Connecting");
        StepWifiModeDialog mode = new StepWifiModeDialog();
        mode.show(activity.getSupportFragmentManager(), "mode");
        CastAlertDialog alert = CastAlertDialog.startAlert(activity, "Notice", "Body");
        idle(200);
        // Each dialog is registered under its class's simple name.
        assertEquals(new HashSet<>(Arrays.asList("CastLoadingDialog", "StepWifiModeDialog", "CastAlertDialog")), registered());

        loading.dismiss(); // a loading dialog never closes the others
        idle(200);
        assertTrue(showing(mode) && showing(alert));
        // Dismissing the loading dialog removes only its own entry.
        assertEquals(new HashSet<>(Arrays.asList("StepWifiModeDialog", "CastAlertDialog")), registered());

        alert.getView().findViewById(R.id.btn_ok).performClick(); // manual: button
        idle(200);
        assertTrue(showing(mode));
        // A dismissal by button counts as manual, so only the alert's own key goes and the mode
        // dialog stays.
        assertEquals(new HashSet<>(Arrays.asList("StepWifiModeDialog")), registered());

        CastAlertDialog keyed = CastAlertDialog.startAlert(activity, "Notice", "Body");
        idle(200);
        // The back key is sent as a DOWN and UP pair, like a real press. Afterwards the mode
        // dialog still shows, so a key dismissal counts as manual too.
        keyed.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // manual: key
        keyed.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(200);
        assertFalse(showing(keyed));
        assertTrue(showing(mode));

        CastAlertDialog closing = CastAlertDialog.startAlert(activity, "Notice", "Body");
        idle(200);
        closing.dismiss(); // not manual: closes every other registered dialog
        idle(200);
        // The programmatic dismiss of the last alert removed the mode dialog and emptied the
        // registry.
        assertFalse(mode.isAdded());
        assertTrue(registered().isEmpty());
    }
}
