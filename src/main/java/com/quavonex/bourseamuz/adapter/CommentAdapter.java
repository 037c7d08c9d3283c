/*
 * Binds each Comment of the list it is given to one row of item_list_comment: the writer's name,
 * the text, the date with Persian digits, and support's answer in a section hidden when that
 * answer is empty. The adapter keeps a reference to the caller's list, not a copy, so a caller
 * that adds to that list then calls refreshItems to redraw the rows.
 */
package com.quavonex.bourseamuz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.Other.PersianNumbers;
import com.quavonex.bourseamuz.model.Comment;

import java.util.List;

/**
 * Lists the comments of a lesson category with their writer and date, and support's answer below
 * a comment that has one.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    Context context;
    List<Comment> items;

    public CommentAdapter(List<Comment> items, Context context, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // The count is read from the shared list each time, so additions show once refreshItems
        // has been called.
        return items.size();
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, desView, dateView, adminView;
        public LinearLayout adminLayout;

        public CommentViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.ItemListComment_TxtName);
            desView = (TextView) view.findViewById(R.id.ItemListComment_TxtDes);
            dateView = (TextView) view.findViewById(R.id.ItemListComment_TxtDate);
            adminLayout = (LinearLayout) view.findViewById(R.id.ItemListComment_LinAdmin);
            adminView = (TextView) view.findViewById(R.id.ItemListComment_TxtAdmin);
        }
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, int position) {
        Comment comment = items.get(position);

        holder.nameView.setText(comment.getName());
        holder.desView.setText(comment.getDes());
        // The date string is converted by PersianNumbers, so a stored value such as 1402 shows in
        // Persian digits.
        holder.dateView.setText(PersianNumbers.toPersianDigits(comment.getSal()));

        // Set on every bind because holders are reused.
        if (comment.getDesAdmin().equals("")) {
            // An empty answer hides the whole section; getDesAdmin must not be null here, since
            // equals is called on it.
            holder.adminLayout.setVisibility(View.GONE);
        } else {
            holder.adminView.setText(comment.getDesAdmin());
            holder.adminLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the list again after the caller has added to it.
     */
    public void refreshItems() {
        // Rebinds every row, because the adapter is not told which positions the caller added.
        notifyDataSetChanged();
    }
}
