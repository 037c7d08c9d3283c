/*
 * Sends one POST to activity_main.usersUrl with the list_account action and the session's user
 * name and token. It parses the reply as a JSON array of plans and adds one row per plan while a
 * loading overlay covers the screen. Tapping a row builds a pay address from that plan's id and
 * AppConfig.userName and hands the address to an ACTION_VIEW intent.
 */
package com.quavonex.bourseamuz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account plans that the backend offers. Choosing one opens its payment page in the browser;
 * the account changes only when the backend has recorded the payment, on the next login.
 */
public class activity_account_list extends AppCompatActivity {
    /**
     * The overlay covers the list until the request ends; both the reply handler and the error
     * handler hide it.
     */
    private FrameLayout loadingLayout;
    /**
     * Rows are only ever appended here, one per plan, in the order the reply lists them.
     */
    private LinearLayout accountsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);

        loadingLayout = findViewById(R.id.FrmLoading_ActAccountList);
        accountsLayout = findViewById(R.id.LinAccounts_ActAccountList);
        RelativeLayout relBack = findViewById(R.id.RelBack_ActAccountList);

        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        loadAccounts();
    }

    private void loadAccounts() {
        // After apiPath, this gives usersUrl followed by api.php?act=list_account; the user is
        // identified by the POST form below, not by the address.
        String url = activity_main.usersUrl + AppConfig.apiPath + "list_account";

        AppConfig.queue(this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // re-decode the response body as UTF-8
                    JSONArray jsonArray = new JSONArray(new String(response.getBytes("ISO-8859-1"), "UTF-8"));
                    // An empty array adds no rows and shows no message, so the list simply stays
                    // empty.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        // The call getString throws if any of the four keys is missing, which ends
                        // the loop in the catch; rows added before that point stay on screen.
                        addAccountRow(jsonObject.getString("id"), jsonObject.getString("title"),
                                jsonObject.getString("price"), jsonObject.getString("des"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This line sits outside the try, so a reply that does not parse still hides the
                // overlay, but without the error toast.
                loadingLayout.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity_account_list.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", AppConfig.userName);
                params.put("token", AppConfig.token);
                return params;
            }
        });
    }

    private void addAccountRow(final String id, String title, String price, String des) {
        // The row is inflated with the list as its parent but not attached, so it gets the list's
        // layout params; addView below attaches it.
        View row = getLayoutInflater().inflate(R.layout.item_list_account, accountsLayout, false);
        ((TextView) row.findViewById(R.id.ItemListAccount_TxtTitle)).setText(title);
        ((TextView) row.findViewById(R.id.ItemListAccount_TxtPrice)).setText(PersianNumbers.toPersianDigits(price) + " تومان");
        ((TextView) row.findViewById(R.id.ItemListAccount_TxtDes)).setText(des);

        row.findViewById(R.id.ItemListAccount_MainRel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is built at tap time, so it carries the user name current at that
                // moment. For plan id 3, it ends in api.php?act=pay&id=3&user_name= followed by
                // the name.
                String payUrl = activity_main.usersUrl + AppConfig.apiPath + "pay&id=" + id + "&user_name=" + AppConfig.userName;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
            }
        });
        accountsLayout.addView(row);
    }
}
