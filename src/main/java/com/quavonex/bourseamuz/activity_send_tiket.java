/*
 * Composes either a new support ticket or an answer to an existing one, chosen by the "action"
 * extra, "New" or "Answer". Submit checks the required fields and marks the missing ones, then
 * posts the user name, title, text and parent id through the shared Volley queue to
 * activity_main's tickets URL joined with AppConfig.ticketPath and "new" or "answer". A
 * non-cancelable progress dialog covers the request; on success the server's reply is shown in a
 * popup whose OK button navigates back, and on failure submit is enabled again. Back always starts
 * either the ticket view or the ticket list and finishes this screen.
 */
package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavonex.bourseamuz.Other.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class activity_send_tiket extends AppCompatActivity {

    EditText titleEdt, desEdt;

    LinearLayout submitBtn, titleLay;

    ImageView titleImageView, desImageView;

    /**
     * Filled from the intent extras; action is compared with equals on submit and on back, so it
     * must be present.
     */
    String ticketUrl, action, TiketID, stateopen;

    TextView toolBarText;

    /**
     * Collects validation failures within one click and is reset at the end of the click, so every
     * submit checks the fields afresh.
     */
    boolean isError = false;

    ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_tiket);

        // finish only marks the activity to close; the rest of onCreate still runs.
        if(AppConfig.userName.equals("")){
            finish();
        }

        titleEdt = (EditText) findViewById(R.id.EditTxtTitle_ActSendTiket);

        desEdt = (EditText) findViewById(R.id.EditTxtDes_ActSendTiket);

        submitBtn = (LinearLayout) findViewById(R.id.LinBtnSubmit_ActSendTiket);

        titleLay = (LinearLayout) findViewById(R.id.LinTitle_ActSendTiket);

        RelativeLayout backLay = (RelativeLayout) findViewById(R.id.RelBack_ActShowNews);

        titleImageView = (ImageView) findViewById(R.id.ImgTxt1_ActSendTiket);

        desImageView = (ImageView) findViewById(R.id.ImgTxt2_ActSendTiket);

        toolBarText = (TextView) findViewById(R.id.TxtToolBar_ActSendTiket);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            action = extras.getString("action");
            TiketID = extras.getString("id");
            stateopen = extras.getString("stateopen");

            // Answers carry no title, so the title row is hidden and submit skips the title check.
            if(action.equals("Answer")) {
                toolBarText.setText("پاسخ به پیام");
                titleLay.setVisibility(View.GONE);
            }

        }


        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String title = "";

                String des = "";

                // Appending to "" turns the Editable into a String; an empty field gives a length
                // of 0.
                title += titleEdt.getText();

                des += desEdt.getText();

                // A title is required only for new tickets, while the description is required for
                // both actions.
                if(action.equals("New") && title.length() < 1) {

                    titleImageView.setVisibility(View.VISIBLE);

                    isError = true;

                }

                if (des.length() < 1) {

                    desImageView.setVisibility(View.VISIBLE);

                    isError = true;

                }

                if(isError) {

                    Toast toast = Toast.makeText(getApplicationContext(), "لطفا فیلد های اجباری را تکمیل نمایید", Toast.LENGTH_LONG);

                    View toastView = toast.getView();

                    // Tints the toast's background yellow and its text black to mark it as a
                    // warning.
                    toastView.getBackground().setColorFilter(getApplicationContext().getResources().getColor(R.color.Yellow), PorterDuff.Mode.SRC_IN);

                    TextView text = (TextView) toastView.findViewById(android.R.id.message);

                    text.setTextColor(getApplicationContext().getResources().getColor(R.color.black));

                    toast.show();
                }

                ticketUrl = activity_main.ticketsUrl + AppConfig.ticketPath;

                // Submit is disabled before sending so that repeated taps cannot post twice; it is
                // enabled again only in the error callback.
                if(!isError && action.equals("New")) {

                    submitBtn.setEnabled(false);

                    String sendUrl = ticketUrl + "new";

                    sendTicket(sendUrl, AppConfig.userName, title, des, "");

                }
                else if(!isError && action.equals("Answer")) {

                    submitBtn.setEnabled(false);

                    String sendUrl = ticketUrl + "answer";

                    // An answer sends an empty title and the ticket id as child_id, whereas a new
                    // ticket sends an empty child_id.
                    sendTicket(sendUrl, AppConfig.userName, "", des, TiketID);

                }

                isError = false;

            }
        });

        backLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    public void sendTicket(String URL, final String user, final String title, final String des, final String ID) {

        // The dialog cannot be cancelled by the user; both callbacks dismiss it.
        pDialog = new ProgressDialog(activity_send_tiket.this);
        pDialog.setMessage("در حال بارگذاری");
        pDialog.setCancelable(false);
        pDialog.show();

        // Blocks the calling thread for half a second before the request is queued.
        try { Thread.sleep(500); } catch (Exception ex) { ex.printStackTrace(); }

        AppConfig.queue(this).add(new StringRequest(StringRequest.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        pDialog.dismiss();

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

                        View layoutShowMessage = inflater.inflate(R.layout.popup_show_msg, null);

                        final PopupWindow popupShowMessage = new PopupWindow(layoutShowMessage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        popupShowMessage.setFocusable(true);

                        popupShowMessage.update();

                        Button btnOk    = (Button) layoutShowMessage.findViewById(R.id.PopupShowMsg_BtnOk);

                        TextView titleText = (TextView) layoutShowMessage.findViewById(R.id.PopupShowMsg_TxtTitle);

                        TextView txt2  = (TextView) layoutShowMessage.findViewById(R.id.PopupShowMsg_Txt2);

                        // The raw response body becomes the popup title, and the second text line
                        // is hidden.
                        titleText.setText(response);

                        txt2.setVisibility(View.GONE);

                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // onBackPressed starts the target screen and finishes this one;
                                // the popup is then dismissed.
                                onBackPressed();
                                popupShowMessage.dismiss();

                            }
                        });

                        popupShowMessage.showAtLocation(submitBtn, Gravity.CENTER, 0, 0);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        submitBtn.setEnabled(true);
                        pDialog.dismiss();
                        Toast.makeText(getApplicationContext(), getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Form fields sent with the POST; getParams is called by Volley when it builds the
                // request body.
                params.put("user_name", user);
                params.put("tit", title);
                params.put("des", des);
                params.put("child_id", ID);
                return params;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The super call closes this screen, and the code below then opens the screen to return
        // to.
        super.onBackPressed();

        Intent backIntent;

        // An answer returns to the ticket it belongs to, passing back its id and open state; a new
        // ticket returns to the ticket list.
        if(action.equals("Answer")) {

            backIntent = new Intent(activity_send_tiket.this, activity_show_tiket.class);

            backIntent.putExtra("id", TiketID);

            backIntent.putExtra("stateopen", stateopen);
        }
        else {
            backIntent = new Intent(activity_send_tiket.this, activity_tikets.class);
        }

        startActivity(backIntent);

        // Replaces the default transition with the app's slide animations.
        activity_send_tiket.this.overridePendingTransition(R.anim.act_slide_in2, R.anim.act_slide_out2);

        finish();
    }
}
