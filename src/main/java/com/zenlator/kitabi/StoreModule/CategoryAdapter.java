/*
 * Shows each category as a button, tinting the selected position with the primary color and the
 * others gray. list and currentSelected are static, so every adapter and holder shares them, and
 * each new adapter replaces the list for all. A tap passes the button text to the context's
 * OnCategorySelectedListener, then makes the first category with that name the current selection
 * and tints the tapped button with the accent color. Buttons that are not rebound keep their
 * earlier tint.
 */
package com.zenlator.kitabi.StoreModule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlator.kitabi.R;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    /**
     * Static, so the most recent constructor call decides which list every adapter and click
     * handler reads.
     */
    static ArrayList<Category> list;
    private static int currentSelected;
    final Context context;

    public CategoryAdapter(ArrayList<Category> list, Context context) {
        CategoryAdapter.list = list;
        this.context = context;
    }

    /**
     * Only stores the index and notifies nothing, so the highlight changes at the next bind. An
     * index outside the list highlights no button.
     */
    public static void setCurrentSelected(int index) {
        currentSelected = index;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.category_item, parent, false);
        return new CategoryViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.button.setText(list.get(position).getName());
        // Each bind sets one of two tints, so a recycled button never keeps the tint from its
        // previous position.
        if (position == currentSelected)
            holder.button.getBackground().setColorFilter(context.getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        else
            holder.button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public Button button;

        public CategoryViewHolder(View itemView, final Context context) {
            super(itemView);
            // The context must implement OnCategorySelectedListener, or the cast throws
            // ClassCastException when the holder is created.
            final OnCategorySelectedListener categoryFilter = (OnCategorySelectedListener) context;
            button = (Button) itemView.findViewById(R.id.category_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String catName = ((Button) view).getText().toString();
                    categoryFilter.onCategorySelected(catName);
                    // Matches by name, so with duplicate names the first match becomes the
                    // selection, which may differ from the tapped position.
                    for (int i = 0; i < list.size(); i++)
                        if (list.get(i).getName().equals(catName)) {
                            currentSelected = i;
                            break;
                        }
                    view.getBackground().setColorFilter(context.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP);
                }
            });
        }

        public interface OnCategorySelectedListener {
            public void onCategorySelected(String catName);
        }

    }
}
