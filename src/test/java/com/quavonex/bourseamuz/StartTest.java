/*
 * Tests of the splash screen check that credentials stored in shared preferences log in and open
 * activity_main. They also check that a backend that is down, or one whose answer is unreadable,
 * shows the disconnect layout and starts no activity.
 */
package com.quavonex.bourseamuz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.quavonex.bourseamuz.Other.AppConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

    @Test
    public void splashLogsInWithStoredTokenAndOpensMain() throws Exception {
        String number = loginAs("سارا");
        // The number and token are stored under the keys the splash reads; commit() writes
        // synchronously, so they are present before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefers", Context.MODE_PRIVATE).edit()
                .putString("username", number).putString("t", AppConfig.token).commit();
        // The globals are reset so that only the splash's token login can set them again.
        AppConfig.loginState = "F";
        AppConfig.fullName = "";

        activity_splash splash = Robolectric.buildActivity(activity_splash.class).setup().get();
        // The one-element array lets the lambda keep the Intent it found for the asserts below.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(splash)) != null);

        assertEquals(activity_main.class.getName(), next[0].getComponent().getClassName());
        assertEquals("T", AppConfig.loginState);
        assertEquals("سارا", AppConfig.fullName);
        assertTrue(AppConfig.msgText.length() > 1);
    }

    @Test
    public void splashShowsDisconnectAfterRetriesWhenBackendIsDown() throws Exception {
        // With stopBackend every request fails, so the splash must give up and show the disconnect
        // layout rather than start activity_main.
        stopBackend();
        activity_splash splash = Robolectric.buildActivity(activity_splash.class).setup().get();
        waitFor(() -> shown(splash.findViewById(R.id.LinDisconnect_ActSplash)));

        assertTrue(!shown(splash.findViewById(R.id.LinConnect_ActSplash)));
        assertNull(nextStarted(splash));
    }

    /** A backend answer the splash screen cannot read offers reconnect and exit instead of hanging. */
    @Test
    public void splashShowsDisconnectWhenAnswerIsBroken() throws Exception {
        breakBackend("[]");
        activity_splash splash = Robolectric.buildActivity(activity_splash.class).setup().get();
        waitFor(() -> shown(splash.findViewById(R.id.LinDisconnect_ActSplash)));

        assertFalse(shown(splash.findViewById(R.id.LinConnect_ActSplash)));
        assertNull(nextStarted(splash));
    }
}
