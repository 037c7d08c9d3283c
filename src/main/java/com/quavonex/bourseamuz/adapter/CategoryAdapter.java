package com.quavonex.bourseamuz.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavonex.bourseamuz.R;
import com.quavonex.bourseamuz.activity_main;
import com.quavonex.bourseamuz.activity_show_learn;
import com.quavonex.bourseamuz.fragment.CategoriesFragment;
import com.quavonex.bourseamuz.model.NewsItem;

import org.json.JSONArray;

import java.util.List;

/**
 * Lists categories, with the section title above the first row of each section. A row with
 * sub-categories opens them in CategoriesFragment's sub-list; any other row opens its lessons.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    Context context;
    List<NewsItem> items;
    /**
     * Kept for the callers that end a load with setLoading(false). Categories come in one page.
     */
    boolean loading = false;

    public CategoryAdapter(List<NewsItem> items, Context context, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView headerView, titleView;
        public RelativeLayout mainLayout;

        public CategoryViewHolder(View view) {
            super(view);
            headerView = (TextView) view.findViewById(R.id.ItemListCat_TxtHeader);
            titleView = (TextView) view.findViewById(R.id.ItemListCat_TxtTitle);
            mainLayout = (RelativeLayout) view.findViewById(R.id.ItemListCat_MainRel);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_cat, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final NewsItem item = items.get(position);

        // The header is set on every bind because holders are reused.
        if (item.getHeaderTitle().equals("")) {
            holder.headerView.setVisibility(View.GONE);
        } else {
            holder.headerView.setText(item.getHeaderTitle());
            holder.headerView.setVisibility(View.VISIBLE);
        }
        holder.titleView.setText(item.getTitle());

        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasChilds(item)) {
                    // The toolbar's back button returns to the category list.
                    activity_main.backButtonVisible = true;
                    activity_main.setToolbarTitle(item.getTitle());
                    CategoriesFragment.populateSubItems(item.getChilds(), item.getLevel());
                } else {
                    Intent intent = new Intent(context, activity_show_learn.class);
                    intent.putExtra("id", item.getId());
                    intent.putExtra("des", item.getDes());
                    intent.putExtra("need_acc", item.getNeedAcc());
                    context.startActivity(intent);
                }
            }
        });
    }

    private static boolean hasChilds(NewsItem item) {
        try {
            return new JSONArray(item.getChilds()).length() > 0;
        } catch (Exception e) {
            // "" and any other text that is not an array mean no sub-categories
            return false;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
