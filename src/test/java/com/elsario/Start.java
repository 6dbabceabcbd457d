package com.elsario;

import android.app.UiAutomation;
import android.graphics.Bitmap;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the host's part and no more. Starts MainActivity as Android does, on a device with
 * network and Play services, with the backend stand-in running; lets the launch timer run, prints
 * the screen shown and saves a picture of the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = App.launch(true, true);
        // The launch timer, then what the screen fetches in the background.
        for (int i = 0; i < 30; i++) {
            App.idleFor(100);
            Thread.sleep(100);
        }
        System.out.println("Screen shown: " + activity.getDisplayedFragment());
        UiAutomation ui = InstrumentationRegistry.getInstrumentation().getUiAutomation();
        Bitmap screen = ui.takeScreenshot();
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture saved: target/screen.png");
    }
}
