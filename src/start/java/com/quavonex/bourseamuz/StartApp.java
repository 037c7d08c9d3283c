/*
 * Runs the app end to end under Robolectric against a BackendStub listening on the address in
 * R.string.wsb. It sets up activity_splash, waits for the splash to start its next activity and
 * builds activity_main from that intent. It then prints the visible texts and saves a PNG of the
 * screen to target/main-screen.png, stopping the backend in a finally block whether or not a step
 * fails. The qualifiers fix a 360x640 dp xhdpi screen, and native graphics mode lets the view tree
 * draw into a real bitmap.
 */
package com.quavonex.bourseamuz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.BackendStub;

/**
 * Starts the app on this machine, where Robolectric is the host and the stand-in backend from
 * stubs/ answers on R.string.wsb: runs activity_splash, follows it to activity_main, prints the
 * texts that the main screen shows and writes its picture to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The device's id, which a phone has from the start
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1be2d47a60");
        // The backend listens on the same base address the app reads from R.string.wsb, so the
        // app's requests reach it unchanged.
        BackendStub backend = BackendStub.start(RuntimeEnvironment.getApplication().getString(R.string.wsb), System.out);
        try {
            activity_splash splash = Robolectric.buildActivity(activity_splash.class).setup().get();
            Intent next = null;
            // Each of up to 100 rounds sleeps 100 ms of real time for network threads, then
            // advances the main looper 100 ms so posted callbacks run. That gives about 10 s
            // before the failure below.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
            }
            if (next == null) {
                throw new IllegalStateException("activity_splash did not reach activity_main");
            }

            // setup runs create, start and resume and makes the window visible, so the decor view
            // gets laid out.
            ActivityController<activity_main> main = Robolectric.buildActivity(activity_main.class, next).setup();
            // The categories arrive from the backend
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            View root = main.get().getWindow().getDecorView();
            System.out.println("activity_main shows:");
            printTexts(root);

            // At xhdpi one dp is two pixels, so the laid-out decor view is 720 by 1280 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // The quality argument is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/main-screen.png");
        } finally {
            backend.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // TextView subclasses such as Button and EditText are printed too; empty texts are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
