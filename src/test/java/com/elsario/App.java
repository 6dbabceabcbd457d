package com.elsario;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.elsario.kaliviapackage.R;
import com.elsario.stubs.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: MainActivity started on a device with or without network and
 * Play services, with the backend stand-in running.
 */
public final class App {
    public static final BackendServer backend;

    static {
        try {
            backend = BackendServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static MainActivity launch(boolean network, boolean playServices) {
        Application app = RuntimeEnvironment.getApplication();
        if (!network) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches and lets the launch timer run until the next screen shows. */
    public static MainActivity launchTo(String screen) {
        MainActivity activity = launch(true, true);
        idleFor(1500);
        waitUntil(() -> screen.equals(activity.getDisplayedFragment()));
        return activity;
    }

    /** Signs a new user up through the login screen, with the PIN the stand-in texted. */
    public static MainActivity signUp(String number, String email) {
        return signUp(launchTo("LOGIN"), number, email);
    }

    /** Signs a new user up on the login screen that the activity shows. */
    public static MainActivity signUp(MainActivity activity, String number, String email) {
        fill(activity, "Maria Papadopoulou", number, email);
        activity.findViewById(R.id.btAccept).performClick();
        waitUntil(() -> dialogShows(R.id.et_alert));
        ((EditText) latestDialog().findViewById(R.id.et_alert)).setText(backend.smsSentTo("30" + number));
        latestDialog().findViewById(R.id.bt_left).performClick();
        waitUntil(() -> "MAP".equals(activity.getDisplayedFragment()));
        return activity;
    }

    public static void fill(MainActivity activity, String name, String number, String email) {
        ((EditText) activity.findViewById(R.id.et_alert)).setText(name);
        ((EditText) activity.findViewById(R.id.editText2)).setText(number);
        ((EditText) activity.findViewById(R.id.editText3)).setText(email);
    }

    public static boolean dialogShows(int viewId) {
        Dialog dialog = latestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null && dialog.findViewById(viewId).isShown();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, giving background work time to post. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
