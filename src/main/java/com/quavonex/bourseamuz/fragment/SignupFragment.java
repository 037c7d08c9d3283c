/*
 * Registers a new user from a name, an 11-character user field and a password, posting them with
 * the device's ANDROID_ID to usersUrl + apiPath + "new". The click handler validates the input,
 * shows a non-cancelable dialog and calls registerUser, and both of registerUser's listeners
 * dismiss that dialog. A reply with login "E" whose user_name matches the typed one stores the
 * user name and token in AppConfig, hides the second tab, shows the fifth, and fills AppUtils'
 * activation text. Any other parsed reply shows the server's msg in a popup, and a separate link
 * returns to the first tab.
 */
package com.quavonex.bourseamuz.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_main;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupFragment extends Fragment {

    private EditText edtTxtName;
    private EditText edtTxtUser;
    private EditText edtTxtPass;
    private Button btnSignup;
    /**
     * Set from ANDROID_ID in onCreateView and read by getParams when the request is sent.
     */
    private String device_id;
    /**
     * Created on each valid submit and dismissed by registerUser's listeners.
     */
    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_singup_frg1,container,false);
        device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String prefsName = "MyPrefers";
        getActivity().getSharedPreferences(prefsName, Activity.MODE_PRIVATE);

        edtTxtName = view.findViewById(R.id.EditTxtName_ActLogin); //text Name
        edtTxtUser = view.findViewById(R.id.EditTxtUser_ActLogin); //text User
        edtTxtPass = view.findViewById(R.id.EditTxtPass_ActLogin); //text Pass
        btnSignup = view.findViewById(R.id.BtnLogin_ActLogin); // Button Signup
        TextView txtLogin = view.findViewById(R.id.TxtContact_ActLogin);
        ImageView imgName = view.findViewById(R.id.imgname_fr1_frg1); //Name Image
        ImageView imgUser = view.findViewById(R.id.imguser_fr1_frg1); //User Image
        ImageView imgPass = view.findViewById(R.id.imgpass_fr1_frg1); //Pass Image

        imgName.setImageDrawable(getResources().getDrawable(R.drawable.ic_username_day));
        imgUser.setImageDrawable(getResources().getDrawable(R.drawable.ic_username_day));
        imgPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_userpass_day));

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Concatenating with "" turns each Editable into a String.
                String name = ""+edtTxtName.getText();
                String user = ""+edtTxtUser.getText();
                String pass = ""+edtTxtPass.getText();

                String url = activity_main.usersUrl+ AppConfig.apiPath+"new";

                String messageText = null;

                // The user field must be exactly 11 characters; 10 or 12 falls to the outer else.
                // With 11 characters, an empty name or password sets the inner else message
                // instead.
                if(user.length()==11)
                {
                    if(!(pass.length()<=0||name.length()<=0))
                    {
                        // The dialog is shown before the request is queued, so it covers the whole
                        // round trip.
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("لطفا شکیبا باشید!");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        registerUser(url,name,user,pass);
                        // Returning here skips the toast, which is reached only after one of the
                        // else branches has set messageText.
                        return;
                    }
                    else
                    {
                        messageText = "لطفا تمام بخش را وارد نمایید";
                    }
                }
                else
                {
                    messageText = "شماره موبایل خود را صحیح وارد نمایید";
                }

                Toast.makeText(getActivity(),messageText,Toast.LENGTH_LONG).show();
            }
        });

        txtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides whatever currentTab is, shows the first tab, and records that tab so the
                // next switch hides it.
                FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
                transaction.hide(MainTabsFragment.currentTab);
                transaction.show(MainTabsFragment.firstTab);
                transaction.commit();
                MainTabsFragment.currentTab = MainTabsFragment.firstTab;
            }
        });

        return view;
    }

    /**
     * The url comes from the click handler. name, user and pass are captured for getParams and for
     * matching the echoed user_name.
     */
    private void registerUser(String url, final String name, final String user, final String pass) {

        AppConfig.queue(getActivity()).add(new StringRequest(Request.Method.POST, url ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String msg;
                        try {
                            byte[] array;
                            try {
                                // The same ISO-8859-1 to UTF-8 repair as in ProfileFragment.login,
                                // so multibyte text in msg decodes correctly.
                                array = response.getBytes("ISO-8859-1");
                                String responseString = new String(array, "UTF-8");
                                Log.d("dsfjkjfki",responseString);
                                JSONArray reader = new JSONArray(responseString);

                                try{
                                    // An empty array does nothing here; the dialog is still
                                    // dismissed below.
                                    if(reader.length()>0)
                                    {
                                        // A missing "msg", "user_name" or "login" key throws and
                                        // is printed, and no popup is shown.
                                        final JSONObject reply = reader.getJSONObject(0);
                                        msg = reply.getString("msg");
                                        final String user_name = reply.getString("user_name");
                                        // A rejection may come without a token, so it is read
                                        // as "" then and the msg still shows.
                                        final String token = reply.optString("token");
                                        String login = reply.getString("login");


                                        // Success needs both login "E" and an echoed user_name
                                        // equal to the typed value. For example, "E" with a
                                        // different user_name goes to the popup.
                                        if(login.equals("E") && user_name.equals(user))
                                        {
                                            AppConfig.userName = user_name;
                                            AppConfig.token = token;
                                            // The hide and the attach-and-show run as separate
                                            // commits. currentTab is set to fifthTab so the next
                                            // tab switch hides it.
                                            FragmentTransaction hideTransaction = MainTabsFragment.fragmentManager.beginTransaction();
                                            hideTransaction.hide(MainTabsFragment.secondTab);
                                            hideTransaction.commit();

                                            FragmentTransaction showTransaction = MainTabsFragment.fragmentManager.beginTransaction();
                                            showTransaction.attach(MainTabsFragment.fifthTab);
                                            showTransaction.show(MainTabsFragment.fifthTab);
                                            showTransaction.commit();
                                            MainTabsFragment.currentTab = MainTabsFragment.fifthTab;

                                            // prepareActivation runs before activationText is
                                            // filled, and the message includes the
                                            // AppConfig.userName assigned just above.
                                            AppUtils.prepareActivation();
                                            AppUtils.activationText.setText("کد فعال سازی به شماره "+AppConfig.userName+" ارسال گردید");
                                            // The fields are cleared only on success, so a
                                            // rejected signup keeps the input for correction.
                                            edtTxtName.setText("");
                                            edtTxtUser.setText("");
                                            edtTxtPass.setText("");
                                        }
                                        else
                                        {
                                            PopupHelper.showMessagePopup(getActivity(),btnSignup,msg);
                                        }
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

                        // Placed after every catch, so the dialog closes on success, rejection, an
                        // empty array or a parse failure.
                        progressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    // Network or HTTP failures close the dialog, log the error and show ErrorMsg,
                    // and AppConfig is left untouched.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Error
                        progressDialog.dismiss();
                        Log.d("dsfjkjfki", ""+error);
                        Toast.makeText(getActivity(),getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                // name, user_name, pass and phone_id are read when Volley builds the request body.
                Map<String, String>  params = new HashMap<>();
                params.put("name",name);
                params.put("user_name",user);
                params.put("pass",pass);
                params.put("phone_id",device_id);

                return params;
            }
        });
    }

}
