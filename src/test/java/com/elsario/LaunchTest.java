/*
 * Checks what MainActivity shows at start. It holds the launch screen for the launch timer and
 * then moves to LOGIN. Without Play services an error dialog shows, and dismissing it finishes the
 * activity. Without a network an alert offers Wi-Fi settings or a recheck. App.launch prepares
 * network and Play services on the Robolectric device before building the activity.
 */
package com.elsario;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.TextView;

import com.elsario.kaliviapackage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.elsario.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutSavedLoginTheLoginScreenFollowsTheLaunchTimer() {
        MainActivity activity = launch(true, true);
        // The switch comes between 1000 and 1500 ms of idle main looper time, so LAUNCH still
        // shows at 1000 and LOGIN shows at 1500.
        idleFor(1000);
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        idleFor(500);
        assertEquals("LOGIN", activity.getDisplayedFragment());
        assertEquals("1.0", activity.getAppVersion());
    }

    @Test
    public void missingPlayServicesShowTheirErrorDialogWhoseDismissalClosesTheApp() {
        MainActivity activity = launch(true, false);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        idleFor(1500);
        // While the Play services dialog is up the timer does not move the app past LAUNCH.
        assertEquals("LAUNCH", activity.getDisplayedFragment());
        dialog.dismiss();
        // idleFor(0) runs what the dismissal posted to the main looper, after which the activity
        // is finishing.
        idleFor(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheAlertOpensWifiSettingsOrChecksAgain() {
        MainActivity activity = launch(false, true);
        Dialog alert = latestDialog();
        assertEquals(activity.getString(R.string.launch_no_internet), ((TextView) alert.findViewById(R.id.tv_alert)).getText().toString());
        // bt_right starts the system Wi-Fi settings screen.
        alert.findViewById(R.id.bt_right).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is restored before bt_left is pressed, so the recheck finds it, closes the
        // alert and lets the timer lead on to LOGIN.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        alert.findViewById(R.id.bt_left).performClick();
        assertFalse(alert.isShowing());
        idleFor(1500);
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }
}
