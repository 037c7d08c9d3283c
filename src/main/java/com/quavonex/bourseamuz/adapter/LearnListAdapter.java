/*
 * Fills a RecyclerView with lesson rows and uses a null list entry as a loading row. The
 * constructor installs a scroll listener that sets the loading flag when the last visible row
 * comes within four rows of the end; setLoading clears the flag again. Tapping a row plays the
 * lesson video from its saved position. Tapping the download icon reads the item's flag and the
 * login and account state in AppConfig. Depending on these, it either queues a DownloadManager
 * download, shows a login prompt or toast, or offers the buy-account popup.
 */
package com.quavonex.bourseamuz.adapter;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_account_list;
import com.quavonex.bourseamuz.activity_show_learn;
import com.quavonex.bourseamuz.Other.AppConfig;
import com.quavonex.bourseamuz.Other.PopupHelper;
import com.quavonex.bourseamuz.model.LearnItem;

import java.util.List;

public class LearnListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to start activities, reach system services and read resources; the buy popup's OK
     * button casts it to Activity.
     */
    Context context;

    /**
     * A null entry is shown as a loading row (view type 2) rather than a lesson.
     */
    List<LearnItem> items;

    private OnLoadMoreListener loadMoreListener;
    /**
     * Set to true by the scroll listener and left true until setLoading(false), so a load is
     * requested only once per page.
     */
    boolean loading = false;
    /**
     * Example: with 20 items the trigger fires once the last visible position reaches 16, because
     * 20 <= 16 + 4; at position 15 it does not, because 19 < 20.
     */
    private int visibleThreshold = 4;

    public LearnListAdapter(List<LearnItem> items, final Context context, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;

        // The RecyclerView must already have a LinearLayoutManager (or a subclass) attached; it is
        // read once here and used in every scroll callback.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Asks for more items once the end of the list comes near the last visible row
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibalItem = linearLayoutManager.findLastVisibleItemPosition();
                Log.i("dddd", "totla : " + totalItemCount + "  lastVisibal : " + lastVisibalItem);
                // The loading check stops repeated triggers while a page is on its way; the
                // listener call is skipped when none is set.
                if (!loading && totalItemCount <= lastVisibalItem + visibleThreshold) {


                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // The flag is set even when there is no listener, so the trigger stays off
                    // until setLoading(false).
                    loading = true;


                }
            }
        });


    }


    /**
     * Opens a full-screen popup offering an account purchase. OK opens the account list screen and
     * finishes the current activity; No only closes the popup.
     */
    private static void showBuyAccountPopup(final Context context, View anchor) {
        View popup = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_buy_account, null);

        final PopupWindow popupWindow = new PopupWindow(popup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Focusable lets the popup take touch and key input, so its buttons and the back key work.
        popupWindow.setFocusable(true);
        popupWindow.update();

        Button btnOk = (Button) popup.findViewById(R.id.PopupBuyAcc_BtnOk);
        Button btnNo = (Button) popup.findViewById(R.id.PopupBuyAcc_BtnNo);
        TextView txtMsg = (TextView) popup.findViewById(R.id.PopupBuyAcc_TxtMsg);

        txtMsg.setText(context.getResources().getString(R.string.PleaseByAcc));

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The finish call after dismissing requires the context to be an Activity.
                Intent intent = new Intent(context, activity_account_list.class);
                context.startActivity(intent);
                popupWindow.dismiss();
                ((Activity) context).finish();

            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });


        // The anchor only supplies the window; the popup is centred in it with no offset.
        popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);

    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Returns 1 for a real item and 2 for a null placeholder; onCreateViewHolder picks the layout
     * from this value.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) != null)
            return 1;
        else
            return 2;
    }


    /**
     * Holds the row's views, found once when the holder is created, so binding does not search the
     * layout again.
     */
    public class LearnViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView, teacherView, timeView, sizeView;
        public ImageView downloadImage;
        public RelativeLayout mainLayout;

        public LearnViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.TxtTitle_ItemListLearn);
            teacherView = (TextView) view.findViewById(R.id.TxtTeacher_ItemListLearn);
            timeView = (TextView) view.findViewById(R.id.TxtTime_ItemListLearn);
            sizeView = (TextView) view.findViewById(R.id.TxtSize_ItemListLearn);
            downloadImage = (ImageView) view.findViewById(R.id.ImgDownload_ItemListLearn);
            ImageView playImage = (ImageView) view.findViewById(R.id.ImgPlay_ItemListLearn);
            mainLayout = (RelativeLayout) view.findViewById(R.id.RelMain_ItemListLearn);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {


        public LoadingViewHolder(View view) {
            super(view);

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_learn, parent, false);
            return new LearnViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        // getItemViewType yields only 1 or 2, so this return is not reached.
        return null;
    }


    /**
     * Loading rows need no data, so only lesson rows get text and click handlers.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LearnViewHolder) {

            final LearnViewHolder learnHolder = (LearnViewHolder) holder;
            final LearnItem learnItem = items.get(position);


            learnHolder.titleView.setText(learnItem.getTitle());
            learnHolder.teacherView.setText(learnItem.getTeacher());
            // Duration is followed by the Persian word for minutes.
            learnHolder.timeView.setText(learnItem.getDuration() + " " + "دقیقه");
            learnHolder.sizeView.setText(learnItem.getSize());


            learnHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Seek is stored in seconds and passed in milliseconds: "" or "0" gives 0, and
                    // "90" gives 90000. Any other non-numeric text makes parseLong throw.
                    long seekTo;
                    if (learnItem.getSeekSeconds().equals("") || learnItem.getSeekSeconds().equals("0"))
                        seekTo = 0;
                    else
                        seekTo = Long.parseLong(learnItem.getSeekSeconds()) * 1000;

                    activity_show_learn.playVideo(context, learnItem.getUrl(), "movie", "", 0, seekTo);
                }
            });

            learnHolder.downloadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // When true, the download is allowed; when false, the user is sent toward
                    // logging in or buying an account.
                    boolean showPopup = false;

                    if (learnItem.getFreeFlag().equals("T")) {

                        // A null login state is treated as "F", so the equals calls below cannot
                        // throw.
                        if (AppConfig.loginState == null)
                            AppConfig.loginState = "F";

                        // Flag "T" needs a login, and also a paid account unless showAccount is
                        // other than "T". Items without the "T" flag skip these checks.
                        if (!AppConfig.loginState.equals("T"))
                            activity_show_learn.showLoginPopup("play", context, learnHolder.downloadImage);
                        else if (!AppConfig.showAccount.equals("T") || AppConfig.accountState.equals("T")) {
                            showPopup = true;
                        }

                    } else
                        showPopup = true;

                    if (showPopup) {

                        // If the storage permission check fails, nothing is downloaded here.
                        if (PopupHelper.checkStoragePermission(context)) {

                            String fileName;
                            // The file name is the last URL path segment, e.g.
                            // ".../video/intro.mp4" gives "intro.mp4".
                            String[] segments = learnItem.getUrl().split("/");
                            fileName = segments[segments.length - 1];

                            Toast.makeText(context, "در حال دانلود ...", Toast.LENGTH_LONG).show();

                            Uri uri = Uri.parse(learnItem.getUrl());
                            DownloadManager.Request request = new DownloadManager.Request(uri);
                            request.setDescription("بورس آموز");
                            request.setTitle(learnItem.getTitle());
                            request.allowScanningByMediaScanner();
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            // The file is saved under the public Downloads folder, and the
                            // notification stays after completion.
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            // The returned download id is not kept; the system service carries on
                            // with the download on its own.
                            manager.enqueue(request);
                        }

                    } else {

                        // Reached for flag "T" when not logged in, or when logged in without a
                        // required account. Only the logged-in case gets the buy popup.
                        if (AppConfig.loginState.equals("T"))
                            showBuyAccountPopup(context, v);
                        else
                            Toast.makeText(context, "لطفا ابتدا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();

                    }
                }
            });


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
        }
    }

    /**
     * Called after new items are appended, to re-arm the scroll trigger.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }


}
