/*
 * Exercises push handling by starting the app's services directly with the intents Play services
 * would send: GcmIntentService with a receive message and GcmIDListenerService with a token
 * refresh. The tests check three things. A message posts notification id 1 with its title and
 * subtitle and shows the subtitle in an alert. A message that arrives while the activity is paused
 * waits and shows only at the next resume, and not again after it. A refresh sends the new
 * instance ID token to the backend for the saved number.
 */
package com.elsario;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elsario.kaliviapackage.R;
import com.elsario.push.GcmIDListenerService;
import com.elsario.push.GcmIntentService;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.elsario.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Starts the app's GCM listener with a message, as Play services would. */
    private static void deliver(String title, String subtitle) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender").putExtra("title", title).putExtra("subtitle", subtitle);
        // create then startCommand run onCreate and onStartCommand synchronously on the test
        // thread, so the notification exists once this returns.
        Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
    }

    private static String alertText() {
        return ((TextView) latestDialog().findViewById(R.id.tv_alert)).getText().toString();
    }

    @Test
    public void aMessageWithTheAppInFrontShowsNotificationOneAndTheAlert() {
        MainActivity activity = launchTo("LOGIN");
        deliver("Ταξί", "Το ταξί έφτασε");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Ταξί", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Το ταξί έφτασε", notification.extras.getString(Notification.EXTRA_TEXT));
        // The in-app alert shows the subtitle, not the title.
        assertEquals("Το ταξί έφτασε", alertText());
    }

    @Test
    public void aMessageWhilePausedIsShownOnceAtTheNextResume() {
        MainActivity activity = launchTo("LOGIN");
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        Dialog before = latestDialog();
        deliver("Ταξί", "Ο οδηγός σας περιμένει");
        // assertSame proves that no new dialog was created while the activity was paused.
        assertSame(before, latestDialog());
        host.callActivityOnResume(activity);
        assertEquals("Ο οδηγός σας περιμένει", alertText());
        Dialog shown = latestDialog();
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
        // A second pause and resume creates no new dialog, so the held message is not shown twice.
        assertSame(shown, latestDialog());
    }

    @Test
    public void aTokenRefreshSendsTheNewTokenWithTheSavedLogin() throws Exception {
        MainActivity activity = signUp("6900000030", "yannis@example.com");
        waitUntil(() -> backend.tokenOf("306900000030") != null);
        String old = backend.tokenOf("306900000030");
        // The instance ID forgets its token, so the next one is new.
        activity.getSharedPreferences("InstanceID", Context.MODE_PRIVATE).edit().clear().commit();
        // The refresh intent starts GcmIDListenerService; the next wait allows up to 400 tries of
        // 25 ms for the backend's token to change.
        Robolectric.buildService(GcmIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        waitUntil(() -> !old.equals(backend.tokenOf("306900000030")));
        // The token the backend holds must equal the one InstanceID now returns for the app's
        // sender id.
        assertEquals(InstanceID.getInstance(activity).getToken("YOUR_GCM_SENDER_ID", "GCM", null), backend.tokenOf("306900000030"));
    }
}
