package com.quavonex.bourseamuz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToastPresenter;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.fragment.AppUtils;
import com.quavonex.bourseamuz.fragment.FourthTabFragment;
import com.quavonex.bourseamuz.fragment.LoginFragment;
import com.quavonex.bourseamuz.fragment.MainTabsFragment;
import com.quavonex.bourseamuz.fragment.ProfileFragment;
import com.quavonex.bourseamuz.fragment.SignupFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import stub.backend.BackendStub;

/**
 * What every test shares: the stand-in backend from stubs/ on R.string.wsb (started once), the
 * device id a phone has, the app's static session reset to its start values, and waits that run
 * the main looper until the backend's answer has been shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Toast.makeText as an app with targetSdkVersion 29 gets it: the toast carries the platform's
     * text view, so getView() is not null (Robolectric's own ShadowToast leaves the view out).
     * Named in src/test/resources/robolectric.properties.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    static BackendStub backend;
    static final ByteArrayOutputStream sms = new ByteArrayOutputStream();
    static final AtomicInteger numbers = new AtomicInteger();
    static String wsb;
    static final List<HttpServer> brokenServers = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        wsb = RuntimeEnvironment.getApplication().getString(R.string.wsb);
        if (backend == null) {
            backend = BackendStub.start(wsb, new PrintStream(sms, true, "UTF-8"));
        }
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1be2d47a60");

        AppConfig.userName = "";
        AppConfig.token = "";
        AppConfig.fullName = "";
        AppConfig.loginState = "F";
        AppConfig.accountState = "F";
        AppConfig.showAccount = "F";
        AppConfig.tosal = "0";
        AppConfig.body = "";
        AppConfig.msgText = "";
        AppConfig.msgId = "";
        AppConfig.avalineText = "";
        MainTabsFragment.firstTab = new LoginFragment();
        MainTabsFragment.secondTab = new SignupFragment();
        MainTabsFragment.thirdTab = new ProfileFragment();
        MainTabsFragment.fourthTab = new FourthTabFragment();
        MainTabsFragment.fifthTab = new AppUtils();
        MainTabsFragment.currentTab = MainTabsFragment.secondTab;
        ShadowToast.reset();
    }

    /**
     * A server on this machine that answers every request with 200 and text, as a backend whose
     * answers have broken; port 0 takes a free port. Returns its base address.
     */
    static String brokenBackend(int port, String text) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        brokenServers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Stops the stand-in, as a backend that is down; the next test starts a new one. */
    static void stopBackend() {
        backend.stop();
        backend = null;
    }

    /** Puts a broken backend in the stand-in's place on R.string.wsb; the next test starts a new stand-in. */
    static void breakBackend(String text) throws IOException {
        stopBackend();
        brokenBackend(URI.create(wsb).getPort(), text);
    }

    @After
    public void stopBrokenBackends() {
        for (HttpServer server : brokenServers) {
            server.stop(0);
        }
        brokenServers.clear();
    }

    /** Runs the main looper, and its clock, until cond holds; fails after 10 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        boolean met = cond.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            met = cond.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    // 20 ms of real time for the backend and Volley's threads (Thread.sleep runs on the looper's clock)
    private static void pause() {
        LockSupport.parkNanos(20_000_000L);
    }

    /** Lets answers that should not change anything arrive, then runs the looper. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            pause();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** activity_main as the splash screen starts it. */
    static ActivityController<activity_main> startMain() throws InterruptedException {
        ActivityController<activity_main> main = Robolectric.buildActivity(activity_main.class).setup();
        settle();
        return main;
    }

    /** A new mobile number, 11 characters. */
    static String newNumber() {
        return String.format("0912%07d", numbers.incrementAndGet() + (System.nanoTime() % 1000) * 10000);
    }

    /** The last code the backend "sent by SMS" to number, e.g. kind "activation" or "reset". */
    static String smsCode(String number, String kind) {
        Matcher m = Pattern.compile("SMS " + number + " " + kind + " code: (\\d+)").matcher(new String(sms.toByteArray(), StandardCharsets.UTF_8));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A signed-up and activated user, made straight at the backend; returns the number. */
    static String registeredUser(String name, String pass) throws Exception {
        String number = newNumber();
        post(wsb + "users/api.php?act=new", "name", name, "user_name", number, "pass", pass, "phone_id", "x");
        post(wsb + "users/api.php?act=enable", "user_name", number, "encode", smsCode(number, "activation"));
        return number;
    }

    /** Logs the app in as a fresh user, as the splash screen does with a stored token. */
    static String loginAs(String name) throws Exception {
        String number = registeredUser(name, "pass1234");
        String reply = post(wsb + "users/api.php?act=login", "user_name", number, "pass", "pass1234", "phone_id", "x");
        Matcher m = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(reply);
        assertTrue(m.find());
        AppConfig.userName = number;
        AppConfig.token = m.group(1);
        AppConfig.fullName = name;
        AppConfig.loginState = "T";
        return number;
    }

    static String post(String url, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String popupText(int id) {
        return ((TextView) latestPopup().getContentView().findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
