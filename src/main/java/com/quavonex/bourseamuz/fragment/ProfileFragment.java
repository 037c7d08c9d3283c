/*
 * Shows the signed-in user's profile and account status, and handles refreshing that data, logging
 * out, opening the account list, support and a link, and checking for app updates. onCreateView
 * stores the inflated widgets, the preferences and the device's ANDROID_ID in static fields. The
 * static login method later writes server data into those same fields, so a view must have been
 * created before login runs. login and checkUpdate both post form parameters through
 * AppConfig.queue and read only the first object of a JSON array reply. Login and logout also move
 * MainTabsFragment.currentTab, which later tab switches use to decide what to hide.
 */
package com.quavonex.bourseamuz.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PersianNumbers;
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_account_list;
import com.quavonex.bourseamuz.activity_main;
import com.quavonex.bourseamuz.activity_tikets;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The view-related fields are static so the static login and hideKeyboard methods can reach them.
 * Each onCreateView call replaces them with the newest view's widgets, so login always updates
 * whichever profile view was inflated last.
 */
public class ProfileFragment extends Fragment {

    /**
     * The "MyPrefers" store. login saves "username" and "t" into it, and the logout handler blanks
     * "username".
     */
    private static SharedPreferences prefs;
    private static String prefsName;
    @SuppressLint("StaticFieldLeak")
    private static TextView tosalText;
    private static TextView txtNameProfile;
    private static TextView txtUptime;
    @SuppressLint("StaticFieldLeak")
    private static RelativeLayout buyAccountRelative;
    @SuppressLint("StaticFieldLeak")
    private static LinearLayout accountLinearLayout;
    @SuppressLint("StaticFieldLeak")
    private static TextView accountStateText;
    /**
     * Read from Settings.Secure.ANDROID_ID in onCreateView and sent by login as phone_id.
     */
    private static String device_id;
    @SuppressLint("StaticFieldLeak")
    RelativeLayout relUpdateApp;
    /**
     * Created anew by each checkUpdate call and dismissed by whichever of its listeners runs.
     */
    ProgressDialog progressDialog;

    /**
     * Posts user_name, token and phone_id to usersUrl + apiPath + "login". When "login" is
     * "T", the fields are copied into AppConfig, the profile views are refreshed, and username and
     * token are saved to prefs. Any other value shows the server's msg as a toast. A parse failure
     * is only printed, and a network error shows ErrorMsg.
     */
    public static void login(final Context context) {
        // The URL is assembled on every call, so a change to activity_main.usersUrl or
        // AppConfig.apiPath takes effect on the next login.
        String url = activity_main.usersUrl+ AppConfig.apiPath+"login";
        AppConfig.queue(context).add(new StringRequest(Request.Method.POST, url ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String msg;
                        try {
                            byte[] array;
                            try {
                                // Volley decodes a body as ISO-8859-1 when no charset header is
                                // given. Re-encoding with that charset recovers the raw bytes, and
                                // decoding them as UTF-8 restores multibyte text such as the msg
                                // field.
                                array = response.getBytes("ISO-8859-1");
                                String responseString = new String(array, "UTF-8");
                                Log.d("frlogin", "Data: "+responseString);
                                JSONArray reader = new JSONArray(responseString);

                                try{
                                    // A missing key makes getString throw JSONException, which is
                                    // caught and printed below. AppConfig.userName is assigned
                                    // before "uptime" is read, so a reply that lacks "uptime"
                                    // still changes the user name but updates no views.
                                    JSONObject reply = reader.getJSONObject(0);
                                    final String login = reply.getString("login");
                                    msg = reply.getString("msg");

                                    // Any value other than "T" counts as a failure and only the
                                    // server's msg is shown. In that case the placeholder text set
                                    // by the update handler stays on screen.
                                    if(login.equals("T"))
                                    {
                                        String tosal = reply.getString("tosal");
                                        String state = reply.getString("stete_account");
                                        String name = reply.getString("name");
                                        String sal = reply.getString("sal");
                                        String token = reply.getString("token");
                                        msg = reply.getString("msg");
                                        String user_Label_state = reply.getString("state_user");
                                        AppConfig.userName = reply.getString("user_name");
                                        String uptime = reply.getString("uptime");

                                        AppConfig.token = token;
                                        AppConfig.tosal = tosal;
                                        AppConfig.accountState = state;
                                        AppConfig.fullName = name;
                                        AppConfig.sal = sal;
                                        AppConfig.userState = user_Label_state;

                                        // Marks the third tab as current, so the next transaction
                                        // that hides currentTab (the logout handler, for example)
                                        // hides that tab.
                                        MainTabsFragment.currentTab = MainTabsFragment.thirdTab;

                                        AppConfig.loginState = "T";
                                        AppConfig.uptime = uptime;

                                        txtNameProfile.setText(AppConfig.fullName);

                                        String accountLabeText;
                                        // Only "T" selects the first label. For any other state,
                                        // tosal is forced to "0" and the buy panel is shown. For
                                        // example, a reply with state "F" and tosal "30" displays
                                        // 0.
                                        if (AppConfig.accountState.equals("T")) {
                                            accountLabeText = "کاربر ویژه";
                                            accountStateText.setTextColor(context.getResources().getColor(R.color.TextDark));
                                            buyAccountRelative.setVisibility(View.GONE);
                                        } else {
                                            accountLabeText = "کاربر عادی";
                                            accountStateText.setTextColor(context.getResources().getColor(R.color.Yellow));
                                            AppConfig.tosal = "0";
                                            buyAccountRelative.setVisibility(View.VISIBLE);
                                        }

                                        accountStateText.setText(PersianNumbers.toPersianDigits(accountLabeText));

                                        tosalText.setText(PersianNumbers.toPersianDigits(AppConfig.tosal));

                                        txtUptime.setText(PersianNumbers.toPersianDigits(uptime));

                                        // Only username and token go to preferences, under
                                        // "username" and "t". The other values live only in
                                        // AppConfig's fields.
                                        SharedPreferences.Editor prefEdit = prefs.edit();
                                        prefEdit.putString("username", AppConfig.userName);
                                        prefEdit.putString("t", token);
                                        prefEdit.apply();
                                        // hideKeyboard uses buyAccountRelative's window token,
                                        // which onCreateView must already have assigned.
                                        hideKeyboard(context);
                                    }
                                    else
                                    {
                                        Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
                                    }

                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    // Network or HTTP failures end here: a toast is shown, and AppConfig and the
                    // views are left untouched.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Error
                        Toast.makeText(context,context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so userName, token and
                // device_id are read at send time, not when login was called.
                Map<String, String>  params = new HashMap<>();
                params.put("user_name",AppConfig.userName);
                params.put("token",AppConfig.token);
                params.put("phone_id",device_id);

                return params;
            }
        });
    }

    /**
     * Hides the soft keyboard for whichever window holds buyAccountRelative, so that field must
     * point to a view from an inflated layout.
     */
    public static void hideKeyboard(Context context){
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(buyAccountRelative.getWindowToken(), 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_profile_frg1,container,false);
        device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // prefs is reassigned each time a view is created. login and the logout handler both use
        // whichever store was set last.
        prefsName = "MyPrefers";
        prefs = getActivity().getSharedPreferences(prefsName, Activity.MODE_PRIVATE);

        tosalText = view.findViewById(R.id.TxtSalAcc); //text tosal
        txtUptime    = view.findViewById(R.id.TxtUpdate_FrgProfile);
        accountStateText = view.findViewById(R.id.TxtStateAcc);
        txtNameProfile  = view.findViewById(R.id.TxtName_FrgProfile);
        RelativeLayout relUpdateAcc = view.findViewById(R.id.RelUpdateAcc_FrgProfile);
        RelativeLayout relSupport  = view.findViewById(R.id.RelSupport_FrProfile);
        relUpdateApp  = view.findViewById(R.id.RelUpdateApp_FrProfile);
        RelativeLayout relMoarefi  = view.findViewById(R.id.RelMoarefi_FrProfile);
        RelativeLayout relLogout  = view.findViewById(R.id.RelTel_FrProfile);
        buyAccountRelative  = view.findViewById(R.id.RelBuyAcc_FrProfileFrg1);
        accountLinearLayout   = view.findViewById(R.id.LinBoxShowAcc_FrgProfile);

        // Both flags default to "F" when unset, so the equals calls below never run on null.
        if(AppConfig.showAccount==null)
            AppConfig.showAccount = "F";

        if(AppConfig.accountState==null)
            AppConfig.accountState = "F";

        // With showAccount "T", the account box is shown and the buy panel appears only when
        // accountState is exactly "F". With any other showAccount value, both are hidden.
        if(AppConfig.showAccount.equals("T")) {
            accountLinearLayout.setVisibility(View.VISIBLE);
            if (AppConfig.accountState.equals("F")) {
                buyAccountRelative.setVisibility(View.VISIBLE);
            } else {
                buyAccountRelative.setVisibility(View.GONE);
            }
        }
        else
        {
            accountLinearLayout.setVisibility(View.GONE);
            buyAccountRelative.setVisibility(View.GONE);
        }

        relLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Logout blanks the saved username but leaves the saved token under "t". It then
                // clears the in-memory user fields and switches back to the first tab.
                SharedPreferences.Editor prefEdit = prefs.edit();
                prefEdit.putString("username","");
                prefEdit.apply();

                AppConfig.userName = "";
                AppConfig.fullName = "";
                AppConfig.tosal = "";
                AppConfig.loginState = "F";
                // Hides whatever currentTab points to, so which tab disappears depends on the last
                // code that set currentTab.
                FragmentTransaction fragmentTransaction = MainTabsFragment.fragmentManager.beginTransaction();
                fragmentTransaction.hide(MainTabsFragment.currentTab);
                fragmentTransaction.show(MainTabsFragment.firstTab);
                fragmentTransaction.commit();
                MainTabsFragment.currentTab = MainTabsFragment.firstTab;
                // Detaching and then reattaching favoritesFragment in two commits destroys and
                // rebuilds its view, so it is drawn again after the user fields above have been
                // cleared.
                if(activity_main.favoritesAdded==true)
                {
                    FragmentTransaction fragmentTransaction2 = activity_main.fragmentManager.beginTransaction();
                    fragmentTransaction2.detach(activity_main.favoritesFragment);
                    fragmentTransaction2.commit();
                    FragmentTransaction fragmentTransaction3 = activity_main.fragmentManager.beginTransaction();
                    fragmentTransaction3.attach(activity_main.favoritesFragment);
                    fragmentTransaction3.commit();
                }
            }
        });

        relUpdateAcc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The placeholders are replaced only when login receives "T". On a rejection or a
                // network error they stay on screen.
                accountStateText.setText("در حال دریافت");
                tosalText.setText("در حال دریافت");
                login(getActivity());
            }
        });

        buyAccountRelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account list opens only when AppConfig.userName is non-empty. After logout
                // it is "", so the toast shows instead.
                if(AppConfig.userName.equals("")==false)
                {
                    Intent intentActivity   = new Intent(getActivity(), activity_account_list.class);
                    startActivity(intentActivity);
                }
                else
                {
                    Toast.makeText(getActivity(),"شما هنوز وارد حساب کاربری نشده اید",Toast.LENGTH_LONG).show();
                }
            }
        });

        relSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentActivity = new Intent(getActivity(),activity_tikets.class);
                startActivity(intentActivity);
            }
        });

        // checkUpdate is an instance method, so it uses this fragment's dialog field and
        // relUpdateApp as the popup anchor.
        relUpdateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkUpdate(getActivity());
            }
        });

        relMoarefi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link stored in the Hashtag string resource with whatever app handles
                // ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.Hashtag)));
                startActivity(browserIntent);
            }
        });

        // Redraws the labels from AppConfig each time a view is created. As in login, any state
        // other than "T" forces tosal to "0". The "T" branch keeps the text color from the layout.
        String accoutLabeText;
        if(AppConfig.accountState.equals("T"))
        {
            accoutLabeText = "کاربر ویژه";
        }
        else
        {
            accoutLabeText = "کاربر عادی";
            accountStateText.setTextColor(getActivity().getResources().getColor(R.color.Yellow));
            AppConfig.tosal = "0";
        }
        accountStateText.setText(PersianNumbers.toPersianDigits(accoutLabeText));
        tosalText.setText(PersianNumbers.toPersianDigits(AppConfig.tosal));
        txtNameProfile.setText(PersianNumbers.toPersianDigits(AppConfig.fullName));
        txtUptime.setText(PersianNumbers.toPersianDigits(AppConfig.sal));
        txtUptime.setText(PersianNumbers.toPersianDigits(AppConfig.uptime));
        return view;
    }

    /**
     * Shows a non-cancelable dialog and posts user_name and token to catsUrl + apiPath +
     * "appupdate". When the "version" field is greater than AppConfig.appVersion, the server's msg
     * is shown as a web popup. Otherwise NoUpdate is shown.
     */
    private void checkUpdate(final Context context)
    {
        try {
            // Each call replaces the field with a new dialog. The listeners dismiss whichever
            // dialog the field holds when they run.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("لطفا شکیبا باشید!");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Uses activity_main.catsUrl, while login uses usersUrl.
            String url = activity_main.catsUrl+ AppConfig.apiPath+"appupdate";
            Log.d("ddddsdkjsf", url);
            AppConfig.queue(context).add(new StringRequest(Request.Method.POST, url ,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Dismissed on every reply, so an empty or broken one does not leave
                            // the non-cancelable dialog on screen.
                            progressDialog.dismiss();

                            byte[] array;
                            try
                            {
                                // The same ISO-8859-1 to UTF-8 repair as in login, so the msg text
                                // decodes correctly.
                                array = response.getBytes("ISO-8859-1");
                                String responseString = new String(array, "UTF-8");
                                try
                                {
                                    JSONArray jsonArray = new JSONArray(responseString);
                                    // An empty array shows nothing, and the dialog has already
                                    // been closed above.
                                    if(jsonArray.length()>0)
                                    {
                                        /*  Handle json respons  */
                                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                                        try
                                        {
                                            String version = jsonObject.getString("version");
                                            String text = jsonObject.getString("msg");

                                            // parseInt throws on a non-numeric version. That is
                                            // caught just below; the dialog is already dismissed.
                                            // For example, "12" against appVersion 11 shows the
                                            // popup.
                                            if(Integer.parseInt(version) > AppConfig.appVersion ){
                                                PopupHelper.showWebMessagePopup(getActivity(), relUpdateApp, text);
                                            }
                                            else {
                                                PopupHelper.showMessagePopup(getActivity(), relUpdateApp, context.getResources().getString(R.string.NoUpdate));
                                            }
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Error
                            Toast.makeText(context,context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                            // Closing the dialog here too means a failed request also leaves the
                            // screen usable.
                            progressDialog.dismiss();
                        }
                    }
            ){
                @Override
                protected Map<String, String> getParams() {
                    // Only user_name and token are sent; unlike login, no phone_id is included.
                    Map<String, String>  params = new HashMap<>();
                    params.put("user_name",AppConfig.userName);
                    params.put("token",AppConfig.token);

                    return params;
                }
            });
        }
        catch (Exception e) {
            // Catches failures while creating the dialog or queuing the request. Replies that
            // arrive later are handled only inside the listeners.
            e.printStackTrace();
        }

    }

}
