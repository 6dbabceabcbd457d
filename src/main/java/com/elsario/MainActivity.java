/*
 * Hosts the app's screens in one container and switches among launch, login, map and info screens
 * by string names, sharing a single DataStorage with them. After a fresh start the launch screen
 * is shown; the result of an auto sign-in then moves to map or login. Each resume reports
 * foreground state to GcmIntentService, shows any stored push message and reloads the map web view
 * if it is showing. On the login screen, short taps anywhere hide the keyboard, and back with an
 * empty back stack asks before closing.
 */
package com.elsario;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;

import com.elsario.fragments.InfoFragment;
import com.elsario.fragments.LaunchFragment;
import com.elsario.fragments.LoginFragment;
import com.elsario.fragments.MapFragment;
import com.elsario.kaliviapackage.R;
import com.elsario.push.GcmIntentService;

import java.util.Locale;

public class MainActivity extends FragmentActivity {
    /**
     * Longest press, in milliseconds, still counted as a tap.
     */
    private final static int MAX_CLICK_DURATION = 1000;
    /**
     * Largest finger movement, in density-independent pixels, still counted as a tap.
     */
    private final static int MAX_CLICK_DISTANCE = 15;
    /**
     * Static so the static pxToDp can read display metrics; it is set in onCreate, which must have
     * run before any touch is measured.
     */
    static Context context;
    public InfoFragment infoFragment;
    public LoginFragment loginFragment;
    public MapFragment mapFragment;
    public LaunchFragment launchFragment;
    /**
     * Set by checkStatusAutoSignIn: true after status "1", false otherwise.
     */
    public boolean autoLoginPermitted = false;
    DataStorage dataStorage;
    long pressStartTime;
    float pressedX;
    float pressedY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be assigned before any touch reaches distance(), which divides by this context's
        // screen density.
        context = this;
        dataStorage = new DataStorage(this);
        // A recreated activity gets its screens back from the saved state.
        if (savedInstanceState == null) {
            // The launch screen is added rather than replaced, since the container starts empty.
            whichFragmentToDisplay("LAUNCH");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the false call in onPause, so GcmIntentService knows whether the activity is
        // visible.
        GcmIntentService.setAppForeground(true, this);
        checkPendingPush();
        reloadWebviewContents();
    }

    @Override
    public void onPause() {
        super.onPause();
        GcmIntentService.setAppForeground(false, this);
    }

    @Override
    public void onBackPressed() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Only the info screen is put on the back stack, so back closes it; on any other screen
        // back asks to exit instead.
        if (count == 0) {
            useExitAlert();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * LAUNCH and INFO add to the container while LOGIN and MAP replace its contents. INFO also
     * goes on the back stack so back removes it. commitAllowingStateLoss lets a switch happen
     * after state is saved without throwing. An unknown name does nothing, and each call builds a
     * new fragment that overwrites the matching field.
     */
    public void whichFragmentToDisplay(String whichOne) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (whichOne) {
            case "LAUNCH":
                launchFragment = new LaunchFragment(this, dataStorage);
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing, R.anim.nothing, R.anim.slide_out_bottom);
                transaction.add(R.id.container, launchFragment, whichOne).commitAllowingStateLoss();
                break;
            case "LOGIN":
                loginFragment = new LoginFragment(this, dataStorage);
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing, R.anim.nothing, R.anim.slide_out_bottom);
                transaction.replace(R.id.container, loginFragment, whichOne).commitAllowingStateLoss();
                break;
            case "MAP":
                mapFragment = new MapFragment(this, dataStorage);
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.nothing, R.anim.nothing, R.anim.slide_out_bottom);
                transaction.replace(R.id.container, mapFragment, whichOne).commitAllowingStateLoss();
                break;
            case "INFO":
                infoFragment = new InfoFragment(this);
                transaction.setCustomAnimations(R.anim.enter, R.anim.nothing, R.anim.nothing, R.anim.pop_exit);
                transaction.add(R.id.container, infoFragment, whichOne).addToBackStack("info").commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Maps the fragment in the container to the same names whichFragmentToDisplay accepts, or
     * "None yet..." when none matches.
     */
    public String getDisplayedFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        String whichIsDisplayed;
        if (f instanceof LaunchFragment) {
            whichIsDisplayed = "LAUNCH";
        } else if (f instanceof LoginFragment) {
            whichIsDisplayed = "LOGIN";
        } else if (f instanceof MapFragment) {
            whichIsDisplayed = "MAP";
        } else if (f instanceof InfoFragment) {
            whichIsDisplayed = "INFO";
        } else {
            whichIsDisplayed = "None yet...";
        }
        return whichIsDisplayed;
    }

    public void checkPendingPush() {
        String pendingMessage = dataStorage.getData("push");
        // "empty" is DataStorage's default, so both a missing key and a cleared one show nothing.
        if (!pendingMessage.equals("empty")) {
            showPushAlert(pendingMessage);
        }
    }

    public void showPushAlert(String pendingMessage) {
        // A one-button alert: the second button and the edit field are hidden, and the left button
        // just dismisses it.
        final CustomAlert pushAlert = new CustomAlert(this);
        pushAlert.btRight.setVisibility(View.GONE);
        pushAlert.etAlert.setVisibility(View.GONE);
        pushAlert.tvAlert.setText(pendingMessage);
        pushAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushAlert.dialog.dismiss();
            }
        });
        // The stored message is cleared as soon as the alert is shown, so it appears once even if
        // the activity resumes again before the user closes it.
        dataStorage.saveData("push", "empty");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Taps are tracked only on the login screen; ACTION_DOWN records start time and position,
        // and ACTION_UP compares against them.
        if (getDisplayedFragment() == "LOGIN") {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pressStartTime = System.currentTimeMillis();
                    pressedX = ev.getX();
                    pressedY = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    long pressDuration = System.currentTimeMillis() - pressStartTime;
                    // A tap counts only if it is under 1000 ms and moves under 15 dp; a 20 px move
                    // at density 2 is 10 dp, so the keyboard is hidden.
                    if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, ev.getX(), ev.getY()) < MAX_CLICK_DISTANCE) {
                        KeyboardManagement.hide(this);
                    }
                }
            }
        }
        // The event is always passed on, so the views underneath still receive the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @return distance in density-independent pixels
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        // Takes the straight-line distance in pixels, then converts it: dx 3 and dy 4 give 5 px,
        // which is 2.5 dp at density 2.
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distanceInPx = (float) Math.sqrt(dx * dx + dy * dy);
        return pxToDp(distanceInPx);
    }

    private static float pxToDp(float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Routes a background result to its handler by phase name. The sign-up and sign-in phases need
     * loginFragment already created, and an unknown phase is ignored.
     */
    public void manageAsyncResults(String status, String pin, String phase) {
        switch (phase) {
            case "signUp1":
                loginFragment.analyzeResponseSignUp1(status);
                break;
            case "signUp2":
                loginFragment.analyzeResponseSignUp2(status, pin);
                break;
            case "signIn":
                loginFragment.analyzeResponseSignIn(pin);
                break;
            case "autoSignIn":
                checkStatusAutoSignIn(status);
                break;
        }
    }

    private void checkStatusAutoSignIn(String status) {
        // Only status "1" opens the map; every other value, including null-free unknown codes,
        // falls back to the login screen.
        switch (status) {
            case "1":
                whichFragmentToDisplay("MAP");
                autoLoginPermitted = true;
                break;
            default:
                whichFragmentToDisplay("LOGIN");
                autoLoginPermitted = false;
        }
    }

    public String getAppVersion() {
        // Stays "0" if the package lookup fails.
        String versionName = "0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public void useExitAlert() {
        final CustomAlert exitAlert = new CustomAlert(this);
        // The message is the concatenation of exit_message, app_name and questionmark.
        exitAlert.tvAlert.setText(getString(R.string.exit_message) + getString(R.string.app_name) + getString(R.string.questionmark));
        exitAlert.etAlert.setVisibility(View.GONE);
        exitAlert.btLeft.setText(getString(R.string.exit_yes));
        exitAlert.btRight.setText(getString(R.string.exit_no));
        // The left button confirms and finishes the activity; the right button only closes the
        // alert.
        exitAlert.btLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        exitAlert.btRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlert.dialog.dismiss();
            }
        });
    }

    private void reloadWebviewContents() {
        // Reloads only when the map is in the container, because mapFragment holds the map created
        // by the last MAP switch.
        if (getDisplayedFragment() == "MAP") {
            mapFragment.wvMap.reload();
        }
    }

    public static String getSystemLanguage() {
        // Returns the language code of the device's default locale, such as "en".
        return Locale.getDefault().getLanguage();
    }
}
