/*
 * Runs at launch. onCreate builds the server URL from the wsb string resource through ApiUrls,
 * reads the user name and token from the "MyPrefers" preferences, and calls checkLogin. checkLogin
 * posts user_name, token, ag and phone_id. On each answer it can parse, the listener copies the
 * home messages and settings into AppConfig, but copies the account fields only when login is "T",
 * saving the returned credentials for the next launch. retryCount is shared between the error
 * listener and the reconnect button, and both of them call checkLogin again.
 */
package com.quavonex.bourseamuz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.ApiUrls;
import com.quavonex.bourseamuz.Other.AppConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs in with the stored user name and token, fills AppConfig, and moves to activity_main. After
 * repeated network errors, or an answer it cannot read, it shows the disconnect layout instead.
 */
public class activity_splash extends AppCompatActivity {
    private String prefsName = "MyPrefers";
    private LinearLayout connectLayout, disconnectLayout;
    private String serverUrl, serverBase;
    String phoneId;
    /**
     * userName and token start as "" and are replaced only when both preference keys exist; agent
     * is always sent empty.
     */
    private String userName, token, agent;
    /**
     * Counts automatic retries after errors; it is set to 0 only in onCreate.
     */
    private int retryCount;

    private SharedPreferences prefs;

    //  Check Login
    private void checkLogin(final Context context) {

        try {

            String url = serverUrl + AppConfig.apiPath + "login";

            RequestQueue q = AppConfig.queue(context);
            // Each attempt, retries included, first empties the queue's cache.
            q.getCache().clear();

            q.add(new StringRequest(Request.Method.POST, url,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                String responseBody = new String(response.getBytes("ISO-8859-1"), "UTF-8");

                                JSONObject jsonObject;
                                JSONArray jsonArray = new JSONArray(responseBody);
                                // An empty array throws here. The catch below then shows the
                                // disconnect layout instead of navigating.
                                jsonObject = jsonArray.getJSONObject(0);

                                String loginState = jsonObject.getString("login");
                                // Any missing key here throws, and the catch below shows the
                                // disconnect layout.
                                AppConfig.msgText = jsonObject.getString("MsgHome");
                                AppConfig.msgId = jsonObject.getString("MsgHomeId");
                                AppConfig.avalineText = jsonObject.getString("MsgFirstIn");
                                AppConfig.body = jsonObject.getString("auth");
                                AppConfig.msgStateble = jsonObject.getString("MsgStateble");
                                AppConfig.showAccount = jsonObject.getString("StateShowAcc");
                                // loginState starts as "F" and becomes "T" only in the branch
                                // below. When login is not "T", the account fields in AppConfig
                                // are left as they were.
                                AppConfig.loginState = "F";

                                if (loginState.equals("T")) {

                                    String tosal = jsonObject.getString("tosal");
                                    String stateAccount = jsonObject.getString("stete_account");
                                    String name = jsonObject.getString("name");
                                    String sal = jsonObject.getString("sal");
                                    String token = jsonObject.getString("token");
                                    String msg = jsonObject.getString("msg");
                                    String stateUser = jsonObject.getString("state_user");
                                    String userName = jsonObject.getString("user_name");
                                    String upTime = jsonObject.getString("uptime");

                                    AppConfig.userName = userName;
                                    AppConfig.token = token;
                                    AppConfig.tosal = tosal;
                                    AppConfig.accountState = stateAccount;
                                    AppConfig.fullName = name;
                                    AppConfig.sal = sal;
                                    AppConfig.userState = stateUser;
                                    AppConfig.loginState = "T";
                                    AppConfig.uptime = upTime;

                                    // Written under the keys onCreate reads, so the next launch
                                    // logs in with the user name and token the server returned.
                                    prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("username", userName);
                                    editor.putString("t", token);
                                    editor.apply();

                                }

                                // Both login outcomes move on to activity_main after 1500 ms, and
                                // finish keeps the splash screen off the back stack.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Intent intent = new Intent(activity_splash.this, activity_main.class);
                                            startActivity(intent);
                                            finish();
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }, 1500);

                            } catch (Exception ee) {
                                ee.printStackTrace();
                                // A broken answer offers reconnect and exit, as a network error does.
                                connectLayout.setVisibility(View.GONE);
                                disconnectLayout.setVisibility(View.VISIBLE);
                            }


                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // retryCount goes from 0 to 4, so a failing request is retried four times,
                    // five attempts in all, before the disconnect layout shows. Each retry is sent
                    // at once, with no delay.
                    if (retryCount < 4) {
                        retryCount = retryCount + 1;
                        checkLogin(activity_splash.this);

                    } else {

                        connectLayout.setVisibility(View.GONE);
                        disconnectLayout.setVisibility(View.VISIBLE);
                    }

                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // phoneId is the device's ANDROID_ID, read in onCreate.
                    params.put("user_name", userName);
                    params.put("token", token);
                    params.put("ag", agent);
                    params.put("phone_id", phoneId);
                    return params;
                }

            });

        } catch (Exception ee) {
            ee.printStackTrace();
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        RelativeLayout relReConnect = findViewById(R.id.RelReConnect_ActSplash);
        RelativeLayout relExit = findViewById(R.id.RelExit_ActSplash);
        disconnectLayout = findViewById(R.id.LinDisconnect_ActSplash);
        connectLayout = findViewById(R.id.LinConnect_ActSplash);

        phoneId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        retryCount = 0;
        userName = "";
        token = "";
        // The base URL comes from the wsb string through ApiUrls; checkLogin appends
        // AppConfig.apiPath and "login" to it.
        serverBase = getResources().getString(R.string.wsb);
        ApiUrls apiUrls = new ApiUrls(serverBase);
        serverUrl = apiUrls.getBaseUrl();

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        // Both keys must exist. If either is missing, the request goes out with an empty user name
        // and token.
        if (prefs.contains("username") && prefs.contains("t")) {
            userName = prefs.getString("username", null);
            token = prefs.getString("t", null);
        }
        agent = "";

        relReConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the connecting layout again and makes one more attempt. retryCount is not
                // reset here, so once the automatic retries are used up, a failed attempt shows
                // the disconnect layout at once.
                connectLayout.setVisibility(View.VISIBLE);
                disconnectLayout.setVisibility(View.GONE);
                checkLogin(activity_splash.this);
            }
        });

        relExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the whole app process, not just this activity.
                System.exit(0);
            }
        });

        // First login attempt, made after the listeners and stored credentials are set up.
        checkLogin(this);
    }

}
