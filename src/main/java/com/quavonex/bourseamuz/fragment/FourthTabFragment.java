package com.quavonex.bourseamuz.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PersianNumbers;
import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_forgetpass;
import com.quavonex.bourseamuz.activity_main;

import java.util.HashMap;
import java.util.Map;

/**
 * The three-step password reset of activity_forgetpass inside the profile tab, on the same layout:
 * the mobile number, then the code sent to it, then the new password. When the new password is
 * set, or its link is used, the tab returns to firstTab and is put back as it first shows.
 */
public class FourthTabFragment extends Fragment {

    private EditText userEdit, codeEdit, passEdit;
    private LinearLayout userLayout, codeLayout, passLayout;
    private Button submitButton, noSmsButton;
    private TextView codeTitleText, noSmsText;
    private ProgressDialog progressDialog;
    private CountDownTimer counter;

    // Current step of the reset flow, sent to the server as "step"
    private int stepIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_forgetpass, container, false);

        userEdit = view.findViewById(R.id.EditTxtUser_ActForgetPassword);
        codeEdit = view.findViewById(R.id.EditTxtCode_ActForgetPassword);
        passEdit = view.findViewById(R.id.EditTxtPass_ActForgetPassword);
        userLayout = view.findViewById(R.id.LinUser_ActForgetPassword);
        codeLayout = view.findViewById(R.id.LinCode_ActForgetPassword);
        passLayout = view.findViewById(R.id.LinPass_ActForgetPassword);
        submitButton = view.findViewById(R.id.BtnLogin_ActForgetPassword);
        noSmsButton = view.findViewById(R.id.BtnNoGetSms_ActForgetPassword);
        codeTitleText = view.findViewById(R.id.TxtTitleCode_ActForgetPassword);
        noSmsText = view.findViewById(R.id.TxtNoGetSms__ActForgetPassword);
        TextView loginText = view.findViewById(R.id.TxtLogin__ActForgetPassword);

        // The tab sits under activity_main's toolbar, so the screen's own toolbar is hidden.
        view.findViewById(R.id.RelBackActForgetpass).setVisibility(View.GONE);

        stepIndex = 1;

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field of the current step must be filled; the others go as they are.
                EditText stepEdit = stepIndex == 1 ? userEdit : stepIndex == 2 ? codeEdit : passEdit;
                if (stepEdit.length() == 0) {
                    Toast.makeText(getActivity(), stepIndex == 1 ? "شماره موبایل را وارد نمایید"
                            : stepIndex == 2 ? "کد تایید را وارد نمایید" : "رمز ورود جدید را وارد نمایید", Toast.LENGTH_LONG).show();
                    return;
                }
                sendRequest();
            }
        });

        noSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 1 again sends a new code; its "T" answer restarts the countdown.
                noSmsButton.setVisibility(View.GONE);
                stepIndex = 1;
                sendRequest();
            }
        });

        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFirstTab();
            }
        });

        return view;
    }

    /**
     * Posts the current step. A "T" answer moves to the next step; any other answer is shown as
     * a toast and the step stays.
     */
    private void sendRequest() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("در حال بررسی! لطفا شکیبا باشید");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String step = stepIndex + "";
        String url = activity_main.usersUrl + AppConfig.apiPath + "change_pass";

        AppConfig.queue(getActivity()).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();

                if (!response.equals("T")) {
                    Toast.makeText(getActivity(), response, Toast.LENGTH_LONG).show();
                    return;
                }

                stepIndex++;
                if (stepIndex == 2) {
                    codeTitleText.setText("کد تایید برای شماره   " + PersianNumbers.toPersianDigits(userEdit.getText().toString())
                            + " ارسال گردید\n" + "کد تایید را وارد نمایید");
                    userLayout.setVisibility(View.GONE);
                    codeLayout.setVisibility(View.VISIBLE);
                    submitButton.setText("تایید");
                    noSmsText.setVisibility(View.VISIBLE);
                    // After 120 s without a code the "no SMS" button appears.
                    counter = activity_forgetpass.resendCountdown(noSmsText, noSmsButton).start();
                } else if (stepIndex == 3) {
                    counter.cancel();
                    noSmsText.setVisibility(View.GONE);
                    noSmsButton.setVisibility(View.GONE);
                    submitButton.setText("تغییر رمز ورود");
                    codeLayout.setVisibility(View.GONE);
                    passLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), "رمز ورود جدید با موفقیت ثبت گردید", Toast.LENGTH_LONG).show();
                    showFirstTab();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", userEdit.getText().toString());
                params.put("step", step);
                params.put("code_forget", codeEdit.getText().toString());
                params.put("new_pass", passEdit.getText().toString());
                return params;
            }
        });
    }

    private void showFirstTab() {
        // The next reset starts again from the mobile number, without the last one's countdown.
        if (counter != null) {
            counter.cancel();
        }
        stepIndex = 1;
        userEdit.setText("");
        codeEdit.setText("");
        passEdit.setText("");
        userLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.GONE);
        passLayout.setVisibility(View.GONE);
        submitButton.setText("ارسال کد تایید");
        noSmsText.setVisibility(View.GONE);
        noSmsButton.setVisibility(View.GONE);

        FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
        transaction.hide(MainTabsFragment.fourthTab);
        transaction.show(MainTabsFragment.firstTab);
        transaction.commit();
        MainTabsFragment.currentTab = MainTabsFragment.firstTab;
    }
}
