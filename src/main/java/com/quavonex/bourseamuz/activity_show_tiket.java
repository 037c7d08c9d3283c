/*
 * Shows one ticket's message thread page by page and lets the user answer it. onCreate sends a
 * logged-out user to login, sets the answer controls from the "stateopen" extra, attaches
 * TicketMessageAdapter to the tickets list and starts the first TicketLoader. Each later page
 * starts when the adapter calls onLoadMore, which appends a null placeholder; the next loader
 * removes it in onPreExecute, then queues a Volley POST whose callback appends the parsed rows.
 * pageNo, loadIndex and noMoreData are shared between the listener and every loader, and decide
 * which page is asked for and when to stop.
 */
package com.quavonex.bourseamuz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.quavonex.bourseamuz.adapter.TicketMessageAdapter;
import com.quavonex.bourseamuz.model.Ticket;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class activity_show_tiket extends AppCompatActivity {
    /**
     * Backing list for the adapter; it holds parsed Ticket rows and, while a page loads, one null
     * placeholder at its end.
     */
    List<Ticket> tickets = new ArrayList<>();

    RecyclerView recycler;
    /**
     * Both come from the launching intent; ticketId is sent in every page request, and both are
     * passed on when answering. They stay null if the intent has no extras.
     */
    String ticketId, stateOpen ;
    TicketMessageAdapter adapter;
    /**
     * pageNo counts pages already asked for, starting at 0. loadIndex is the placeholder's
     * position, and 0 is how onPreExecute tells the first load from later ones.
     */
    int pageNo,loadIndex;
    String url = "";
    /**
     * Set true once a page comes back empty; after that a loader queues no request.
     */
    boolean noMoreData;
    /**
     * Created only on the first load, but dismissed after every load.
     */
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
        setContentView(R.layout.activity_show_tiket);
        // A logged-out user is sent to the login screen, and no page is asked for.
        if (AppConfig.userName.equals("")) {
            Intent intent = new Intent(activity_show_tiket.this, activity_login.class);
            startActivity(intent);
            overridePendingTransition(R.anim.act_slide_in2, R.anim.act_slide_out2);
            this.finish();
            return;
        }

        RelativeLayout relBack = findViewById(R.id.RelBack_ActShowNews);
        LinearLayout linBtnSendAnswer = findViewById(R.id.LinBtnSendAnswer_ActShowTiket);
        FloatingActionButton floatSendTiket = findViewById(R.id.FloatSendTiket_ActShowTiket);
        TextView txtMsgCloseTiket = findViewById(R.id.TxtMsgCloseTiket_ActShowTiket);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ticketId = extras.getString("id");
            stateOpen = extras.getString("stateopen");
            // Exactly "F" hides both answer controls and shows the closed-ticket text; any other
            // value shows the controls and hides that text.
            if (stateOpen.equals("F")) {
                floatSendTiket.hide();
                linBtnSendAnswer.setVisibility(View.GONE);
                txtMsgCloseTiket.setVisibility(View.VISIBLE);
            }
            else{
                floatSendTiket.show();
                linBtnSendAnswer.setVisibility(View.VISIBLE);
                txtMsgCloseTiket.setVisibility(View.GONE);
            }
        }

        recycler = findViewById(R.id.Recycler_ActShowTikets);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // The adapter is given this same list object, so each add or remove below is followed by a
        // notify call.
        adapter = new TicketMessageAdapter(tickets, this, recycler);
        recycler.setAdapter(adapter);

        // First page: loadIndex is still 0 here, so onPreExecute shows the loading dialog instead
        // of removing a placeholder.
        try {
            TicketLoader ticketLoader = new TicketLoader(this);
            ticketLoader.execute();
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // null item is a placeholder while the next page loads
                tickets.add(null);
                // Placeholder position, e.g. with 10 rows loaded it is index 10; the next loader's
                // onPreExecute removes the item at this index.
                loadIndex = tickets.size() - 1;
                adapter.notifyItemInserted(loadIndex);

                //   Load data
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TicketLoader ticketLoader = new TicketLoader(activity_show_tiket.this);
                            ticketLoader.execute();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }, 2000);
            }
        });

        // Both answer controls open activity_send_tiket in "Answer" mode with this ticket's id and
        // open state, then close this screen.
        linBtnSendAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_show_tiket.this, activity_send_tiket.class);
                intent.putExtra("action", "Answer");
                intent.putExtra("id", ticketId);
                intent.putExtra("stateopen", stateOpen);
                startActivity(intent);
                overridePendingTransition(R.anim.act_slide_in, R.anim.act_slide_out);
                finish();
            }
        });

        floatSendTiket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity_show_tiket.this, activity_send_tiket.class);
                intent.putExtra("action", "Answer");
                intent.putExtra("id", ticketId);
                intent.putExtra("stateopen", stateOpen);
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
     * Loads one page of ticket messages per run. A new instance is made for each page, since an
     * AsyncTask can be executed only once.
     */
    public class TicketLoader extends AsyncTask<Void, Void, String> {
        Context context;

        public TicketLoader(Context con) {
            context = con;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Nothing is computed here. The request is only queued, and its callbacks run later on
            // the main thread, so onPostExecute can run before the page's rows arrive.
            String resp = null;
            if (!noMoreData) {
                try {
                    // Incremented before the URL is built, so the first loader asks for pageno=1.
                    pageNo++;
                    url = activity_main.ticketsUrl + AppConfig.apiPath + "select_tiket&user_name=" + AppConfig.userName + "&pageno=" + pageNo;
                    AppConfig.queue(context).add(new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {

                                List<Ticket> ticketList = new ArrayList<>();

                                // Turns the decoded string back into its bytes as ISO-8859-1 and
                                // reads them again as UTF-8, so non-Latin text in the answer comes
                                // out right.
                                String responseBody = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                                JSONArray jsonArray = new JSONArray(responseBody);
                                int ticketCount = jsonArray.length();
                                // An empty array marks the end: noMoreData stops later loaders,
                                // and no rows are added.
                                if (ticketCount == 0) {
                                    noMoreData = true;
                                } else {
                                    noMoreData = false;
                                }

                                JSONObject jsonObject;
                                for (int cnt = 0; cnt < ticketCount; cnt++) {
                                    jsonObject = jsonArray.getJSONObject(cnt);

                                    String id = jsonObject.getString("id");
                                    String user_name = jsonObject.getString("user_name");
                                    String tit = jsonObject.getString("tit");
                                    String des = jsonObject.getString("des");
                                    String sal = jsonObject.getString("sal");
                                    String state = jsonObject.getString("state");
                                    String child_id = jsonObject.getString("child_id");
                                    String stateopen = jsonObject.getString("StateOpen");

                                    // Rows are appended in server order, and the whole list is
                                    // refreshed after each one.
                                    tickets.add(new Ticket(id, user_name, tit, des, sal, state, child_id, stateopen));
                                    adapter.notifyDataSetChanged();
                                }

                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // pageNo goes back, so the next load asks for the failed page again.
                            pageNo--;
                            Toast.makeText(context, context.getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("user_name", AppConfig.userName);
                            params.put("id", ticketId);
                            return params;
                        }
                    });

                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }


            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs once the request is queued, not once it is answered; it calls setLoading(false)
            // on the adapter and refreshes the list.
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
            loadingDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            try {
                // loadIndex is not reset after a load, but each onLoadMore sets it again before
                // the next loader runs.
                if (loadIndex != 0) {
                    // remove the placeholder item from list and adapter
                    tickets.remove(loadIndex);
                    adapter.notifyItemRemoved(loadIndex);
                } else {

                    // Show a loading dialog for the first load
                    loadingDialog = new ProgressDialog(context);
                    loadingDialog.setMessage("در حال بارگذاری");
                    loadingDialog.setCancelable(true);
                    loadingDialog.show();

                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }

            super.onPreExecute();
        }
    }
}
