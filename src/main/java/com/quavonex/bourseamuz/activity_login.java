/*
 * Logs a user in by posting the phone number, the password and the device's ANDROID_ID to the
 * server's login endpoint, then reads the first object of the JSON array it returns. A "T" login
 * copies the account fields into AppConfig, stores the username and token in the MyPrefers shared
 * preferences, marks the third main tab as current and leaves through onBackPressed. An "E" state
 * opens an encode dialog, and any other state shows the server's message. The video extras it
 * receives are forwarded to signup and password reset, and on back to activity_show_learn, so a
 * user who came from a video returns to it.
 */
package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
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
import com.quavonex.bourseamuz.fragment.MainTabsFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class activity_login extends AppCompatActivity {
    Button loginButton;
    EditText userEdit;
    EditText passEdit;
    TextView signupText;
    TextView forgetPassLink;
    TextView telLink;

    ProgressDialog progressDialog;

    SharedPreferences prefs;
    /**
     * Read here and written after a successful login; the same name and MODE_PRIVATE must be used
     * wherever the saved token is read.
     */
    private String prefsName = "MyPrefers";
    /**
     * Read once in onCreate and sent as phone_id with every login request.
     */
    private String deviceId;


    /**
     * Filled only when the intent's referrer is "ActDetialsVideo"; otherwise they stay null and
     * are forwarded as null extras.
     */
    String referrer;
    String videoId;
    String videoDescription;
    String needAcc;
    /**
     * The same key strings activity_forgetpass uses, so both screens save and restore the same
     * AppConfig entries.
     */
    private String userNameKey;
    private String stateAccKey;
    private String loginStateKey;
    private String tokenKey;
    private String bodyKey;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        // The same file and mode used when a successful login is saved.
        prefs =getSharedPreferences(prefsName, MODE_PRIVATE);

        ImageView userImage = (ImageView)findViewById(R.id.imguser_ActLogin);
        ImageView passImage = (ImageView)findViewById(R.id.imgpass_ActLogin);
        userEdit = (EditText)findViewById(R.id.EditTxtUser_ActLogin);
        passEdit = (EditText)findViewById(R.id.EditTxtPass_ActLogin);
        loginButton = (Button)findViewById(R.id.BtnLogin_ActLogin);
        signupText = (TextView) findViewById(R.id.TxtSignup_ActLogin);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.RelBackActLogin);

        telLink = (TextView) findViewById(R.id.TxtTele_FrLoginFrg1);
        forgetPassLink = (TextView) findViewById(R.id.TxtForgetPass_FrLoginFrg1);



        userNameKey = "user_name_Config";
        stateAccKey = "StateAcc_Config";
        loginStateKey = "LoginState";
        tokenKey = "token_Config";
        bodyKey = "Body";

        // Restores the AppConfig values that onSaveInstanceState wrote, so they survive the
        // activity being recreated.
        if (savedInstanceState!=null){

            AppConfig.userName=savedInstanceState.getString(userNameKey);
            AppConfig.accountState=savedInstanceState.getString(stateAccKey);
            AppConfig.loginState=savedInstanceState.getString(loginStateKey);
            AppConfig.token=savedInstanceState.getString(tokenKey);
            AppConfig.body=savedInstanceState.getString(bodyKey);
        }

        // Without extras referrer stays null, and onBackPressed compares it null-safely.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {

            referrer = b.getString("refrens");
            if (referrer.equals("ActDetialsVideo")){
                videoId = b.getString("id");
                videoDescription = b.getString("des");
                needAcc = b.getString("need_acc");
            }
        }

        userImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_username_day));
        passImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_userpass_day));

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Appending "" turns the Editable into a String, the same as calling toString().
                String getUserName = userEdit.getText() + "";
                String getPass = passEdit.getText() + "";

                String url = activity_main.usersUrl + AppConfig.apiPath + "login";

                String message;

                // Only the length is checked, so any 11 characters pass and 10 or 12 are rejected
                // before a request is made.
                if(getUserName.length() != 11){

                    message = "شماره موبایل خود را صحیح وارد نمایید";
                    Toast.makeText(activity_login.this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                int lenForPass = getPass.length();
                // A length cannot be negative, so this only catches an empty password.
                if (lenForPass <= 0){

                    message = "لطفا تمام بخش را وارد نمایید";
                    Toast.makeText(activity_login.this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // The dialog cannot be cancelled by the user; both the success and error handlers
                // of sendLogin dismiss it.
                progressDialog = new ProgressDialog(activity_login.this);
                progressDialog.setMessage("لطفا شکیبا باشید!");
                progressDialog.setCancelable(false);
                progressDialog.show();

                sendLogin(url,getUserName,getPass);
            }
        });

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signup always receives the fixed referrer "ActDetialsVideo" whatever referrer
                // this screen got, and this screen finishes, so back from signup does not return
                // here.
                Intent intent=new Intent(activity_login.this , activity_signup.class);
                intent.putExtra("refrens","ActDetialsVideo");
                intent.putExtra("id",videoId);
                intent.putExtra("des",videoDescription);
                intent.putExtra("need_acc",needAcc);
                startActivity(intent);

                activity_login.this.finish();
            }
        });


        telLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the ContactTel string in a popup anchored at the tapped link.
                PopupHelper.showMessagePopup(activity_login.this,v,getResources().getString(R.string.ContactTel));

            }
        });
        forgetPassLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activity_forgetpass sends these extras back to activity_login on back press or
                // after a successful reset, so the video context survives the detour.
                Intent intent = new Intent(activity_login.this, activity_forgetpass.class);
                intent.putExtra("refrens", "ActDetialsVideo");
                intent.putExtra("id", videoId);
                intent.putExtra("des", videoDescription);
                intent.putExtra("need_acc", needAcc);
                startActivity(intent);
                activity_login.this.finish();
            }
        });


        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void sendLogin(final String url , final String userName , final String pass){

        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    try {

                        // Volley decodes with ISO-8859-1 when no charset is given; re-encoding
                        // with it gives back the raw bytes, and decoding them as UTF-8 recovers
                        // Persian text.
                        String responseBody= new String(response.getBytes("ISO-8859-1"),"UTF-8");

                        // The reply must be a JSON array and only its first object is read; an
                        // empty array throws into the catch below.
                        JSONArray jsonArray = new JSONArray(responseBody);
                        JSONObject jObject = jsonArray.getJSONObject(0);

                        // getString throws when a key is missing. The catch below then skips every
                        // state change and shows ErrorMsg, and the dialog is still dismissed.
                        String loginState= jObject.getString("login");
                        String msg= jObject.getString("msg");

                        if (loginState.equals("T")){

                            // All of these reads run before any state changes, except user_name,
                            // which goes into AppConfig as it is read, so a missing uptime leaves
                            // only AppConfig.userName changed.
                            String tosal = jObject.getString("tosal");
                            String stion = jObject.getString("stete_account");

                            String name = jObject.getString("name");
                            String sal = jObject.getString("sal");
                            String token = jObject.getString("token");
                            String msg1 = jObject.getString("msg");
                            String state_user=jObject.getString("state_user");
                            AppConfig.userName = jObject.getString("user_name");
                            String uptime= jObject.getString("uptime");

                            AppConfig.token = token;
                            AppConfig.tosal = tosal;
                            AppConfig.accountState = stion;
                            AppConfig.fullName = name;
                            AppConfig.sal = sal;
                            AppConfig.userState=state_user;
                            MainTabsFragment.currentTab = MainTabsFragment.thirdTab;
                            AppConfig.loginState = "T";
                            AppConfig.uptime= uptime;
                            // Stores the number the user typed, not the user_name from the reply;
                            // apply() writes in the background.
                            prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("username", userName);
                            editor.putString("t", token);
                            editor.apply();

                            // Messages of zero or one character are skipped, so a blank msg
                            // produces no popup.
                            if (msg1.length()>1) {
                                PopupHelper.showMessagePopup(activity_login.this, loginButton, msg1);
                            }

                            // Finishes this screen and, for a video referrer, opens
                            // activity_show_learn with the video extras.
                            activity_login.this.onBackPressed();

                        }
                        else if (loginState.equals("E")) {
                            // activity_encode sends the new activation code to this number
                            AppConfig.userName = userName;
                            PopupHelper.showEncodeDialog(activity_login.this,loginButton,msg);

                        } else{

                            // Any state other than "T" or "E" only shows the server's message,
                            // under the same length rule.
                            if (msg.length()>1) {
                                PopupHelper.showMessagePopup(activity_login.this, loginButton, msg);
                            }
                        }

                    }
                    catch (Exception e)
                    {
                    // Catches both the charset decoding and the JSON errors, and no state has
                    // changed except possibly AppConfig.userName.
                    e.printStackTrace();
                    Toast.makeText(activity_login.this,getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                    }
                // Runs after success, failure and exceptions, including after onBackPressed has
                // already started finishing the activity.
                progressDialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network failure leaves AppConfig and the preferences untouched.
                progressDialog.dismiss();
                Toast.makeText(activity_login.this,getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("user_name", userName);
                MyData.put("pass", pass);
                MyData.put("phone_id", deviceId);
                return MyData;
            }
        };

        AppConfig.queue(this).add(myReq);

    }


    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // Putting the constant first keeps a null referrer from throwing, so a screen opened
        // without extras just closes.
        if ("ActDetialsVideo".equals(referrer)){

            // Returns to the lesson screen with the same id, description and need_acc values it
            // came with.
            Intent intent = new Intent(activity_login.this, activity_show_learn.class);
            intent.putExtra("id",videoId);
            intent.putExtra("des",videoDescription);
            intent.putExtra("need_acc",needAcc);
            startActivity(intent);
        }

        activity_login.this.finish();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // These are the keys read back in onCreate; the typed phone and password are not included.
        savedInstanceState.putString(userNameKey, AppConfig.userName);
        savedInstanceState.putString(stateAccKey, AppConfig.accountState);
        savedInstanceState.putString(loginStateKey, AppConfig.loginState);
        savedInstanceState.putString(tokenKey, AppConfig.token);
        savedInstanceState.putString(bodyKey, AppConfig.body);
    }
}
