/*
 * Registers a new account. onCreate restores saved AppConfig values, reads which screen opened it,
 * and checks the form on each button press before calling signUp. signUp posts the name, user
 * name, password and the device's ANDROID_ID. An accepted answer stores the returned user name and
 * token in AppConfig and moves on to activity_encode; any other answer shows the server's msg in a
 * popup. onSaveInstanceState and onCreate use the same five keys, so the AppConfig login values
 * survive the activity being recreated.
 */
package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PopupHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class activity_signup extends AppCompatActivity {
    /**
     * Bundle keys for the saved AppConfig values. They are assigned in onCreate before the restore
     * step and before any save. phoneId is the device's ANDROID_ID sent with the sign-up.
     */
    private String userNameKey, accStateKey, loginStateKey, tokenKey, bodyKey, phoneId;
    private String prefsName = "MyPrefers";
    EditText nameEdit, userEdit, passEdit;
    Button signupButton;
    TextView loginLinkText;

    //   Video Refrens
    String referrer, videoDes, videoId, needAcc;

    ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only a screen opened from a video detail goes back to activity_show_learn with that
        // video's id, description and need_acc; in every case this activity then finishes.
        if (referrer.equals("ActDetialsVideo")) {
            Intent intent = new Intent(activity_signup.this, activity_show_learn.class);
            intent.putExtra("refrens", "ActDetialsVideo");
            intent.putExtra("id", videoId);
            intent.putExtra("des", videoDes);
            intent.putExtra("need_acc", needAcc);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        phoneId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        userNameKey = "user_name_Config";
        accStateKey = "StateAcc_Config";
        loginStateKey = "LoginState";
        tokenKey = "token_Config";
        bodyKey = "Body";

        // Non-null only when the activity is being recreated; the values written by
        // onSaveInstanceState are put back into AppConfig.
        if (savedInstanceState != null) {
            AppConfig.userName = savedInstanceState.getString(userNameKey);
            AppConfig.accountState = savedInstanceState.getString(accStateKey);
            AppConfig.loginState = savedInstanceState.getString(loginStateKey);
            AppConfig.token = savedInstanceState.getString(tokenKey);
            AppConfig.body = savedInstanceState.getString(bodyKey);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            referrer = extras.getString("refrens");
            if (referrer.equals("ActDetialsVideo")) {
                videoId = extras.getString("id");
                videoDes = extras.getString("des");
                needAcc = extras.getString("need_acc");
            }
        }

        ImageView imgName = findViewById(R.id.imgname_ActSignup);
        ImageView imgUser = findViewById(R.id.imguser_ActSignup);
        ImageView imgPass = findViewById(R.id.imgpass_ActSignup);

        imgName.setImageDrawable(getResources().getDrawable(R.drawable.ic_username_day));
        imgUser.setImageDrawable(getResources().getDrawable(R.drawable.ic_username_day));
        imgPass.setImageDrawable(getResources().getDrawable(R.drawable.ic_userpass_day));

        getSharedPreferences(prefsName, MODE_PRIVATE);

        nameEdit = (EditText) findViewById(R.id.EditTxtName_ActSignup);
        userEdit = (EditText) findViewById(R.id.EditTxtUser_ActSignup);
        passEdit = (EditText) findViewById(R.id.EditTxtPass_ActSignup);
        signupButton = (Button) findViewById(R.id.BtnLogin_ActSignup);
        loginLinkText = (TextView) findViewById(R.id.TxtContact_ActSignup);

        RelativeLayout relBack = findViewById(R.id.RelBackActSignup);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Appending "" turns each field's Editable into a String.
                String name = nameEdit.getText() + "";
                String userName = userEdit.getText() + "";
                String pass = passEdit.getText() + "";

                String url = activity_main.usersUrl + AppConfig.apiPath + "new";

                // The user name must be exactly 11 characters. Any other length gets the error
                // toast before the other fields are checked.
                if (userName.length() == 11) {
                    // Name and password only need to be non-empty.
                    if (pass.length() > 0 && name.length() > 0) {

                        // The dialog can't be cancelled, so the screen stays blocked until
                        // signUp's success or error listener dismisses it.
                        progressDialog = new ProgressDialog(activity_signup.this);
                        progressDialog.setMessage("لطفا شکیبا باشید!");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        signUp(url, name, userName, pass);

                    } else {
                        Toast.makeText(activity_signup.this, "لطفا تمام بخش را وارد نمایید", Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(activity_signup.this, "شماره موبایل خود را صحیح وارد نمایید", Toast.LENGTH_LONG).show();
                }


            }
        });

        loginLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_signup.this, activity_login.class);
                // These extras are sent with "ActDetialsVideo" whatever screen opened this one;
                // when it was not a video, id, des and need_acc are null.
                intent.putExtra("refrens", "ActDetialsVideo");
                intent.putExtra("id", videoId);
                intent.putExtra("des", videoDes);
                intent.putExtra("need_acc", needAcc);
                startActivity(intent);
            }
        });

        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These are the same keys onCreate reads back, so the five AppConfig values survive
        // recreation.
        savedInstanceState.putString(userNameKey, AppConfig.userName);
        savedInstanceState.putString(accStateKey, AppConfig.accountState);
        savedInstanceState.putString(loginStateKey, AppConfig.loginState);
        savedInstanceState.putString(tokenKey, AppConfig.token);
        savedInstanceState.putString(bodyKey, AppConfig.body);

    }

    /**
     * Posts the form to the users API. The callbacks run on the main thread, and both of them
     * dismiss progressDialog.
     */
    private void signUp(String url, final String name, final String userName, final String pass) {

        AppConfig.queue(activity_signup.this).add(new StringRequest(Request.Method.POST, url,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Reads the body again as UTF-8 bytes so non-Latin text decodes
                            // correctly.
                            String responseBody = new String(response.getBytes("ISO-8859-1"), "UTF-8");

                            JSONObject jsonObject;

                            JSONArray jsonArray = new JSONArray(responseBody);
                            // Only the first element is read. An empty array changes nothing
                            // except closing the dialog.
                            if (jsonArray.length() > 0) {
                                jsonObject = jsonArray.getJSONObject(0);

                                String msg = jsonObject.getString("msg");
                                String returnedUserName = jsonObject.getString("user_name");
                                // A rejection may come without a token, so it is read as ""
                                // then and the msg still shows.
                                String token = jsonObject.optString("token");
                                // Success needs login "E" and a returned user name equal to the
                                // typed one. For example, login "E" with a different user_name
                                // still shows msg in the popup and stays on this screen.
                                if (!jsonObject.getString("login").equals("E") || !returnedUserName.equals(userName)) {
                                    PopupHelper.showMessagePopup(activity_signup.this, signupButton, msg);
                                } else {
                                    // The accepted user name and token go into AppConfig for later
                                    // screens. The form is cleared and this activity finishes, so
                                    // back does not return to it.
                                    AppConfig.userName = returnedUserName;
                                    AppConfig.token = token;
                                    nameEdit.setText("");
                                    userEdit.setText("");
                                    passEdit.setText("");

                                    Intent intent = new Intent(activity_signup.this, activity_encode.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        // Placed after the try/catch, so a parse failure still closes the dialog.
                        progressDialog.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.d("dsfjkjfki", error + "");
                Toast.makeText(activity_signup.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields; the password is sent as typed.
                Map<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("user_name", userName);
                params.put("pass", pass);
                params.put("phone_id", phoneId);
                return params;
            }

        });
    }

}
