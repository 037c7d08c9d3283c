/*
 * Shows the signed-in user's favorites. When a user name is stored and the login state is "T", it
 * posts the stored credentials to the "fav_show" endpoint and turns the returned JSON array into
 * NewsItem rows. It then shows those rows, an empty-list message, or an error toast after up to
 * three retries. Otherwise it shows a login panel whose two buttons switch the activity to the
 * profile fragment and pick the matching inner tab of MainTabsFragment. The list views, rows and
 * retry counter are static and shared by onCreateView and the static fetchFavorites and
 * clearFavorites, so onCreateView must run before either static method is called.
 */
package com.quavonex.bourseamuz.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_main;
import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.adapter.CategoryAdapter;
import com.quavonex.bourseamuz.model.NewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoritesFragment extends Fragment {

    public FavoritesFragment() {
        // Required empty public constructor
    }

    //region Initial Components

    private static SwipeRefreshLayout swipeRefresh;
    /**
     * Static so the static methods can reach it; it holds the view from the latest onCreateView
     * and is null before the first one.
     */
    private static RecyclerView recyclerView;
    private static TextView emptyText;
    /**
     * Only fetchFavorites adds rows, by appending; onRefresh and clearFavorites are the places
     * that empty the list.
     */
    private static List<NewsItem> items;
    private static CategoryAdapter adapter;
    /**
     * Shared by every call of fetchFavorites; it is reset to 0 by onCreateView, by each refresh
     * and by each reply.
     */
    private static int retryCount;
    private static FrameLayout loadingFrame;
    private static FrameLayout loginFrame;
    private Button signupButton;
    private Button loginButton;

    private RelativeLayout adsLayout;

    //endregion

    //region fragment create

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_2, container, false);

        // Kept as a field so the close listener below can hide it.
        adsLayout=(RelativeLayout)v.findViewById(R.id.RelClosAds);
        RelativeLayout closeAdsBtn=(RelativeLayout)v.findViewById(R.id.RelClosAdsBtn);

        //get access to views on xml
        swipeRefresh=(SwipeRefreshLayout)v.findViewById(R.id.Swipe_Frg2);
        recyclerView=(RecyclerView)v.findViewById(R.id.Recycler_Frg2);
        emptyText=(TextView)v.findViewById(R.id.TxtMsg1_Fr2);
        loadingFrame=(FrameLayout)v.findViewById(R.id.FrmLoading_Frg2);
        loginFrame=(FrameLayout)v.findViewById(R.id.FrLayoutLogin_Frg2);
        signupButton=(Button)v.findViewById(R.id.IncShowMsg_BtnOk);
        loginButton=(Button)v.findViewById(R.id.IncShowMsg_BtnLogin);

        retryCount=0;

        items=new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter=new CategoryAdapter(items,getActivity(),recyclerView);
        recyclerView.setAdapter(adapter);

        // Favorites load only when the user name is non-empty and the login state is "T". The
        // refresh listener is set only in this branch.
        if (!AppConfig.userName.equals("") && AppConfig.loginState.equals("T"))
        {
            loadingFrame.setVisibility(View.VISIBLE);
            swipeRefresh.setVisibility(View.GONE);
            fetchFavorites(getActivity());

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped at once and replaced by the loading frame. The list
                    // is emptied before reloading because fetchFavorites appends.
                    swipeRefresh.setRefreshing(false);

                    loadingFrame.setVisibility(View.VISIBLE);
                    swipeRefresh.setVisibility(View.GONE);

                    recyclerView.removeAllViews();
                    items.clear();
                    adapter.notifyDataSetChanged();

                    // Starting from 0 gives this refresh its full three retries.
                    retryCount=0;
                    fetchFavorites(getActivity());
                }
            });
        }
        else
        {
            // Logged-out state: the list and loading frame are hidden and the login panel is
            // shown. Only the sign-up button is made visible here; the login button keeps the
            // layout's visibility.
            swipeRefresh.setVisibility(View.GONE);
            loadingFrame.setVisibility(View.GONE);
            loginFrame.setVisibility(View.VISIBLE);
            signupButton.setVisibility(View.VISIBLE);

            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On the first click, the current fragment is hidden and the profile fragment
                    // is added to main_container under tag "1". profileAdded then sends later
                    // clicks to the else branch, which shows that fragment again instead of adding
                    // it a second time.
                    if (!activity_main.profileAdded) {
                        FragmentTransaction transaction = activity_main.fragmentManager.beginTransaction();
                        transaction.hide(activity_main.currentFragment);
                        // The hide and the add are separate commits; they run in commit order, so
                        // the hide comes first.
                        transaction.commit();
                        FragmentTransaction transactionShow = activity_main.fragmentManager.beginTransaction();
                        transactionShow.add(R.id.main_container, activity_main.profileFragment, "1");
                        transactionShow.commit();

                        activity_main.profileAdded = true;
                    } else {
                        // When the profile fragment already exists, the inner tab is first
                        // switched to secondTab, the SignupFragment instance, through
                        // MainTabsFragment's manager, and then the outer fragments are swapped.
                        FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
                        transaction.hide(MainTabsFragment.currentTab);
                        transaction.commit();
                        FragmentTransaction transactionShow = MainTabsFragment.fragmentManager.beginTransaction();
                        transactionShow.show(MainTabsFragment.secondTab);
                        transactionShow.commit();

                        FragmentTransaction transactionNew = activity_main.fragmentManager.beginTransaction();
                        transactionNew.hide(activity_main.currentFragment);
                        transactionNew.show(activity_main.profileFragment);
                        transactionNew.commit();
                    }

                    // The bottom bar selection and the current-fragment references are updated in
                    // both branches; currentTab is set even in the first branch, where no tab
                    // transaction is made here.
                    activity_main.bottomNavigation.setSelectedItemId(R.id.frag1);
                    activity_main.currentFragment = activity_main.profileFragment;
                    MainTabsFragment.currentTab = MainTabsFragment.secondTab;
                }
            });

            // Same flow as the sign-up button, but the inner tab chosen is firstTab, the
            // LoginFragment instance.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!activity_main.profileAdded) {
                        FragmentTransaction transaction = activity_main.fragmentManager.beginTransaction();
                        transaction.hide(activity_main.currentFragment);
                        transaction.commit();
                        FragmentTransaction transactionShow = activity_main.fragmentManager.beginTransaction();
                        transactionShow.add(R.id.main_container, activity_main.profileFragment, "1");
                        transactionShow.commit();

                        activity_main.profileAdded = true;
                    } else {
                        FragmentTransaction transaction = MainTabsFragment.fragmentManager.beginTransaction();
                        transaction.hide(MainTabsFragment.currentTab);
                        transaction.commit();
                        FragmentTransaction transactionShow = MainTabsFragment.fragmentManager.beginTransaction();
                        transactionShow.show(MainTabsFragment.firstTab);
                        transactionShow.commit();

                        FragmentTransaction transactionNew = activity_main.fragmentManager.beginTransaction();
                        transactionNew.hide(activity_main.currentFragment);
                        transactionNew.show(activity_main.profileFragment);
                        transactionNew.commit();
                    }

                    activity_main.bottomNavigation.setSelectedItemId(R.id.frag1);
                    activity_main.currentFragment = activity_main.profileFragment;
                    MainTabsFragment.currentTab = MainTabsFragment.firstTab;
                }
            });
        }

        // Nothing is stored when the ad is closed, so a newly created view starts with the
        // layout's own visibility.
        closeAdsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adsLayout.setVisibility(View.GONE);
            }
        });

        return v;
    }

    //endregion

    //region Tools

    //get favorite list---------------
    public static void fetchFavorites(final Context context) {
        // The URL is built on each call, retries included, from the activity's catsUrl,
        // AppConfig.apiPath and "fav_show".
        String url = activity_main.catsUrl + AppConfig.apiPath + "fav_show";
        Log.d("jkhjjjjhk",url);

        //connect to api
        StringRequest request = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Volley calls this on the main thread. A reply resets the retry counter, so
                    // the next load starts with full retries.
                    try {
                        swipeRefresh.setRefreshing(false);
                        retryCount=0;


                        //re-decode the response as UTF-8
                        String decodedResponse = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                        // decodedResponse is the text re-decoded: each char of response is taken as one
                        // Latin-1 byte, and those bytes are read as UTF-8. A two-byte UTF-8 letter
                        // that arrived as two chars becomes one char.
                        Log.d("jkhjjjjhk",decodedResponse);

                        //get items & data from JsonArray
                        JSONArray jArray = new JSONArray(decodedResponse);
                        // Unlike the categories reply, this reply must itself be a JSON array; an
                        // object or bad text goes to the catch below.
                        int num = jArray.length();
                        // Example: a reply of [] shows the empty-list message. A non-empty array
                        // hides it, even if every element is then skipped for a missing key.
                        if (num > 0) {
                            emptyText.setVisibility(View.GONE);

                            JSONObject Obj = null;

                            String id_news = "";
                            String title = "";
                            String need_acc = "";
                            String des = "";

                            for (int i = 0; i < num; i++) {
                                // getJSONObject is outside the inner try, so a non-object element
                                // ends parsing through the outer catch, which also shows the
                                // toast; rows added before it stay.
                                Obj = jArray.getJSONObject(i);
                                try {
                                    //get data from json
                                    id_news = Obj.getString("id");
                                    title = Obj.getString("title");
                                    need_acc = Obj.getString("need_acc");
                                    des = Obj.getString("des");


                                    // Favorites are stored with level 0, no children, flag "F" and an
                                    // empty header title. An element missing a key is skipped.
                                    items.add(
                                            new NewsItem(
                                                    id_news,
                                                    title,
                                                    0,
                                                    need_acc,
                                                    "",
                                                    "F",
                                                    des,
                                                    ""
                                            )
                                    );

                                    adapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // The message changes only here and on a non-empty reply, so during a
                            // refresh the old state of the message stays until the new reply
                            // arrives.
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        loadingFrame.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An unreadable answer shows the list too, so the user can pull to refresh.
                        Toast.makeText(context, context.getResources().getString(R.string.ErrorMsg), Toast.LENGTH_LONG).show();
                        loadingFrame.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Retries continue while the counter is below 3, so from 0 one load sends at
                    // most four requests. Because the counter is static, a call made while another
                    // load is retrying shares that count.
                    if (retryCount<3) {
                        retryCount++;
                        fetchFavorites(context);
                    } else {
                        // After the last failure the spinner is stopped, the toast is shown and
                        // the list is revealed, possibly empty, for another pull.
                        swipeRefresh.setRefreshing(false);

                        //show error
                        Toast.makeText(context,
                                context.getResources().getString(R.string.ErrorMsg),
                                Toast.LENGTH_LONG).show();

                        loadingFrame.setVisibility(View.GONE);
                        swipeRefresh.setVisibility(View.VISIBLE);
                    }
                }
            }
        )
        {
            //add data to send to api
            @Override
            protected Map<String, String> getParams() {
                // The four AppConfig values go as POST form fields, read when Volley builds the
                // request body.
                Map<String, String> params = new HashMap<String, String>();

                params.put("user_name", AppConfig.userName);
                params.put("token", AppConfig.token);
                params.put("body", AppConfig.body);
                params.put("ag", AppConfig.agConfig);

                return params;
            }
        };
        //send it to queue
        AppConfig.queue(context).add(request);
    }

    /**
     * Empties the list and hides the login panel. The visibility of the list, the loading frame
     * and the empty message is left as it is. items, recyclerView and adapter must already be set
     * by onCreateView.
     */
    public static void clearFavorites() {
        loginFrame.setVisibility(View.GONE);

        items.clear();
        recyclerView.removeAllViews();
        adapter.notifyDataSetChanged();
    }

    //endregion
}
