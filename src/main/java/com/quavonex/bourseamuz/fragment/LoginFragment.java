/*
 * Shows a login form, checks that the user name is exactly 11 characters and the password is
 * non-empty, then posts user_name, pass and the device ANDROID_ID to a login URL through Volley. A
 * progress dialog that cannot be cancelled opens on click and closes in whichever Volley callback
 * fires. On a "T" reply the JSON fields are copied into static AppConfig fields, the user name and
 * token are saved to SharedPreferences, and the tabs held in MainTabsFragment's static fields
 * switch to the third tab. An "E" reply opens an activation dialog. The signup and forget-password
 * links swap tabs the same way and keep MainTabsFragment.currentTab pointing at the visible tab.
 */
package com.quavonex.bourseamuz.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quavonex.bourseamuz.activity_main;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFragment extends Fragment
{
    private EditText userInput,passInput;

    private Button loginButton;

    SharedPreferences prefs;

    /**
     * The same preferences file name is used in onCreateView and again when the login reply stores
     * the user name and token.
     */
    private String prefsName = "MyPrefers";

    /**
     * Read once in onCreateView and sent later as phone_id by getParams, so a request can only be
     * built after the view has been created.
     */
    private String phoneId;

    ///////////////progress dialog
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle saveInstance)
    {
        View view = inflator.inflate(R.layout.fr_login_frg1, container, false);

        //phone id initial
        phoneId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        //share preferences
        prefs = getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        userInput = view.findViewById(R.id.EditTxtUser_FrLoginFrg1);
        passInput = view.findViewById(R.id.EditTxtPass_FrLoginFrg1);

        loginButton = view.findViewById(R.id.BtnLogin_FrLoginFrg1);
        TextView signupButton = view.findViewById(R.id.TxtSignup_FrLoginFrg1);
        TextView teleButton = view.findViewById(R.id.TxtTele_FrLoginFrg1);
        TextView forgetPasstButton = view.findViewById(R.id.TxtForgetPass_FrLoginFrg1);

        ImageView userImage = view.findViewById(R.id.imguser_fr1_frg1);
        ImageView passImage = view.findViewById(R.id.imgpass_fr1_frg1);

        //show day images
        userImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_username_day));
        passImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_userpass_day));


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //for get value from user or password object. we must cast it to String
                String userName = userInput.getText() + "";
                String passWord = passInput.getText() + "";
                // The full URL is activity_main.usersUrl, then AppConfig.apiPath, then the literal
                // "login", joined with no separator added here.
                String urlString =  activity_main.usersUrl + AppConfig.apiPath + "login";

                // Only the length is tested, not the characters. A 10- or 12-character entry gets
                // the mobile-number toast, and any 11 characters pass.
                if (userName.length() == 11 )
                {
                    //it is ok and user name is true.
                    if (passWord.length() > 0)
                    {
                        //show progress dialog.
                        progressDialog = new ProgressDialog(LoginFragment.this.getActivity());
                        progressDialog.setMessage("لطفا شکیبا باشید!");
                        // With cancelling turned off, the back key cannot close the dialog, so
                        // only onResponse or onErrorResponse in sendLoginRequest dismisses it.
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        //send request to check username and password are valid.
                        sendLoginRequest(urlString, userName,passWord);

                    }
                    else
                    {
                        //password field is empty
                        Toast.makeText(getActivity(), "لطفا تمام بخش را وارد نمایید", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    //mobile number (user name) must be 11 digits
                    Toast.makeText(getActivity(), "شماره موبایل خود را صحیح وارد نمایید", Toast.LENGTH_LONG).show();
                }
            }
        });

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction transaction;

                transaction = MainTabsFragment.fragmentManager.beginTransaction();
                // Hide and show go in two separate transactions. They are committed in this order,
                // so the first tab is hidden before the second is shown.
                transaction.hide(MainTabsFragment.firstTab);
                transaction.commit();

                transaction = MainTabsFragment.fragmentManager.beginTransaction();
                transaction.show(MainTabsFragment.secondTab);
                transaction.commit();
                // Later code hides whatever currentTab holds, so this must track the tab just
                // shown, or a successful login would hide the wrong one.
                MainTabsFragment.currentTab = MainTabsFragment.secondTab;
            }
        });

        teleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupHelper.showMessagePopup(getActivity(),view,getResources().getString(R.string.ContactTel));
            }
        });

        forgetPasstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction;
                // Unlike the signup link, the hide and show here are done in one transaction.
                transaction = MainTabsFragment.fragmentManager.beginTransaction();
                transaction.hide(MainTabsFragment.firstTab);
                transaction.show(MainTabsFragment.fourthTab);
                transaction.commit();
                MainTabsFragment.currentTab = MainTabsFragment.fourthTab;

            }
        });


        return view;
    }


    private void sendLoginRequest(String url, String userName, String passWord)
    {
        // Only the URL is logged. The user name and password go in the request body built by
        // getParams.
        Log.d("frlogin","Data: "+url);

        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    // Volley's StringRequest decodes the body with the response's charset and
                    // falls back to ISO-8859-1. Encoding back to ISO-8859-1 gives the original
                    // bytes one per character, and decoding them as UTF-8 restores non-Latin text
                    // such as the server's messages.
                    String Data = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    // the response carries the session token, so only its length is logged
                    Log.d("frlogin","Data length: "+Data.length());

                    // The reply must be a JSON array. An empty array or a non-array body throws
                    // here and is handled by the catch below.
                    JSONArray jsnArry=new JSONArray(Data);

                    //
                    JSONObject jsonObject =jsnArry.getJSONObject(0);

                    // Both "login" and "msg" must be present on every path. A missing key throws
                    // before any branch runs, so the dialog closes and ErrorMsg is shown.
                    String login = jsonObject.getString("login");

                    //for msg
                    String msg = jsonObject.getString("msg");

                    if (login.equals("T"))
                    {
                        //get strings
                        String tosal = jsonObject.getString("tosal");
                        String stete_account = jsonObject.getString("stete_account");
                        String name = jsonObject .getString("name");
                        String sal = jsonObject .getString("sal");
                        String token = jsonObject .getString("token");
                        // This reads the same "msg" key as msg above, so msgNext always equals
                        // msg.
                        String msgNext = jsonObject .getString("msg");
                        String state_user = jsonObject.getString("state_user");
                        // This field is assigned as soon as user_name is read. If uptime is
                        // missing, AppConfig.userName has already changed while token and the
                        // other AppConfig fields keep their old values.
                        AppConfig.userName = jsonObject.getString("user_name");
                        String uptime = jsonObject.getString("uptime");


                        //bind to static AppConfig
                        AppConfig.token = token;
                        AppConfig.tosal = tosal;
                        AppConfig.accountState = stete_account;
                        AppConfig.fullName = name;
                        AppConfig.sal = sal;
                        AppConfig.userState = state_user;

                        AppConfig.loginState = "T";
                        AppConfig.uptime=uptime;

                        //set prefrence
                        prefs = LoginFragment.this.getActivity().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("username", userName);
                        editor.putString("t", token);
                        // apply() writes to disk in the background, so the values are visible in
                        // memory at once but may not be on disk yet.
                        editor.apply();

                        hideKeyboard();


                        //set next step fragment
                        FragmentTransaction transaction;

                        transaction = MainTabsFragment.fragmentManager.beginTransaction();
                        // Detaching and then re-attaching the third tab makes the FragmentManager
                        // rebuild its view, so it is recreated after the new AppConfig values are
                        // set.
                        transaction.detach(MainTabsFragment.thirdTab);
                        transaction.commit();

                        transaction = MainTabsFragment.fragmentManager.beginTransaction();
                        transaction.attach(MainTabsFragment.thirdTab);
                        transaction.commit();

                        transaction = MainTabsFragment.fragmentManager.beginTransaction();
                        // currentTab is hidden rather than firstTab, so this works whichever tab
                        // the user reached the login from.
                        transaction.hide(MainTabsFragment.currentTab);
                        transaction.show(MainTabsFragment.thirdTab);
                        transaction.commit();

                        MainTabsFragment.currentTab = MainTabsFragment.thirdTab;


                        // Messages of zero or one character are treated as empty and not shown.
                        if (msgNext.length()>1)
                        {
                            PopupHelper.showMessagePopup(LoginFragment.this.getActivity(), loginButton, msgNext);
                        }


                        // This runs only when the favoritesAdded flag is set.
                        if (activity_main.favoritesAdded)
                        {
                            // The same detach and re-attach step rebuilds the favorites fragment
                            // held by activity_main.
                            transaction = activity_main.fragmentManager.beginTransaction();
                            transaction.detach(activity_main.favoritesFragment);
                            transaction.commit();
                            transaction = activity_main.fragmentManager.beginTransaction();
                            transaction.attach(activity_main.favoritesFragment);
                            transaction.commit();

                        }


                    }//end of login is T
                    else
                    {
                        boolean needsActivation = false;
                        // Any login value other than "T" or "E" falls to the else branch. There
                        // only a message longer than one character is shown, and the dialog still
                        // closes below.
                        needsActivation = login.equals("E");
                        if ( needsActivation )
                        {
                            // The activation step sends the new code to this number
                            AppConfig.userName = userName;
                            PopupHelper.showActivationDialog(LoginFragment.this.getActivity(), loginButton, msg);

                        }
                        else
                        {
                            //for other errorMessage
                            if (msg.length()>1)
                            {
                                PopupHelper.showMessagePopup(LoginFragment.this.getActivity(), loginButton, msg);
                            }
                        }
                    }


                }
                catch (Exception e)
                {
                    // Any parse or missing-key failure ends here and shows ErrorMsg.
                    e.printStackTrace();
                    Toast.makeText(LoginFragment.this.getActivity(), LoginFragment.this.getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                }
                // This sits after the try/catch, so the dialog closes on success, on every reject
                // branch, and after a parse failure.
                progressDialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On a network or HTTP error no JSON is read and no AppConfig state changes. Only
                // the dialog closes and the generic error toast appears.
                progressDialog.dismiss();

                Toast.makeText(LoginFragment.this.getActivity(), LoginFragment.this.getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {

                Map<String, String> map = new HashMap<>();

                map.put("user_name", userName);
                map.put("pass", passWord);
                map.put("phone_id", phoneId);


                return map;
            }
        };

        // The request runs asynchronously, so sendLoginRequest returns at once and all of the
        // reply handling happens later in the listeners above.
        AppConfig.queue(getActivity()).add(stringRequest);
    }


    /**
     * This uses the login button's window token, so it needs the view from onCreateView to still
     * exist.
     */
    void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard unconditionally, whether it was opened implicitly or
        // explicitly.
        imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);
    }
}
