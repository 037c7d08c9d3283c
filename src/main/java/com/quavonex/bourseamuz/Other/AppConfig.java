package com.quavonex.bourseamuz.Other;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Session values that every screen reads and writes, and the constants the request addresses are
 * built from. Each value starts as what its first readers need before any login has run: an empty
 * user and the logged-out states.
 */
public class AppConfig {

    // Placed between a base address from ApiUrls and the action, e.g. "login" or
    // "select_learn&id=7"
    public static final String apiPath = "api.php?act=";
    // Placed before "new" and "answer" on the ticket address
    public static final String ticketPath = "tiket.php?act=";
    // Compared with the "version" that the update check returns
    public static final int appVersion = 1;

    public static String userName = "";
    public static String token = "";
    public static String fullName = "";
    public static String loginState = "F";
    public static String accountState = "F";
    public static String showAccount = "F";
    public static String userState = "";
    public static String tosal = "0";
    public static String sal = "";
    public static String uptime = "";

    // The session's "auth" from the login reply, sent with requests as "body"; secret keeps the
    // value it was signed from
    public static String body = "";
    public static String secret = "";
    // Sent with requests as "ag"
    public static String agConfig = "";

    // Server messages from the login reply, shown once by activity_main
    public static String msgText = "";
    public static String msgId = "";
    public static String avalineText = "";
    public static String msgStateble = "";

    private static RequestQueue queue;

    // The one request queue of the app, so each request does not start worker threads of its own
    public static RequestQueue queue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
