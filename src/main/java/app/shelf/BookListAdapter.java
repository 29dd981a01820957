/*
 * Backs the vertical book list, where each item is a Book drawn either as a full book row or, when
 * it has no cover, as a non-clickable grey section label. Row clicks and long presses go through
 * BookListHolder to a BookListListener along with the adapter position. Every item-count query
 * also tells that listener whether the list is empty. After each click, further clicks on that row
 * are ignored for five seconds.
 */
package app.shelf;

import android.graphics.Color;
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

public class BookListAdapter extends RecyclerView.Adapter {
    private List items;
    private BookListListener listener;

    public BookListAdapter(List list, BookListListener bookListListener) {
        this.items = list;
        this.listener = bookListListener;
    }

    /**
     * Holders are recycled between book rows and label rows, so each branch sets every visibility,
     * the clickable flag and the label parent's background again rather than relying on what the
     * previous binding left.
     */
    public void bindItem(BookListHolder bookListHolder, int position) {
        Book book = (Book) this.items.get(position);
        if (book.cover != null) {
            ((View) bookListHolder.labelView.getParent()).setBackgroundColor(Color.TRANSPARENT);
            bookListHolder.authorView.setVisibility(View.VISIBLE);
            bookListHolder.categoryView.setVisibility(View.VISIBLE);
            bookListHolder.coverView.setVisibility(View.VISIBLE);
            bookListHolder.titleView.setVisibility(View.VISIBLE);
            bookListHolder.labelView.setVisibility(View.GONE);
            bookListHolder.itemView.setClickable(true);
            bookListHolder.authorView.setText(book.author);
            bookListHolder.titleView.setText(book.title);
            bookListHolder.categoryView.setText(book.category);
            bookListHolder.coverView.setBackground(new BitmapDrawable(AnimationUtil.activity.getResources(), book.cover));
            return;
        }
        // Entries without a cover are shown as section labels
        bookListHolder.itemView.setClickable(false);
        bookListHolder.titleView.setVisibility(View.GONE);
        bookListHolder.coverView.setVisibility(View.GONE);
        bookListHolder.authorView.setVisibility(View.GONE);
        bookListHolder.categoryView.setVisibility(View.GONE);
        bookListHolder.labelView.setVisibility(View.VISIBLE);
        bookListHolder.labelView.setText(book.title);
        ((View) bookListHolder.labelView.getParent()).setBackgroundColor(Color.parseColor("#A0464646"));
        // Drawn over the translucent grey label background.
        bookListHolder.labelView.setTextColor(Color.WHITE);
    }

    public BookListHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new BookListHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.book_list_item, viewGroup, false), this.listener);
    }

    public int getItemCount() {
        // Emptiness is reported on every count query, which RecyclerView makes during layout, so
        // the empty message follows the list without a separate notification.
        this.listener.onEmptyChanged(this.items.size() == 0);
        return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BookListHolder) holder, position);
    }

    /**
     * ShelfFragment implements this, and the positions passed to it are adapter positions in this
     * adapter's list.
     */
    public interface BookListListener {
        void onEmptyChanged(boolean empty);

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Looks up the five views once per inflated row and registers itself as the row's click and
     * long-click handler.
     */
    public class BookListHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView titleView;
        public TextView categoryView;
        public TextView authorView;
        public ImageView coverView;
        public TextView labelView;
        private BookListListener listener;

        public BookListHolder(View view, BookListListener bookListListener) {
            super(view);
            titleView = view.findViewById(R.id.title);
            authorView = view.findViewById(R.id.author);
            categoryView = view.findViewById(R.id.category);
            coverView = view.findViewById(R.id.book_image);
            labelView = view.findViewById(R.id.label);
            this.listener = bookListListener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        public void onClick(final View view) {
            // Because the listener is removed before the callback, a second tap in the next five
            // seconds reaches no handler; the posted Runnable puts this holder back afterwards.
            view.setOnClickListener(null);
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) if the data changed after
            // the last layout.
            this.listener.onItemClick(view, getAdapterPosition());
            // Ignore further clicks for five seconds
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    view.setOnClickListener(BookListHolder.this);
                }
            }, 5000);
        }

        /**
         * Returning true consumes the long press, so no click follows when the finger lifts.
         */
        public boolean onLongClick(View view) {
            this.listener.onItemLongClick(view, getAdapterPosition());
            return true;
        }
    }
}
