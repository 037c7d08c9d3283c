/*
 * Shows a two-level category browser. On view creation it posts the stored credentials to the
 * "list_cats" endpoint with Volley, parses the "list1" array of the reply into NewsItem rows for
 * the first list, and retries a failed request up to three more times before showing an error
 * toast. Pulling either list to refresh hides both lists, clears them and loads again from
 * scratch. The static populateSubItems fills and shows the second list from a JSON array string,
 * and showCategoryList switches back to the first list. Both static methods work through static
 * fields that only onCreateView sets, so the view must be created before either is called.
 */
package com.quavonex.bourseamuz.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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

public class CategoriesFragment extends Fragment {
    public CategoriesFragment() {
        // Required empty public constructor
    }

    //region Initial Components

    private FrameLayout loadingFrame;
    /**
     * swipeCat1 and the second-list fields are static so populateSubItems and showCategoryList can
     * reach them without an instance; they hold whatever the last onCreateView set and are null
     * before it first runs.
     */
    private static SwipeRefreshLayout swipeCat1;
    private RecyclerView recyclerCat1;
    /**
     * Filled by loadCategories and emptied on each refresh; rows are only appended, so it must be
     * cleared before a reload to avoid duplicates.
     */
    private List<NewsItem> items;
    private CategoryAdapter adapter;
    private static SwipeRefreshLayout swipeCat2;
    private static RecyclerView recyclerCat2;
    /**
     * Rows of the second list; populateSubItems clears it before each fill, so it holds one
     * subcategory set at a time.
     */
    private static List<NewsItem> subItems;
    private static CategoryAdapter subAdapter;
    /**
     * Counts retries of loadCategories; it is reset to 0 each time the view is created and on each
     * refresh.
     */
    private int loadAttempts;

    //endregion

    //region fragment create

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_3, container, false);

        //get access to views on xml
        swipeCat1=(SwipeRefreshLayout)v.findViewById(R.id.SwipeCat1_Frg3);
        recyclerCat1=(RecyclerView)v.findViewById(R.id.RecyclerCat1_Frg3);
        swipeCat2=(SwipeRefreshLayout)v.findViewById(R.id.SwipeCat2_Frg3);
        recyclerCat2=(RecyclerView)v.findViewById(R.id.RecyclerCat2_Frg3);
        loadingFrame=(FrameLayout)v.findViewById(R.id.FrmLoading_Frg3);

        loadAttempts =0;

        items=new ArrayList<>();
        recyclerCat1.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter=new CategoryAdapter(items,getActivity(),recyclerCat1);
        recyclerCat1.setAdapter(adapter);

        subItems=new ArrayList<>();
        recyclerCat2.setLayoutManager(new LinearLayoutManager(getActivity()));
        subAdapter=new CategoryAdapter(subItems,getActivity(),recyclerCat2);
        recyclerCat2.setAdapter(subAdapter);


        // The loading frame takes the first list's place until the first reply or the final
        // failure hides it in loadCategories; swipeCat2 keeps the layout's visibility until
        // populateSubItems shows it.
        loadingFrame.setVisibility(View.VISIBLE);
        swipeCat1.setVisibility(View.GONE);
        loadCategories(getActivity());

        // Both refresh listeners do the same reset: stop the pull spinner at once, show the
        // loading frame instead, put the activity back in its top-level state (menu button shown,
        // back button hidden), empty both lists and reload starting from attempt 0.
        swipeCat1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingFrame.setVisibility(View.VISIBLE);
                swipeCat1.setVisibility(View.GONE);
                swipeCat2.setVisibility(View.GONE);

                swipeCat1.setRefreshing(false);
                swipeCat2.setRefreshing(false);

                activity_main.menuButtonLayout.setVisibility(View.VISIBLE);
                activity_main.backButtonLayout.setVisibility(View.GONE);

                items.clear();
                // removeAllViews drops the row views at once; notifyDataSetChanged then tells the
                // adapter that the emptied list is current.
                recyclerCat1.removeAllViews();
                adapter.notifyDataSetChanged();

                subItems.clear();
                recyclerCat2.removeAllViews();
                subAdapter.notifyDataSetChanged();

                loadAttempts =0;
                loadCategories(getActivity());
            }
        });

        // Same reset as the first list's listener, so a pull on the second list ends on the first
        // list once loading finishes.
        swipeCat2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadingFrame.setVisibility(View.VISIBLE);
                swipeCat1.setVisibility(View.GONE);
                swipeCat2.setVisibility(View.GONE);

                swipeCat1.setRefreshing(false);
                swipeCat2.setRefreshing(false);

                activity_main.menuButtonLayout.setVisibility(View.VISIBLE);
                activity_main.backButtonLayout.setVisibility(View.GONE);

                items.clear();
                recyclerCat1.removeAllViews();
                adapter.notifyDataSetChanged();

                subItems.clear();
                recyclerCat2.removeAllViews();
                subAdapter.notifyDataSetChanged();

                loadAttempts =0;
                loadCategories(getActivity());
            }
        });

        return v;
    }

    //endregion

    //region Tools

    private void loadCategories(final Context context){
        try {
            // The endpoint is built from the activity's catsUrl, then AppConfig.apiPath, then
            // "list_cats"; all three are read on each call, retries included.
            String url = activity_main.catsUrl + AppConfig.apiPath + "list_cats";

            //connect to api
            StringRequest request = new StringRequest(Request.Method.POST,url,
                new Response.Listener<String>()
                {
                    // Volley delivers this on the main thread, so the views can be changed
                    // directly. Any reply, even one that fails to parse, ends with the loading
                    // frame hidden and the first list shown.
                    @Override
                    public void onResponse(String response) {
                        loadAttempts =1;

                        try {
                            //re-decode the response as UTF-8
                            String decodedResponse= new String(response.getBytes("ISO-8859-1"), "UTF-8");
                            // Re-decoding example: a two-byte UTF-8 letter that arrived as two
                            // Latin-1 chars comes back as one char. A char above U+00FF in
                            // response becomes '?' in getBytes before the re-decode.
                            JSONObject jobj = new JSONObject(decodedResponse);
                            // The reply must be an object whose "list1" value is read as text and
                            // then parsed as a JSON array. A missing key or bad array text jumps
                            // to the outer catch, which leaves the list empty and shows no toast.
                            String list1=jobj.getString("list1");

                            //get items & data from JsonArray
                            JSONArray jArray=new JSONArray(list1);
                            int num=jArray.length();
                            // An empty array adds nothing but still falls through to show the
                            // empty first list.
                            if (num>0)
                            {
                                JSONObject Obj = null;

                                String id_cat="";
                                String title="";
                                String need_acc="";
                                String childs="";
                                String des="";
                                String header_title="";

                                //number of section headers seen so far; each item carries it
                                int sectionLevel=0;

                                // Worked example for sectionLevel: header titles "A", "", "", "B"
                                // give the four items levels 1, 1, 1, 2; items before the first
                                // non-empty header get 0.
                                for (int i=0;i<num;i++){
                                    // getJSONObject sits outside the inner try, so a non-object
                                    // element ends the loop through the outer catch; every later
                                    // element is dropped while rows already added stay.
                                    Obj=jArray.getJSONObject(i);
                                    // All six keys are read before sectionLevel changes, so an
                                    // element missing any key is skipped without shifting the
                                    // levels of the rows after it.
                                    try {
                                        //get data from json
                                        id_cat=Obj.getString("id");
                                        title=Obj.getString("title");
                                        need_acc=Obj.getString("need_acc");
                                        childs=Obj.getString("childs");
                                        des=Obj.getString("des");
                                        header_title=Obj.getString("header_title");

                                        //add items to list
                                        if (!header_title.equals(""))
                                            sectionLevel++;

                                        // Top-level rows keep childs as given and carry the flag
                                        // "T"; populateSubItems builds its rows with "" and "F"
                                        // instead.
                                        items.add(
                                                new NewsItem(
                                                        id_cat,
                                                        title,
                                                        sectionLevel,
                                                        need_acc,
                                                        childs,
                                                        "T",
                                                        des,
                                                        header_title
                                                )
                                        );
                                        adapter.notifyDataSetChanged();
                                    }
                                    catch (Exception e){e.printStackTrace();}
                                }
                            }
                        }
                        catch (Exception e){e.printStackTrace();}

                        loadingFrame.setVisibility(View.GONE);
                        swipeCat1.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Each failure sends a fresh request with the same context while the
                        // counter is below 3. Starting from 0, failures move it to 1, 2 and then
                        // 3, so one load sends at most four requests before the toast appears.
                        if (loadAttempts <3){
                            loadAttempts ++;
                            loadCategories(context);
                        }
                        else {
                            // After the last failure the toast is shown and the first list is made
                            // visible again, possibly empty, so the user can pull to refresh.
                            loadingFrame.setVisibility(View.GONE);

                            Toast.makeText(context,
                                    context.getResources().getString(R.string.ErrorMsg),
                                    Toast.LENGTH_LONG).show();

                            loadingFrame.setVisibility(View.GONE);
                            swipeCat1.setVisibility(View.VISIBLE);
                        }
                    }
                })
                {
                    //add data to send to api
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley sends these four AppConfig values as POST form fields, reading
                        // them when it builds the request body.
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

            // Runs right after the request is queued, before any reply arrives.
            adapter.setLoading(false);
        }
        catch (Exception e){
            // If building or queueing the request fails, the error is only printed; when the
            // request never reaches the queue, neither listener runs and the loading frame stays
            // visible.
            e.printStackTrace();
        }
    }

    /**
     * Level is given unchanged to every row, with no header counting as in loadCategories. The
     * activity is switched to its nested state (menu button hidden, back button shown) and the
     * second list is shown before parsing, so a bad subCatItems string leaves an empty second list
     * on screen.
     */
    public static void populateSubItems(String subCatItems,int Level){
        activity_main.menuButtonLayout.setVisibility(View.GONE);
        activity_main.backButtonLayout.setVisibility(View.VISIBLE);

        swipeCat1.setVisibility(View.GONE);
        swipeCat2.setVisibility(View.VISIBLE);

        // Clearing first means each call replaces the previous subcategory rows.
        subItems.clear();
        recyclerCat2.removeAllViews();
        subAdapter.notifyDataSetChanged();

        try{
            //get items & data from JsonArray
            JSONArray jArray=new JSONArray(subCatItems);
            int num=jArray.length();
            if (num>0){
                JSONObject Obj=null;

                String id_cat="";
                String title="";
                String need_acc="";
                String des="";
                String header_title="";

                for (int i=0;i<num;i++){
                    // A non-object element stops the loop through the outer catch; rows added
                    // before it stay.
                    Obj=jArray.getJSONObject(i);
                    try {
                        //get data from json
                        id_cat=Obj.getString("id");
                        title=Obj.getString("title");
                        need_acc=Obj.getString("need_acc");
                        des=Obj.getString("des");
                        header_title=Obj.getString("header_title");

                        // An element missing a field is skipped, as in loadCategories.
                        subItems.add(
                                new NewsItem(
                                        id_cat,
                                        title,
                                        Level,
                                        need_acc,
                                        "",
                                        "F",
                                        des,
                                        header_title
                                )
                        );
                        subAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e){e.printStackTrace();}
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only swaps which list is visible: the second list keeps its rows, and the activity's menu
     * and back buttons are left as they are.
     */
    public static void showCategoryList(){
        swipeCat1.setVisibility(View.VISIBLE);
        swipeCat2.setVisibility(View.GONE);
    }

    //endregion

}
