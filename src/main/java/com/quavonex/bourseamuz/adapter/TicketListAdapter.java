/*
 * Lists support tickets and uses a null entry as a loading row. A scroll listener set in the
 * constructor calls the optional OnLoadMoreListener and raises the loading flag when the end
 * nears; setLoading(false) re-arms it. Each row shows the ticket title with Persian digits and an
 * open or closed label. Tapping either the row or its view button opens the ticket screen with the
 * ticket's id and state.
 */
package com.quavonex.bourseamuz.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_show_tiket;
import com.quavonex.bourseamuz.Other.PersianNumbers;
import com.quavonex.bourseamuz.model.Ticket;

import java.util.List;

public class TicketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Read at each scroll event, so it may be set with setLoadMoreListener after the adapter is
     * built.
     */
    private OnLoadMoreListener loadMoreListener;
    List<Ticket> items;
    /**
     * Blocks further load requests from the time the trigger fires until setLoading(false).
     */
    boolean loading = false;
    /**
     * The trigger fires when totalItemCount <= last visible position + 4; e.g. with 12 items it
     * fires from position 8.
     */
    private int visibleThreshold = 4;
    PersianNumbers converter;

    public TicketListAdapter(List<Ticket> items, final Context context, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;
        // A LinearLayoutManager (or a subclass) must already be attached to the RecyclerView; it
        // is captured here for the scroll callbacks.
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
                    // Set even if no listener is registered, so scrolling stays quiet until
                    // setLoading(false) is called.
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
        // Type 1 marks a ticket and type 2 a null placeholder, which is shown as the loading row.
        if (items.get(position) != null)
            return 1;
        else
            return 2;
    }


    /**
     * Caches the title, state label, row layout and view-button layout, looked up once per holder.
     */
    public class TicketListViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView, stateView;
        public RelativeLayout mainLayout;
        public LinearLayout viewButtonLayout;

        public TicketListViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.ItemListTikets_TxtTiketTitle);
            stateView = (TextView) view.findViewById(R.id.ItemListTikets_TxtStateOpen);

            mainLayout = (RelativeLayout) view.findViewById(R.id.ItemListTikets_MainRel);
            viewButtonLayout = (LinearLayout) view.findViewById(R.id.ItemListTikets_LinBtnView);

        }
    }


    public class TicketListLoadingViewHolder extends RecyclerView.ViewHolder {

        public TicketListLoadingViewHolder(View view) {
            super(view);

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_tikets, parent, false);
            return new TicketListViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_loading, parent, false);
            return new TicketListLoadingViewHolder(view);
        }

        // Not reached, since getItemViewType only returns 1 or 2.
        return null;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Loading rows carry no data and are left unbound.
        if (holder instanceof TicketListViewHolder) {

            converter = new PersianNumbers();
            final TicketListViewHolder ticketHolder = (TicketListViewHolder) holder;
            // The ticket is captured by both click listeners, so each one opens the ticket bound
            // at this moment.
            Ticket ticket = items.get(position);
            converter = new PersianNumbers();


            // Digits in the title are converted to Persian digits for display.
            ticketHolder.titleView.setText(PersianNumbers.toPersianDigits(ticket.getTitle()));
            // Only state "T" reads as open; any other value, including an empty one, reads as
            // closed.
            String stateStr = ticket.getState().equals("T") ? "باز" : "بسته شده";
            ticketHolder.stateView.setText(stateStr);

            // The view button and the whole row open the same screen with the same extras.
            ticketHolder.viewButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, activity_show_tiket.class);
                    // The receiving screen reads these under the keys "id" and "stateopen".
                    i.putExtra("id", ticket.getId());
                    i.putExtra("stateopen", ticket.getState());
                    context.startActivity(i);
                }
            });

            ticketHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, activity_show_tiket.class);
                    i.putExtra("id", ticket.getId());
                    i.putExtra("stateopen", ticket.getState());
                    context.startActivity(i);
                }
            });


        } else if (holder instanceof TicketListLoadingViewHolder) {
            TicketListLoadingViewHolder loadingHolder = (TicketListLoadingViewHolder) holder;
        }
    }

    /**
     * Pass false after adding new tickets, so the next approach to the end asks for more.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }


}
