/*
 * Backs the cover grid, where each cell shows a Book's cover and title. The cover view carries the
 * Book as its tag, so ShelfListener callbacks, which receive only a view, can recover which book
 * was touched. The holder forwards clicks and long presses to the adapter's ShelfListener, and
 * each item-count query reports whether the list is empty.
 */
package app.shelf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AnimationUtil;

import com.zenlator.kitabi.R;

import java.util.List;

public class BookShelfAdapter extends RecyclerView.Adapter {
    private Context context;
    private List items;
    private ShelfListener listener;

    public BookShelfAdapter(Context context, List list, ShelfListener shelfListener) {
        this.items = list;
        this.context = context;
        this.listener = shelfListener;
    }

    public void bindItem(BookShelfHolder bookShelfHolder, int position) {
        Book book = (Book) this.items.get(position);
        bookShelfHolder.coverView.setBackground(new BitmapDrawable(AnimationUtil.activity.getResources(), book.cover));
        // ShelfFragment reads this tag back in onClick, through R.id.book_image, and in
        // onItemLongClick, as the item's first child.
        bookShelfHolder.coverView.setTag(book);
        bookShelfHolder.titleView.setText(book.title);
    }

    public BookShelfHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new BookShelfHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_shelf_item, viewGroup, false));
    }

    /**
     * Reports emptiness on each count query, so the shared empty message follows this grid.
     */
    public int getItemCount() {
        this.listener.onEmptyChanged(this.items.size() == 0);
        return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookShelfHolder) holder, position);
    }

    public interface ShelfListener {
        void onClick(View view);

        void onEmptyChanged(boolean empty);

        void onItemLongClick(View view);
    }

    public class BookShelfHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView coverView;
        public TextView titleView;

        public BookShelfHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            coverView = view.findViewById(R.id.book_image);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        public void onClick(final View view) {
            // Clicks are turned off on itemView, the view this holder registered on, and the
            // delayed Runnable restores them on the clicked view after one second.
            this.itemView.setOnClickListener(null);
            BookShelfAdapter.this.listener.onClick(view);
            // Ignore further clicks for one second
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setOnClickListener(BookShelfHolder.this);
                }
            }, 1000);
        }

        /**
         * Returning true consumes the long press, so no click follows when the finger lifts.
         */
        public boolean onLongClick(View view) {
            // Unlike BookListAdapter, no position is passed; the listener finds the Book from the
            // view's tag.
            BookShelfAdapter.this.listener.onItemLongClick(view);
            return true;
        }
    }
}
