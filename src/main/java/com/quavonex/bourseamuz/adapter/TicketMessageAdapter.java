/*
 * Shows the messages of one support ticket as a scrolling list, with null entries as loading rows.
 * It uses the same load-more trigger as the other list adapters: a scroll listener requests more
 * items and sets the loading flag, and setLoading(false) re-arms it. Each message row is styled by
 * sender role: "Admin" gets the support label, admin avatar and white background, and any other
 * role gets the user label, user avatar and user background colour. Time and text are shown with
 * Persian digits.
 */
package com.quavonex.bourseamuz.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.Other.PersianNumbers;
import com.quavonex.bourseamuz.model.Ticket;

import java.util.List;

public class TicketMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Kept as a field and read on each scroll, so it can be registered after construction.
     */
    private OnLoadMoreListener loadMoreListener;
    List<Ticket> items;
    /**
     * True from the moment more items are requested until setLoading(false); no second request
     * goes out while it is set.
     */
    boolean loading = false;
    /**
     * Rows-from-end threshold: with 30 messages, scrolling to position 26 triggers, because 30 <=
     * 26 + 4.
     */
    private int visibleThreshold = 4;
    PersianNumbers converter;

    public TicketMessageAdapter(List<Ticket> items, final Context context, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;

        // Needs a LinearLayoutManager (or a subclass) already attached, since it is cast and
        // captured for every scroll event.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Asks for more items once the end of the list comes near the last visible row
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibalItem = linearLayoutManager.findLastVisibleItemPosition();
                Log.i("dddd", "totla : " + totalItemCount + "  lastVisibal : " + lastVisibalItem);
                if (!loading && totalItemCount <= lastVisibalItem + visibleThreshold) {


                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                    // The flag is raised even without a listener, so the trigger cannot fire again
                    // until it is cleared.
                    loading = true;


                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry gives type 2 (loading row); any message gives type 1.
        if (items.get(position) != null)
            return 1;
        else
            return 2;
    }


    /**
     * Keeps the time, sender, text, text background and both avatar views for binding.
     */
    public class TicketMessageViewHolder extends RecyclerView.ViewHolder {

        public TextView timeView, userNameView, descriptionView;
        public LinearLayout descriptionLayout;
        public ImageView userAvatarImage, adminAvatarImage;


        public TicketMessageViewHolder(View view) {
            super(view);

            timeView = (TextView) view.findViewById(R.id.TxtTime_ItemTiket);
            userNameView = (TextView) view.findViewById(R.id.TxtUserName_ItemTiket);
            descriptionView = (TextView) view.findViewById(R.id.TxtDes_ItemTiket);


            RelativeLayout rel_main = (RelativeLayout) view.findViewById(R.id.MainRel_ItemTiket);

            LinearLayout linAdminAvatar = (LinearLayout) view.findViewById(R.id.LinAvatarAdmin_ItemTiket);
            LinearLayout linUserAvatar = (LinearLayout) view.findViewById(R.id.LinAvatarUser_ItemTiket);
            LinearLayout linTotal = (LinearLayout) view.findViewById(R.id.LinTotal_ItemTiket);

            // Its background colour marks who sent the message.
            descriptionLayout = (LinearLayout) view.findViewById(R.id.LinDescription_ItemTiket);

            userAvatarImage = (ImageView) view.findViewById(R.id.ImgAvatarUser_ItemTiket);
            adminAvatarImage = (ImageView) view.findViewById(R.id.ImgAvatarAdmin_ItemTiket);
        }
    }


    public class TicketLoadingViewHolder extends RecyclerView.ViewHolder {

        public TicketLoadingViewHolder(View view) {
            super(view);

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tiket, parent, false);
            return new TicketMessageViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_loading, parent, false);
            return new TicketLoadingViewHolder(view);
        }
        // Only types 1 and 2 are produced, so this return is not reached.
        return null;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Only message rows are bound; loading rows have nothing to fill in.
        if (holder instanceof TicketMessageViewHolder) {

            converter = new PersianNumbers();
            final TicketMessageViewHolder msgHolder = (TicketMessageViewHolder) holder;
            // getSenderRole must not return null, since equals is called on it directly.
            Ticket ticket = items.get(position);
            converter = new PersianNumbers();

            String senderName = null;

            // Support replies and user messages use different avatars and backgrounds
            if (ticket.getSenderRole().equals("Admin")) {
                // Both avatars and the background are set in each branch because holders are
                // reused, and a recycled row would otherwise keep the previous sender's look.
                senderName = "پشتیبان";
                msgHolder.userAvatarImage.setVisibility(View.GONE);
                msgHolder.adminAvatarImage.setVisibility(View.VISIBLE);
                msgHolder.descriptionLayout.setBackgroundColor(context.getResources().getColor(R.color.withe));
            } else {
                senderName = "کاربر";
                msgHolder.adminAvatarImage.setVisibility(View.GONE);
                msgHolder.userAvatarImage.setVisibility(View.VISIBLE);
                msgHolder.descriptionLayout.setBackgroundColor(context.getResources().getColor(R.color.BackTiketUser));
            }

            // Set after the branch, so the label always matches the chosen avatar and colour.
            msgHolder.userNameView.setText(senderName);
            // Time and text both go through the Persian digit conversion, so the numbers in a
            // message display consistently.
            msgHolder.timeView.setText(PersianNumbers.toPersianDigits(ticket.getTime()));
            msgHolder.descriptionView.setText(PersianNumbers.toPersianDigits(ticket.getDescription()));


        } else if (holder instanceof TicketLoadingViewHolder) {
            TicketLoadingViewHolder loadingViewHolder = (TicketLoadingViewHolder) holder;
        }
    }

    /**
     * Call with false once new messages are added, so that scrolling near the end can request the
     * next page.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }


}
