package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.quavonex.bourseamuz.adapter.OnLoadMoreListener;
import com.quavonex.bourseamuz.adapter.TicketListAdapter;
import com.quavonex.bourseamuz.model.Ticket;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The logged-in user's support tickets, one page after another as the list is scrolled. A null
 * row stands in for the next page while it loads. A row opens the ticket's messages and the
 * floating button writes a new ticket.
 */
public class activity_tikets extends AppCompatActivity {
    List<Ticket> tickets = new ArrayList<>();

    TicketListAdapter adapter;
    int pageNo;
    boolean noMoreData;
    ProgressDialog loadingDialog;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.act_slide_in2, R.anim.act_slide_out2);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tikets);

        // Tickets belong to a user, so a logged-out user is sent to the login screen.
        if (AppConfig.userName.equals("")) {
            Intent intent = new Intent(activity_tikets.this, activity_login.class);
            startActivity(intent);
            overridePendingTransition(R.anim.act_slide_in2, R.anim.act_slide_out2);
            finish();
            return;
        }

        RelativeLayout relBack = findViewById(R.id.RelBack_ActTikets);
        FloatingActionButton floatNewTiket = findViewById(R.id.FloatNewTiket_ActTikets);
        RecyclerView recycler = findViewById(R.id.Recycler_ActTikets);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        adapter = new TicketListAdapter(tickets, this, recycler);
        recycler.setAdapter(adapter);

        // Only the first page shows the dialog; later pages show the null row instead.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("در حال بارگذاری");
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        loadPage();

        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After an empty page nothing more is asked for, and the adapter stays loading.
                if (noMoreData) {
                    return;
                }
                // null item is a placeholder while the next page loads
                tickets.add(null);
                adapter.notifyItemInserted(tickets.size() - 1);
                loadPage();
            }
        });

        floatNewTiket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // activity_send_tiket opens this list again when it is left, so this one finishes.
                Intent intent = new Intent(activity_tikets.this, activity_send_tiket.class);
                intent.putExtra("action", "New");
                startActivity(intent);
                overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_out);
                finish();
            }
        });

        relBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Asks for the next page of the user's tickets; the same call as activity_show_tiket's
     * without a ticket id.
     */
    private void loadPage() {
        pageNo++;
        String url = activity_main.ticketsUrl + AppConfig.apiPath + "select_tiket&user_name=" + AppConfig.userName + "&pageno=" + pageNo;

        AppConfig.queue(this).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                removePlaceholder();
                try {
                    // re-decode the response body as UTF-8
                    String responseBody = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                    JSONArray jsonArray = new JSONArray(responseBody);
                    int ticketCount = jsonArray.length();
                    noMoreData = ticketCount == 0;

                    for (int cnt = 0; cnt < ticketCount; cnt++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(cnt);
                        tickets.add(new Ticket(jsonObject.getString("id"), jsonObject.getString("user_name"),
                                jsonObject.getString("tit"), jsonObject.getString("des"), jsonObject.getString("sal"),
                                jsonObject.getString("state"), jsonObject.getString("child_id"), jsonObject.getString("StateOpen")));
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                adapter.setLoading(false);
                loadingDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The adapter stays loading, so a failed page is not asked for again at once.
                removePlaceholder();
                loadingDialog.dismiss();
                Toast.makeText(activity_tikets.this, getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", AppConfig.userName);
                params.put("id", "");
                return params;
            }
        });
    }

    private void removePlaceholder() {
        int last = tickets.size() - 1;
        if (last >= 0 && tickets.get(last) == null) {
            tickets.remove(last);
            adapter.notifyItemRemoved(last);
        }
    }
}
