/*
 * Checks the screens MainActivity shows and the controls on them. These cover login form
 * validation, the country picker, the help overlay and tap-to-hide keyboard. They also cover the
 * map web view with its cover, the drawer and info button, the drawer rows and the page's
 * JavaScript bridge, the info screen, survival across recreation, and the exit question on back.
 * All tests but one reach LOGIN or MAP through App's launchTo or signUp. They then drive views by
 * id and read Robolectric shadows for what the device would show.
 */
package com.elsario;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elsario.fragments.MapFragment;
import com.elsario.kaliviapackage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.elsario.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static int imageOf(View view) {
        // Compares the resource id the image view's drawable was created from, rather than pixels.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theLoginFormEnablesEachButtonOnlyForItsValidFields() {
        MainActivity activity = launchTo("LOGIN");
        Button signUp = activity.findViewById(R.id.btAccept);
        Button signIn = activity.findViewById(R.id.btEisodos);
        fill(activity, "Maria Papadopoulou", "6900000010", "maria@example");
        // The email has no top-level part, so neither button enables even with a two-word name.
        assertFalse(signUp.isEnabled() || signIn.isEnabled());
        // A one-word name with valid number and email is enough for sign-in but not for sign-up.
        fill(activity, "Maria", "6900000010", "maria@example.com");
        assertFalse(signUp.isEnabled());
        assertTrue(signIn.isEnabled());
        fill(activity, "Maria Papadopoulou", "6900000010", "maria@example.com");
        assertTrue(signUp.isEnabled());
        // An enabled sign-up button also switches its text to white.
        assertEquals(Color.WHITE, signUp.getCurrentTextColor());
    }

    @Test
    public void theCountryPickerSetsTheFlagAndThePrefixThatSignUpUses() {
        MainActivity activity = launchTo("LOGIN");
        activity.findViewById(R.id.btCountries).performClick();
        ListView countries = ((AlertDialog) latestDialog()).getListView();
        // The picker lists 12 countries, the first with the Greece flag as its left compound
        // drawable.
        assertEquals(12, countries.getAdapter().getCount());
        TextView greece = (TextView) countries.getAdapter().getView(0, null, countries);
        assertEquals(R.drawable.greece, shadowOf(greece.getCompoundDrawables()[0]).getCreatedFromResId());
        // Choosing row 1 switches the prefix to +357 and the button background to the Cyprus flag.
        countries.performItemClick(countries.getAdapter().getView(1, null, countries), 1, 1);
        assertEquals("+357", ((TextView) activity.findViewById(R.id.tvPrefix)).getText().toString());
        assertEquals(R.drawable.cyprus, shadowOf(activity.findViewById(R.id.btCountries).getBackground()).getCreatedFromResId());
        fill(activity, "Andreas Christou", "99000001", "andreas@example.com");
        activity.findViewById(R.id.btAccept).performClick();
        // Sign-up then texts 357 followed by the typed digits: 357 and 99000001 give 35799000001.
        waitUntil(() -> backend.smsSentTo("35799000001") != null);
    }

    @Test
    public void theHelpOverlayShowsTheImageOfTheLanguageUntilTouched() {
        MainActivity activity = launchTo("LOGIN");
        ImageView help = activity.findViewById(R.id.ivHelp);
        activity.findViewById(R.id.btHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        // help_en is expected under the English locale that Robolectric uses by default.
        assertEquals(R.drawable.help_en, imageOf(help));
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, help.getVisibility());
    }

    private static void press(MainActivity activity, long millis) throws InterruptedException {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // MainActivity times the press by the wall clock.
        Thread.sleep(millis);
        // The up event lands 2 px and 1 px from the down point, a small drift that the 100 ms
        // press still treats as a tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 52, 51, 0));
    }

    @Test
    public void aTapOnTheLoginScreenHidesTheKeyboardAndALongPressDoesNot() throws InterruptedException {
        MainActivity activity = launchTo("LOGIN");
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(activity.findViewById(R.id.editText2), 0);
        // A press of 1100 ms counts as long and leaves the keyboard up; 100 ms counts as a tap and
        // hides it.
        press(activity, 1100);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        press(activity, 100);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void theMapScreenLoadsTheClientMapDropsItsCoverAndOpensDrawerAndInfo() {
        MainActivity activity = signUp("6900000020", "eva@example.com");
        WebView web = activity.findViewById(R.id.webview);
        String pin = new DataStorage(activity).getData("userpin");
        // The map URL carries the full prefixed number, the stored PIN, the agent and the
        // language.
        assertEquals("https://backend.example/develop/scripts/elsario2/client/map/?number=306900000020&userpin=" + pin
                + "&agent=elsario&language=en", shadowOf(web).getLastLoadedUrl());
        View cover = activity.findViewById(R.id.cover);
        assertEquals(R.drawable.welcome_en, imageOf(cover));
        // Finishing the page starts the cover's removal, which ends between 1400 and 1500 ms
        // later.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        idleFor(1400);
        assertEquals(View.VISIBLE, cover.getVisibility());
        idleFor(100);
        assertEquals(View.GONE, cover.getVisibility());

        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Resuming reloads the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.bt_menu).performClick();
        // The host draws frames, which move the drawer.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // Ten frames 100 ms apart give the drawer's opening animation a full second to finish.
        for (int frame = 0; frame < 10; frame++) {
            idleFor(100);
            activity.getWindow().getDecorView().draw(screen);
        }
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        activity.findViewById(R.id.bt_info).performClick();
        idleFor(500);
        // The INFO screen shows within 500 ms of idle time after bt_info.
        assertEquals("INFO", activity.getDisplayedFragment());
    }

    @Test
    public void drawerRowsLoadTheirPagesExitAsksAndThePagePicksTheHighlightedRow() throws Exception {
        MainActivity activity = signUp("6900000021", "dimitris@example.com");
        ListView rows = activity.findViewById(R.id.navList);
        WebView web = activity.findViewById(R.id.webview);
        // Rows 0 to 4 load these client pages in order, each with the user's number; row 5 asks
        // before exiting.
        String[] pages = {"profile", "map", "history", "info", "help"};
        for (int i = 0; i < pages.length; i++) {
            rows.performItemClick(rows.getChildAt(i), i, i);
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(
                    "https://backend.example/develop/scripts/elsario2/client/" + pages[i] + "/?number=306900000021&"));
        }
        rows.performItemClick(rows.getChildAt(5), 5, 5);
        assertTrue(dialogShows(R.id.bt_right));

        MapFragment.MyJavaScriptInterface page = (MapFragment.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidFunction");
        // The page calls it on the web view's own thread, not the main one.
        ExecutorService bridge = Executors.newSingleThreadExecutor();
        // get() waits for each call to finish on the bridge thread before the next starts, keeping
        // "menu" ahead of "2".
        bridge.submit(() -> page.changeMenu("menu")).get();
        bridge.submit(() -> page.changeMenu("2")).get();
        // The page's request only takes effect once the main looper runs, here for 100 ms.
        idleFor(100);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/client/history/"));
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Row 2, the history row the page chose, is highlighted with almost_transparent_color
        // while row 1 stays transparent.
        assertEquals(activity.getColor(R.color.almost_transparent_color), ((ColorDrawable) rows.getChildAt(2).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) rows.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void theInfoScreenShowsItsImageAndTheAgreementAndGoesBackToTheScreenBelow() {
        MainActivity activity = signUp("6900000022", "sofia@example.com");
        activity.findViewById(R.id.bt_info).performClick();
        idleFor(500);
        // The info screen shows the English info image under the default locale.
        assertEquals(R.drawable.infoxoros_en, imageOf(activity.findViewById(R.id.ivInfo)));
        activity.findViewById(R.id.btAgreement).performClick();
        assertTrue(dialogShows(R.id.tvAgreement));
        latestDialog().findViewById(R.id.btAccept).performClick();
        // bt_back returns to MAP, the screen below INFO.
        activity.findViewById(R.id.bt_back).performClick();
        idleFor(500);
        assertEquals("MAP", activity.getDisplayedFragment());
    }

    @Test
    public void screensOutliveTheActivityBeingRecreated() {
        launch(true, true).recreate();
        idleFor(0);
        // recreate builds a new MainActivity, so the current one is read from the static
        // MainActivity.context instead of the reference launch returned.
        MainActivity activity = (MainActivity) MainActivity.context;
        idleFor(1500);
        waitUntil(() -> "LOGIN".equals(activity.getDisplayedFragment()));
        activity.recreate();
        idleFor(0);
        MainActivity again = (MainActivity) MainActivity.context;
        // After recreation LOGIN shows at once, without the launch timer running again.
        assertEquals("LOGIN", again.getDisplayedFragment());
        signUp(again, "6900000023", "nikos@example.com");
        again.findViewById(R.id.bt_info).performClick();
        idleFor(500);
        again.recreate();
        idleFor(0);
        MainActivity last = (MainActivity) MainActivity.context;
        // INFO survives recreation, and back from it still returns to MAP with this user's map
        // page loaded.
        assertEquals("INFO", last.getDisplayedFragment());
        last.onBackPressed();
        idleFor(500);
        assertEquals("MAP", last.getDisplayedFragment());
        assertTrue(shadowOf((WebView) last.findViewById(R.id.webview)).getLastLoadedUrl().contains("/client/map/?number=306900000023&"));
    }

    @Test
    public void backWithNothingStackedAsksBeforeExiting() {
        MainActivity activity = launchTo("LOGIN");
        activity.onBackPressed();
        TextView question = latestDialog().findViewById(R.id.tv_alert);
        // The question only has to start with exit_message; more text may follow it.
        assertTrue(question.getText().toString().startsWith(activity.getString(R.string.exit_message)));
        latestDialog().findViewById(R.id.bt_right).performClick();
        // bt_right declines, so the dialog closes and the activity stays; bt_left then confirms
        // and finishes it.
        assertFalse(latestDialog().isShowing() || activity.isFinishing());
        activity.onBackPressed();
        latestDialog().findViewById(R.id.bt_left).performClick();
        assertTrue(activity.isFinishing());
    }
}
