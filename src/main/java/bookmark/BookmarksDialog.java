/*
 * A dialog listing bookmarked pages. The caller passes a BookmarkManager to newInstance, then sets
 * the page list with setBookmarks and the listener with setListener before showing the dialog. A
 * tap passes the page to the listener. A long tap removes the bookmark from the manager and the
 * row from the list on screen.
 */
package bookmark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the bookmarked pages. A tap opens the page; a long tap removes the bookmark.
 */
public class BookmarksDialog extends DialogFragment {
    private BookmarkManager manager;
    private BookmarkManager.BookmarkListener listener;
    /**
     * The adapter rows match this list index for index, so both must change together.
     */
    private ArrayList<Integer> bookmarks = new ArrayList<>();

    public static BookmarksDialog newInstance(int num, BookmarkManager manager) {
        BookmarksDialog f = new BookmarksDialog();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        f.manager = manager;
        return f;
    }

    public void setBookmarks(ArrayList<Integer> bookmarks) {
        this.bookmarks = bookmarks;
    }

    public void setListener(BookmarkManager.BookmarkListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        for (Integer page : bookmarks) {
            // Each row is a fixed label, two spaces and the one-based page number, so page 0 shows
            // as 1.
            adapter.add("\u0635\u0641\u062d\u06c1  " + (page + 1));
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the row position, and it matches the same index in bookmarks.
                        listener.onBookmarkSelected(bookmarks.get(which));
                    }
                }).create();
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // bookmarks.remove(int) removes by position and returns the page, which
                // removeBookmark then removes by value. Long-tapping row 1 of [3,17] removes page
                // 17.
                manager.removeBookmark(bookmarks.remove(position));
                // Removing the same row from the adapter keeps the rows and bookmarks aligned for
                // later taps.
                adapter.remove(adapter.getItem(position));
                // Returning true consumes the long tap, so no click follows it.
                return true;
            }
        });
        return dialog;
    }
}
