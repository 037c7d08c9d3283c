/*
 * Shows the comments of one video and lets the user post a new one. onCreate reads the video id
 * from the "cat_id" extra and binds the views. It starts loadComments and puts a CommentAdapter
 * over the shared comments list. Both requests post form fields through AppConfig's Volley queue.
 * Each adds to that one list in place and then calls refreshItems so the adapter redraws. A send
 * click checks the input, hides the button behind the loading view and calls sendComment. Every
 * reply path of sendComment shows the button again.
 */
package com.quavonex.bourseamuz;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.adapter.CommentAdapter;
import com.quavonex.bourseamuz.model.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class activity_comments extends AppCompatActivity {
    /**
     * The one list the adapter shows. Both requests add to it in place rather than replacing it,
     * so each change must be followed by commentAdapter.refreshItems().
     */
    private List<Comment> comments;
    /**
     * Set from the "cat_id" extra. It stays null when the intent carries no extras, and is then
     * sent as video_id by both requests.
     */
    private String videoId;
    private Button sendButton;
    private EditText commentInput;
    private RelativeLayout loadingLayout;
    private CommentAdapter commentAdapter;

    /**
     * Posts one comment for targetVideoId. The reply is a JSON array whose first object holds
     * state and msg. On "T" that object also gives id, sal and name_user for the new item. msg is
     * toasted whatever the state.
     */
    private void sendComment(final String targetVideoId, final String commentText) {

        // The URL is activity_main.catsUrl, then AppConfig.apiPath, then the action name, the same
        // pattern loadComments uses with "show_comment".
        String url = activity_main.catsUrl + AppConfig.apiPath + "send_comment";
        Log.d("dsfksdlfk", url);
        // Sent as a POST, so getParams below goes as form fields.
        AppConfig.queue(this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // re-decode the response body as UTF-8
                    String data = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    Log.d("dsfksdlfk", data);
                    // A body that is not a JSON array, or an empty array (getJSONObject(0)
                    // throws), goes to the catch. The catch shows the generic error and brings the
                    // button back.
                    JSONArray arr = new JSONArray(data);
                    JSONObject jsonObject = arr.getJSONObject(0);
                    String msg = jsonObject.getString("msg");
                    String state = jsonObject.getString("state");

                    // The list and the input change only on "T". Any other state keeps the typed
                    // text, so the user can edit it and send again.
                    if (state.equals("T")) {
                        String id = jsonObject.getString("id");
                        String sal = jsonObject.getString("sal");
                        String authorName = jsonObject.getString("name_user");

                        // Index 0 puts the newest comment on top, with the text that was sent.
                        comments.add(0, new Comment(id, commentText, sal, authorName, "", "", ""));
                        commentAdapter.refreshItems();
                        commentInput.setText("");
                    }
                    Toast.makeText(activity_comments.this, msg, Toast.LENGTH_LONG).show();
                    // The send button was hidden by the click handler and is shown again after
                    // any reply, so the user can send again.
                    loadingLayout.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity_comments.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                    loadingLayout.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity_comments.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                loadingLayout.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Session values come from AppConfig. The video id and the text are those captured
                // when sendComment was called, not read again from the views.
                Map<String, String> stringMap = new HashMap();
                stringMap.put("user_name", AppConfig.userName);
                stringMap.put("token", AppConfig.token);
                stringMap.put("body", AppConfig.body);
                stringMap.put("video_id", targetVideoId);
                stringMap.put("name_user", AppConfig.fullName);
                stringMap.put("comment_des", commentText);
                stringMap.put("ag", AppConfig.agConfig);
                return stringMap;
            }
        });
    }

    /**
     * Fetches the comments of videoId and appends them in array order. The list is not cleared
     * first, so each call adds the whole set again. It must run only once per list.
     */
    private void loadComments() {
        String url = activity_main.catsUrl + AppConfig.apiPath + "show_comment";

        AppConfig.queue(this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject;
                try {
                    // re-decode the response body as UTF-8
                    JSONArray arr = new JSONArray(new String(response.getBytes("ISO-8859-1"), "UTF-8"));
                    try {
                        int count = arr.length();
                        // An empty array leaves the list as it is and skips the refresh.
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                // A missing key in any element throws and ends the loop. Items
                                // already appended stay in the list and are shown by the catch.
                                jsonObject = arr.getJSONObject(i);
                                String id = jsonObject.getString("id");
                                String name = jsonObject.getString("name");
                                String des = jsonObject.getString("des");
                                String desAdmin = jsonObject.getString("des_admin");
                                String sal = jsonObject.getString("sal");
                                comments.add(new Comment(id, des, sal, name, "", "", desAdmin));
                            }
                            commentAdapter.refreshItems();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        commentAdapter.refreshItems();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(activity_comments.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> stringMap = new HashMap();
                stringMap.put("user_name", AppConfig.userName);
                stringMap.put("token", AppConfig.token);
                stringMap.put("body", AppConfig.body);
                stringMap.put("video_id", videoId);
                stringMap.put("ag", AppConfig.agConfig);
                return stringMap;
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_comments);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videoId = extras.getString("cat_id");
        }
        comments = new ArrayList<>();
        sendButton = findViewById(R.id.BtnSendComment_ActDetilsVideo);
        commentInput = findViewById(R.id.EditTxtComment_ActDetilsVideo);
        loadingLayout = findViewById(R.id.RelLoadingCommect_ActDetilsVideo);
        RecyclerView recycler = findViewById(R.id.Recycler_ActComments);
        RelativeLayout relIcBack = findViewById(R.id.RelIcBack_ToolBarActComments);

        // Called before the adapter is assigned below. This works because Volley delivers
        // responses on the main thread, which runs them only after onCreate returns.
        loadComments();
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(commentAdapter = new CommentAdapter(comments, this, recycler));


        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Joining with "" turns the Editable into a String.
                String text = "" + commentInput.getText();
                // At least two characters are needed. For example, "a" has length 1 and shows the
                // R.string.Comment toast, while "ok" has length 2 and goes on to the name check.
                if (text.length() > 1) {
                    // With an empty AppConfig.fullName the click does nothing and shows no
                    // message.
                    if (!AppConfig.fullName.equals("")) {
                        // Hiding the button while the request is in flight blocks a second send.
                        // sendComment's three reply paths each show it again.
                        loadingLayout.setVisibility(View.VISIBLE);
                        sendButton.setVisibility(View.GONE);
                        sendComment(videoId, text);
                    }
                } else {
                    Toast.makeText(activity_comments.this, getResources().getString(R.string.Comment), Toast.LENGTH_LONG).show();
                }
            }
        });

        relIcBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


    }
}
