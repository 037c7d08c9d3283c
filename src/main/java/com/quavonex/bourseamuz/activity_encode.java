/*
 * Screen where the user types an activation code. onCreate binds its views into static fields and
 * starts a 120 s countdown. It asks for a resend when the "resend" extra is "T" and shows a
 * message naming AppConfig.userName. Confirm posts the code to "enable". A login "T" reply goes to
 * keepSession, which stores the session in AppConfig and the prefs and refreshes the profile and
 * favourites tabs before the screen closes. The resend link posts to "resend_encode" and restarts
 * the countdown once the reply comes. The views are static so the static countdown can reach them,
 * and each onCreate overwrites them with its own.
 */
package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.fragment.MainTabsFragment;
import com.quavonex.bourseamuz.fragment.FavoritesFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class activity_encode extends AppCompatActivity {
    /**
     * Opened in onCreate on prefsName. keepSession writes the same file by the literal
     * "MyPrefers", so the two names must stay equal.
     */
    SharedPreferences prefs;
    private String prefsName = "MyPrefers";
    EditText codeInput;
    TextView wrongNumberText;
    /**
     * Static so that startCountdown() and resendCode's callbacks reach them. They always point at
     * the views of the most recently created instance.
     */
    public static Button confirmButton;
    public static TextView messageText, timerText, resendText;
    public static ProgressDialog progressDialog;
    /**
     * Holds the countdown started through the no-argument overload. The two-argument overload
     * returns its timer to the caller and does not touch this field.
     */
    private static CountDownTimer countdown;


    /**
     * Shows timerText for 120 s, updated every second, then swaps in resendText. For example,
     * 119500 ms left shows 119, because of integer division. A new countdown replaces a running
     * one.
     */
    public static void startCountdown() {
        if (countdown != null) {
            countdown.cancel();
        }
        countdown = startCountdown(timerText, resendText);
    }

    /**
     * The same countdown on the given views; returns the started timer. The profile tab's
     * activation step, AppUtils, shares it.
     */
    public static CountDownTimer startCountdown(final TextView timerText, final TextView resendText) {
        timerText.setVisibility(View.VISIBLE);
        resendText.setVisibility(View.GONE);
        return new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                timerText.setText("تا " + millisUntilFinished / 1000 + " ثانیه دیگر پیام کد تایید را دریافت خواهید کرد");
            }

            @Override
            public void onFinish() {
                timerText.setVisibility(View.GONE);
                resendText.setVisibility(View.VISIBLE);
            }

        }.start();
    }

    /**
     * Posts only user_name to "resend_encode" behind a dialog the user cannot cancel. On "T" the
     * reply's msg replaces messageText; any other state shows msg in a popup anchored to
     * confirmButton. The countdown restarts in both cases, but not on a parse or network error.
     */
    public void resendCode(final Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("لطفا شکیبا باشید!");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String url = activity_main.usersUrl + AppConfig.apiPath + "resend_encode";

        Log.d("frlogin", "Address: " + url);
        AppConfig.queue(context).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray arr;
                try {
                    // re-decode the response body as UTF-8
                    String data = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    Log.d("fpipsofipod", "Data: " + data);
                    arr = new JSONArray(data);
                    JSONObject jsonObject = arr.getJSONObject(0);
                    String state = jsonObject.getString("state");
                    String msg = jsonObject.getString("msg");
                    if (state.equals("T")) {
                        messageText.setText(msg);
                    } else {
                        PopupHelper.showMessagePopup(context, confirmButton, msg);
                    }
                    startCountdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed after the try so the dialog also closes when parsing fails. The error
                // listener dismisses it on its own path.
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap();
                stringMap.put("user_name", AppConfig.userName);

                return stringMap;
            }
        });
    }

    /**
     * Sends user_name and the typed code to "enable". The first object of the reply carries login
     * and msg. On "T" it also carries the session fields keepSession reads.
     */
    public void activateCode(final String code) {
        String url = activity_main.usersUrl + AppConfig.apiPath + "enable";

        AppConfig.queue(this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONArray arr;
                try {
                    // re-decode the response body as UTF-8; it carries the token, so it is not logged
                    arr = new JSONArray(new String(response.getBytes("ISO-8859-1"), "UTF-8"));
                    JSONObject jsonObject = arr.getJSONObject(0);
                    String login = jsonObject.getString("login");
                    String msg = jsonObject.getString("msg");
                    // On "T" the session is stored, the keyboard hidden and finish() requested. A
                    // failed keepSession jumps to the catch, so the screen stays open.
                    if (login.equals("T")) {
                        keepSession(activity_encode.this, jsonObject);
                        // Uses confirmButton's window token, so it must run before finish().
                        hideKeyboard();
                        finish();
                    } else {
                        Toast.makeText(activity_encode.this, msg, Toast.LENGTH_LONG);
                    }
                    // Runs for both login outcomes and shows msg anchored to confirmButton.
                    PopupHelper.showMessagePopup(activity_encode.this, confirmButton, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity_encode.this, getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap();
                stringMap.put("user_name", AppConfig.userName);
                stringMap.put("encode", code);

                return stringMap;
            }
        });
    }

    /**
     * Keeps the session of a login "T" reply in AppConfig and the prefs and shows it on the profile
     * and favourites tabs. The activation step of the profile tab, AppUtils, shares it.
     */
    public static void keepSession(Context context, JSONObject jsonObject) throws JSONException {
        String token = jsonObject.getString("token");
        String tosal = jsonObject.getString("tosal");
        String stateAccount = jsonObject.getString("stete_account");
        String fullName = jsonObject.getString("name");
        String sal = jsonObject.getString("sal");
        String stateUser = jsonObject.getString("state_user");
        String userName = jsonObject.getString("user_name");
        String uptime = jsonObject.getString("uptime");

        // All eight keys are read before anything is written. A missing key throws JSONException
        // with AppConfig and the prefs left as they were.
        AppConfig.userName = userName;
        AppConfig.tosal = tosal;
        AppConfig.token = token;
        AppConfig.accountState = stateAccount;
        AppConfig.fullName = fullName;
        AppConfig.sal = sal;
        AppConfig.userState = stateUser;
        AppConfig.uptime = uptime;

        // Marks the app as logged in for code that checks AppConfig.loginState.
        AppConfig.loginState = "T";

        // Only the user name and token are kept, under "username" and "t". The other fields live
        // only in AppConfig. apply() writes to disk in the background.
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPrefers", MODE_PRIVATE).edit();
        editor.putString("username", AppConfig.userName);
        editor.putString("t", token);
        editor.apply();

        // Runs only when activity_main.profileAdded is set. currentTab is
        // reassigned after the transactions, so showTransaction still sees the
        // previous tab.
        if(activity_main.profileAdded){
            // Detaching and then attaching the third tab destroys and rebuilds its view, so it is
            // drawn again from the new AppConfig values.
            FragmentTransaction detachTransaction = MainTabsFragment.fragmentManager.beginTransaction();
            detachTransaction.detach(MainTabsFragment. thirdTab);
            detachTransaction.commit();
            FragmentTransaction attachTransaction = MainTabsFragment.fragmentManager.beginTransaction();
            attachTransaction.attach(MainTabsFragment. thirdTab);
            attachTransaction.commit();
            FragmentTransaction showTransaction = MainTabsFragment.fragmentManager.beginTransaction();
            showTransaction.hide(MainTabsFragment. currentTab);
            showTransaction.show(MainTabsFragment. thirdTab);
            showTransaction.commit();


            MainTabsFragment.currentTab = MainTabsFragment. thirdTab;
        }
        // The favourites list is cleared and fetched again for the new session, only when that tab
        // has been added.
        if (activity_main.favoritesAdded) {
            FavoritesFragment.clearFavorites();
            FavoritesFragment.fetchFavorites(context);
        }
    }

    /**
     * Needs a live window token from confirmButton. It hides the keyboard opened for codeInput.
     */
    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmButton.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_encode);

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        codeInput = findViewById(R.id.EditTxtUser_FrEncode);
        confirmButton = findViewById(R.id.BtnLogin_FrEncode);
        messageText = findViewById(R.id.TxtMsg_FrEncode);
        timerText = findViewById(R.id.TxtTimer_FrEncode);
        resendText = findViewById(R.id.TxtTimer2_FrEncode);
        wrongNumberText = findViewById(R.id.TxtNumIsMisted_FrEncode);

        // Starts on open. A "resend" extra of "T" also calls resendCode, which restarts the
        // countdown once its reply arrives.
        startCountdown();

        // The "resend" extra is read only when the intent has extras at all.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String reSend = extras.getString("resend");
            if (reSend.equals("T"))
                resendCode(this);
        }

        // AppConfig.userName is shown here and is also the user_name both requests send. It must
        // be set before this screen opens.
        messageText.setText("کد فعال سازی به شماره " + AppConfig.userName + " ارسال گردید");

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty input is sent as typed. This screen does no length or digit check.
                if (codeInput.getText().toString().length() > 0) {
                    String input = codeInput.getText().toString();
                   activateCode(input);
                } else {
                    Toast.makeText(activity_encode.this, "لطفا کد فعال سازی را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });
        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode(activity_encode.this);
            }
        });
        wrongNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the typed code, hides the fifth tab, shows the second and empties
                // AppConfig.userName. This activity stays open.
                codeInput.setText("");
                FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
                transaction.hide(MainTabsFragment. fifthTab);
                transaction.show(MainTabsFragment. secondTab);
                transaction.commit();
                AppConfig.userName = "";
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending timer so its ticks do not keep writing to this screen's views after it
        // is destroyed.
        countdown.cancel();
    }
}
