/*
 * Drives MainActivity through sign-up, sign-in, automatic login, the licence dialog and the push
 * token upload, against the BackendServer shared through App. Each test launches through App's
 * helpers, presses buttons by id, and waits for an alert dialog or for the displayed fragment. It
 * then checks the login stored in DataStorage or what the backend recorded through smsSentTo and
 * tokenOf. Numbers are typed without a prefix and the app adds 30, so 6900000001 reaches the
 * backend as 306900000001.
 */
package com.elsario;

import android.widget.EditText;
import android.widget.TextView;

import com.elsario.kaliviapackage.R;
import com.elsario.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elsario.App.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    /** The text of the alert shown, which its button then closes. */
    private static String alertText() {
        String text = ((TextView) latestDialog().findViewById(R.id.tv_alert)).getText().toString();
        // Closing the alert matters because the next pressAndWaitForAlert waits for a showing
        // tv_alert, which a lingering alert would satisfy at once.
        latestDialog().findViewById(R.id.bt_left).performClick();
        assertFalse(latestDialog().isShowing());
        return text;
    }

    private static void pressAndWaitForAlert(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // The PIN prompt shows et_alert, so requiring that view to be absent waits for a plain
        // alert rather than the PIN prompt.
        waitUntil(() -> dialogShows(R.id.tv_alert) && !dialogShows(R.id.et_alert));
    }

    /** A user whom the backend knows, signed up on a device that no longer keeps the login. */
    private static void registered(String number, String email) {
        // The saved number stays and only the PIN is overwritten, so the next launch reaches LOGIN
        // instead of signing in by itself.
        new DataStorage(signUp(number, email)).saveData("userpin", "empty");
    }

    @Test
    public void signUpWithTheTextedPinOpensMapAndKeepsTheLogin() {
        MainActivity activity = signUp("6900000001", "maria@example.com");
        DataStorage storage = new DataStorage(activity);
        // The stored number carries the country prefix 30 ahead of the ten digits typed.
        assertEquals("306900000001", storage.getData("number"));
        assertEquals(backend.smsSentTo("306900000001"), storage.getData("userpin"));
    }

    @Test
    public void signUpWithAWrongPinShowsTheWrongPinAlert() {
        MainActivity activity = launchTo("LOGIN");
        fill(activity, "Nikos Georgiou", "6900000002", "nikos@example.com");
        activity.findViewById(R.id.btAccept).performClick();
        waitUntil(() -> dialogShows(R.id.et_alert));
        // Picks whichever of two PINs differs from the texted one, so the entry is always wrong:
        // if the SMS held 0000 it types 1111, otherwise it types 0000.
        String wrong = backend.smsSentTo("306900000002").equals("0000") ? "1111" : "0000";
        ((EditText) latestDialog().findViewById(R.id.et_alert)).setText(wrong);
        latestDialog().findViewById(R.id.bt_left).performClick();
        waitUntil(() -> dialogShows(R.id.tv_alert) && !dialogShows(R.id.et_alert));
        assertEquals(activity.getString(R.string.signup2_wrong_pin), alertText());
        // A rejected PIN leaves the user on the login screen.
        assertEquals("LOGIN", activity.getDisplayedFragment());
    }

    @Test
    public void signUpAnswersOtherThanAPinShowTheirAlerts() {
        // Three presses on one screen, each expecting its own alert: the known number with its
        // email, then the known number with another email, then a malformed number.
        registered("6900000003", "eleni@example.com");
        MainActivity activity = launchTo("LOGIN");
        fill(activity, "Eleni Nikolaou", "6900000003", "eleni@example.com");
        pressAndWaitForAlert(activity, R.id.btAccept);
        assertEquals(activity.getString(R.string.signup_already_registered), alertText());
        fill(activity, "Eleni Nikolaou", "6900000003", "other@example.com");
        pressAndWaitForAlert(activity, R.id.btAccept);
        assertEquals(activity.getString(R.string.signup_used_cell), alertText());
        fill(activity, "Eleni Nikolaou", "690-000", "eleni@example.com");
        pressAndWaitForAlert(activity, R.id.btAccept);
        assertEquals(activity.getString(R.string.signup_invalid_data), alertText());
    }

    @Test
    public void signInWithTheRegisteredDataOpensMapAndWrongDataShowsTheAlert() {
        registered("6900000004", "kostas@example.com");
        MainActivity activity = launchTo("LOGIN");
        fill(activity, "", "6900000004", "wrong@example.com");
        pressAndWaitForAlert(activity, R.id.btEisodos);
        assertEquals(activity.getString(R.string.signin_wrong_data), alertText());

        fill(activity, "", "6900000004", "kostas@example.com");
        activity.findViewById(R.id.btEisodos).performClick();
        waitUntil(() -> "MAP".equals(activity.getDisplayedFragment()));
        // Sign-in stores the PIN that the backend texted at sign-up, the same value the first test
        // checks.
        assertEquals(backend.smsSentTo("306900000004"), new DataStorage(activity).getData("userpin"));
    }

    @Test
    public void aSavedLoginSignsInByItself() {
        signUp("6900000005", "anna@example.com");
        // A fresh launch finds the login saved by signUp and goes straight to MAP once the 1500 ms
        // launch timer ends, skipping LOGIN.
        MainActivity activity = launch(true, true);
        idleFor(1500);
        waitUntil(() -> "MAP".equals(activity.getDisplayedFragment()));
        assertTrue(activity.autoLoginPermitted);
    }

    @Test
    public void theLicenceDialogShowsTheBackendText() {
        launchTo("LOGIN");
        // Also waits for non-empty text, because the dialog can show before the background fetch
        // of the licence returns.
        waitUntil(() -> dialogShows(R.id.tvAgreement) && ((TextView) latestDialog().findViewById(R.id.tvAgreement)).length() > 0);
        assertEquals(BackendServer.LICENSE, ((TextView) latestDialog().findViewById(R.id.tvAgreement)).getText().toString());
        // This btAccept is the licence dialog's own button, looked up in the dialog rather than
        // the activity, and pressing it closes the dialog.
        latestDialog().findViewById(R.id.btAccept).performClick();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void theMapScreenSendsThePushTokenWithTheLogin() {
        signUp("6900000006", "petros@example.com");
        // Nothing is asserted beyond the wait: waitUntil fails the test if no token is recorded
        // for the number within 400 tries of 25 ms, about 10 s.
        waitUntil(() -> backend.tokenOf("306900000006") != null);
    }
}
