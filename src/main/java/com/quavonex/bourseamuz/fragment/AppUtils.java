package com.quavonex.bourseamuz.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_encode;
import com.quavonex.bourseamuz.activity_main;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activation-code step of activity_encode inside the profile tab, on the same layout. A good
 * code logs the user in as LoginFragment does and shows the profile, thirdTab; "number mistaken"
 * goes back to the sign-up form, secondTab.
 */
public class AppUtils extends Fragment {

    /**
     * Static so that SignupFragment and PopupHelper can reach them once this tab's view exists.
     * They hold the views of the latest view.
     */
    public static TextView activationText;
    private static TextView timerText, resendText;
    private static CountDownTimer countdown;
    private static ProgressDialog progressDialog;

    private EditText codeInput;
    private Button loginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_encode, container, false);

        codeInput = view.findViewById(R.id.EditTxtUser_FrEncode);
        loginButton = view.findViewById(R.id.BtnLogin_FrEncode);
        activationText = view.findViewById(R.id.TxtMsg_FrEncode);
        timerText = view.findViewById(R.id.TxtTimer_FrEncode);
        resendText = view.findViewById(R.id.TxtTimer2_FrEncode);
        TextView wrongNumberText = view.findViewById(R.id.TxtNumIsMisted_FrEncode);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeInput.getText().toString().length() > 0) {
                    activateCode(codeInput.getText().toString());
                } else {
                    Toast.makeText(getActivity(), "لطفا کد فعال سازی را وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode(getActivity());
            }
        });

        // Back to the sign-up form to type the number again
        wrongNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                codeInput.setText("");
                FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
                transaction.hide(MainTabsFragment.fifthTab);
                transaction.show(MainTabsFragment.secondTab);
                transaction.commit();
                MainTabsFragment.currentTab = MainTabsFragment.secondTab;
                AppConfig.userName = "";
            }
        });

        return view;
    }

    /**
     * Shows the 120 s countdown until a new code may be asked for, then the resend link. A new
     * countdown replaces a running one.
     */
    public static void prepareActivation() {
        if (countdown != null) {
            countdown.cancel();
        }
        countdown = activity_encode.startCountdown(timerText, resendText);
    }

    /**
     * Asks for a new code for AppConfig.userName.
     */
    public static void resendCode(final Context context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("لطفا شکیبا باشید!");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String url = activity_main.usersUrl + AppConfig.apiPath + "resend_encode";

        AppConfig.queue(context).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // re-decode the response body as UTF-8
                    JSONObject jsonObject = new JSONArray(new String(response.getBytes("ISO-8859-1"), "UTF-8")).getJSONObject(0);
                    String msg = jsonObject.getString("msg");
                    if (jsonObject.getString("state").equals("T")) {
                        activationText.setText(msg);
                    } else {
                        PopupHelper.showMessagePopup(context, activationText, msg);
                    }
                    prepareActivation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", AppConfig.userName);
                return params;
            }
        });
    }

    /**
     * Sends the entered code. On login "T" the session is kept and the profile is shown; the
     * reply's msg is shown either way.
     */
    private void activateCode(final String code) {
        String url = activity_main.usersUrl + AppConfig.apiPath + "enable";

        AppConfig.queue(getActivity()).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // re-decode the response body as UTF-8
                    JSONObject jsonObject = new JSONArray(new String(response.getBytes("ISO-8859-1"), "UTF-8")).getJSONObject(0);
                    String msg = jsonObject.getString("msg");
                    if (jsonObject.getString("login").equals("T")) {
                        // As on activity_encode: the session is kept and thirdTab replaces this
                        // tab, currentTab.
                        activity_encode.keepSession(getActivity(), jsonObject);
                        codeInput.setText("");
                    }
                    PopupHelper.showMessagePopup(getActivity(), loginButton, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", AppConfig.userName);
                params.put("encode", code);
                return params;
            }
        });
    }
}
