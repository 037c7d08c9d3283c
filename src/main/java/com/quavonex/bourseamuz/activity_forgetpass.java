/*
 * Runs a three-step password reset against the server's change_pass endpoint: the submit button
 * posts the phone number, then the confirmation code, then the new password, each through
 * sendRequest. stepIndex is the shared state: the click handler uses it to pick which field to
 * check and send, and the response handler advances it and swaps the visible input layout. During
 * step 2 a two-minute countdown from resendCountdown runs and then reveals a button that restarts
 * step 1 with the stored phone number. After the password is accepted it opens activity_login with
 * the referrer and video extras it received. It also saves and restores the AppConfig login fields
 * when the activity is recreated.
 */
package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PersianNumbers;

import java.util.HashMap;
import java.util.Map;

public class activity_forgetpass extends AppCompatActivity {
    Button submitButton;
    Button noSmsButton;
    EditText userEdit;
    EditText codeEdit;
    EditText passEdit;
    LinearLayout userLayout;
    LinearLayout codeLayout;
    LinearLayout  passLayout;

    ProgressDialog progressDialog;

    TextView loginText;
    TextView codeTitleText;
    TextView noSmsText;

    /**
     * Filled on every submit press; the resend button reuses them, and it becomes visible only
     * after a submit has moved the flow to step 2.
     */
    String requestUrl;
    String userName;
    String forgetCode;
    String newPassword;

    /**
     * These stay null when the intent has no extras or the referrer is not "ActDetialsVideo", and
     * they are then forwarded to activity_login as null extras.
     */
    String referrer;
    String videoId;
    String videoDescription;
    String needAcc;

    // Current step of the reset flow, sent to the server as "step"
    int stepIndex;
    // The running resend countdown, cancelled once the code is confirmed
    CountDownTimer resendTimer;

    /**
     * Bundle keys for the AppConfig fields; activity_login uses the same strings, so both screens
     * read and write the same saved entries.
     */
    private String userNameKey;
    private String stateAccKey;
    private String loginStateKey;
    private String tokenKey;
    private String bodyKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpass);


        // stepIndex is not written to the saved state, so a recreated activity starts again at
        // step 1 with the layout's initial visibility.
        stepIndex = 1;


        userEdit = (EditText)findViewById(R.id.EditTxtUser_ActForgetPassword);
        codeEdit = (EditText)findViewById(R.id.EditTxtCode_ActForgetPassword);
        passEdit = (EditText)findViewById(R.id.EditTxtPass_ActForgetPassword);
        userLayout = (LinearLayout) findViewById(R.id.LinUser_ActForgetPassword);
        codeLayout = (LinearLayout) findViewById(R.id.LinCode_ActForgetPassword);
        passLayout = (LinearLayout) findViewById(R.id.LinPass_ActForgetPassword);
        submitButton = (Button)findViewById(R.id.BtnLogin_ActForgetPassword);
        noSmsButton = (Button)findViewById(R.id.BtnNoGetSms_ActForgetPassword);
        codeTitleText = (TextView)findViewById(R.id.TxtTitleCode_ActForgetPassword);
        noSmsText = (TextView)findViewById(R.id.TxtNoGetSms__ActForgetPassword);
        loginText = (TextView) findViewById(R.id.TxtLogin__ActForgetPassword);

        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.RelBackActForgetpass);


        userNameKey = "user_name_Config";
        stateAccKey = "StateAcc_Config";
        loginStateKey = "LoginState";
        tokenKey = "token_Config";
        bodyKey = "Body";

        // Copies the values written by onSaveInstanceState back into AppConfig so they survive the
        // activity being recreated.
        if (savedInstanceState!=null){

            AppConfig.userName=savedInstanceState.getString(userNameKey);
            AppConfig.accountState=savedInstanceState.getString(stateAccKey);
            AppConfig.loginState=savedInstanceState.getString(loginStateKey);
            AppConfig.token=savedInstanceState.getString(tokenKey);
            AppConfig.body=savedInstanceState.getString(bodyKey);
        }

        // referrer is assigned only when the intent carries extras. The "id", "des" and "need_acc"
        // extras are read only for the "ActDetialsVideo" referrer and are handed back to
        // activity_login on back press and when the new password is set.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {

            referrer = b.getString("refrens");
            if (referrer.equals("ActDetialsVideo")){
                videoId = b.getString("id");
                videoDescription = b.getString("des");
                needAcc = b.getString("need_acc");
            }
        }


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String getUserName = userEdit.getText().toString();
                String getCode = codeEdit.getText().toString();
                String getPass = passEdit.getText().toString();
                // EditText.length() counts the characters currently typed, so only an empty field
                // fails the checks below.
                int lenForUser = userEdit.length();
                int lenForCode = codeEdit.length();
                int lenForPass = passEdit.length();

                // The URL is rebuilt on each press from activity_main.usersUrl and
                // AppConfig.apiPath and is stored for the resend button.
                String url = activity_main.usersUrl + AppConfig.apiPath + "change_pass";

                requestUrl = url;
                userName = getUserName;
                forgetCode = getCode;
                newPassword = getPass;

                // stepIndex only advances in the response handler after the server answers "T".
                // Pressing the button again before an answer arrives resends the same step, and
                // the "T" for a step already passed is ignored.
                switch (stepIndex){
                    case 1:
                        if (lenForUser == 0){

                            Toast.makeText(activity_forgetpass.this, "شماره موبایل را وارد نمایید", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Only step 1 creates a progress dialog; the response and error handlers
                        // dismiss whichever dialog progressDialog last held.
                        progressDialog = new ProgressDialog(activity_forgetpass.this);
                        progressDialog.setMessage("در حال بررسی! لطفا شکیبا باشید");
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // stepIndex + "" gives "1"; the code and password parameters carry
                        // whatever text those fields hold at this press.
                        sendRequest(url , getUserName , stepIndex + "",forgetCode,newPassword);
                        break;
                    case 2:
                        if (lenForCode == 0){

                            Toast.makeText(activity_forgetpass.this, "کد تایید را وارد نمایید", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The server gets the phone number again together with the code, because
                        // each request carries all four parameters.
                        sendRequest(url , getUserName , stepIndex + "",getCode,newPassword);
                        break;
                    case 3:
                        if (lenForPass == 0){

                            Toast.makeText(activity_forgetpass.this, "رمز ورود جدید را وارد نمایید", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The final request carries phone, code and new password together, so the
                        // server can check the code again with the password.
                        sendRequest(url , getUserName , stepIndex + "",getCode,getPass);
                        break;
                }

            }
        });

        noSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden until the next countdown finishes and shows it again.
                noSmsButton.setVisibility(View.GONE);

                progressDialog = new ProgressDialog(activity_forgetpass.this);
                progressDialog.setMessage("در حال بررسی! لطفا شکیبا باشید");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Going back to step 1 makes the server send a new code; a "T" reply then moves
                // stepIndex to 2 again and starts a fresh countdown.
                stepIndex =1;
                sendRequest(requestUrl , userName , stepIndex + "",forgetCode,newPassword);
            }
        });

        // Opens activity_login without any extras and leaves this activity on the back stack.
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity_forgetpass.this, activity_login.class);
                startActivity(intent);
            }
        });


        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * 120000 ms in total, ticking every 1000 ms, so the text counts down from about 120 seconds
     * (e.g. 119500 / 1000 = 119); then the resend button shows. The profile tab's reset,
     * FourthTabFragment, shares it.
     */
    public static CountDownTimer resendCountdown(final TextView noSmsText, final View noSmsButton) {
        return new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                noSmsText.setText("تا " + millisUntilFinished / 1000 + " ثانیه دیگر پیام کد تایید را دریافت خواهید کرد");
            }
            @Override
            public void onFinish() {
                noSmsText.setText("پیامک را دریافت نکردم");
                // The view passed in is the resend button; its click handler does the actual
                // resend.
                noSmsButton.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Posts one reset step. On a "T" reply to the current step stepIndex goes up by one and the UI
     * for the new step is shown. Any other reply text is shown as a toast and the step stays. step
     * is the decimal string of stepIndex at send time.
     */
    public void sendRequest(final String url , final String userName , final String step , final String codeForget , final String pass){


        // A timer is built for every request but only started when step 2 begins.
        final CountDownTimer counter=resendCountdown(noSmsText, noSmsButton);

        StringRequest myReq = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Example: two quick presses at step 1 send two "1" requests; the first
                        // "T" moves stepIndex to 2, and the second "T" fails the step check and
                        // shows nothing.
                        if(response.equals("T") && step.equals(stepIndex + "")){

                            stepIndex++;
                            if (stepIndex ==2){

                                // The number is read from the field when the reply arrives, not
                                // from the userName that was sent, and only its digits are
                                // converted for display.
                                String phoneNumber =PersianNumbers.toPersianDigits(userEdit.getText().toString());

                                String pNumberText="کد تایید برای شماره   " + phoneNumber  + " ارسال گردید\n" + "کد تایید را وارد نمایید";

                                codeTitleText.setText(pNumberText);

                                userLayout.setVisibility(View.GONE);
                                codeLayout.setVisibility(View.VISIBLE);

                                submitButton.setText("تایید");

                                noSmsText.setVisibility(View.VISIBLE);

                                // start() returns the same timer, which is kept so step 3 and
                                // onDestroy can cancel it; timers built for other steps are never
                                // started.
                                resendTimer = counter.start();

                            }
                            // Once the code is accepted the countdown is stopped and both resend
                            // views are hidden, so the resend path cannot reset the step during
                            // password entry.
                            if (stepIndex == 3){
                                resendTimer.cancel();
                                noSmsText.setVisibility(View.GONE);
                                noSmsButton.setVisibility(View.GONE);
                                submitButton.setText("تغییر رمز ورود");

                                codeLayout.setVisibility(View.GONE);
                                passLayout.setVisibility(View.VISIBLE);

                            }
                            // A fourth "T" means the new password was stored; stepIndex goes back
                            // to 1 before leaving and the activity finishes after starting
                            // activity_login.
                            if (stepIndex == 4){

                                Toast.makeText(activity_forgetpass.this, "رمز ورود جدید با موفقیت ثبت گردید", Toast.LENGTH_LONG).show();

                                stepIndex =1;
                                Intent intent = new Intent(activity_forgetpass.this, activity_login.class);
                                intent.putExtra("refrens",referrer);
                                intent.putExtra("id",videoId);
                                intent.putExtra("des",videoDescription);
                                intent.putExtra("need_acc",needAcc);
                                startActivity(intent);
                                activity_forgetpass.this.finish();

                            }
                        }else if (!response.equals("T")) {

                            Toast.makeText(activity_forgetpass.this, response, Toast.LENGTH_LONG).show();

                        }
                        // This runs after both branches, including a stale "T" that changed
                        // nothing.
                        progressDialog.dismiss();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // On a network or HTTP error nothing changes except the two toasts, and submit
                // retries the same step.
                progressDialog.dismiss();
                Toast.makeText(activity_forgetpass.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                Toast.makeText(activity_forgetpass.this, error.toString(), Toast.LENGTH_LONG).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("user_name", userName);
                MyData.put("step", step);
                MyData.put("code_forget", codeForget);
                MyData.put("new_pass", pass);
                return MyData;
            }
        };

        AppConfig.queue(this).add(myReq);
    }

    /**
     * Only the video referrer reopens activity_login with the video extras; for other referrers
     * the screen just closes.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();

        if (referrer.equals("ActDetialsVideo")){
            Intent intent = new Intent(activity_forgetpass.this, activity_login.class);
            intent.putExtra("refrens",referrer);
            intent.putExtra("id",videoId);
            intent.putExtra("des",videoDescription);
            intent.putExtra("need_acc",needAcc);
            startActivity(intent);
        }

        activity_forgetpass.this.finish();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // resendTimer is null until step 2 has started, and cancelling it stops onTick and
        // onFinish from updating the views of a destroyed activity.
        if (resendTimer != null) {
            resendTimer.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // These are the keys read back in onCreate; the reset step and the code state are not
        // saved.
        savedInstanceState.putString(userNameKey, AppConfig.userName);
        savedInstanceState.putString(stateAccKey, AppConfig.accountState);
        savedInstanceState.putString(loginStateKey, AppConfig.loginState);
        savedInstanceState.putString(tokenKey, AppConfig.token);
        savedInstanceState.putString(bodyKey, AppConfig.body);

    }
}
