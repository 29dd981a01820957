/*
 * Keeps the open book's bookmarked pages in a list kept ascending by sorting on each add. The list
 * is loaded from and saved to one comma-separated preference string. Every change is saved at once
 * and reported to the listener.
 */
package bookmark;

import android.text.TextUtils;

import app.ads.PrefsHelper;

import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.BookModule.BookData;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The bookmarked page indexes of the open book, saved as "3,17" under BookActivity.bookmarksKey.
 */
public class BookmarkManager {
    private final BookmarkListener listener;
    /**
     * Holds zero-based page indexes, which the dialog shows as page + 1.
     */
    private final ArrayList<Integer> pages = new ArrayList<>();

    public interface BookmarkListener {
        void onBookmarkSelected(int pageIndex);

        void onBookmarksChanged(int pageIndex);
    }

    public BookmarkManager(BookmarkListener listener) {
        this.listener = listener;
    }

    public void load() {
        pages.clear();
        // An empty saved string splits into no entries, so no pages are loaded.
        for (String page : TextUtils.split(PrefsHelper.getString(BookActivity.bookmarksKey, ""), ",")) {
            pages.add(Integer.valueOf(page));
        }
    }

    public boolean isBookmarked(int page) {
        return pages.contains(page);
    }

    /**
     * Bookmarks the current page.
     */
    public void addBookmark() {
        int page = BookData.getInstance().getCurrentPage();
        pages.add(page);
        // Sorting after each add keeps the saved string ascending: adding 17 and then 3 saves
        // 3,17.
        Collections.sort(pages);
        save();
    }

    public void removeBookmark(int page) {
        // Integer.valueOf makes this a removal by value, not by index: removing page 3 from [3,17]
        // leaves [17].
        pages.remove(Integer.valueOf(page));
        save();
    }

    public ArrayList<Integer> getBookmarks() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(pages);
    }

    // The listener is told about the current page, whose bookmark icon is showing.
    private void save() {
        PrefsHelper.putString(BookActivity.bookmarksKey, TextUtils.join(",", pages));
        listener.onBookmarksChanged(BookData.getInstance().getCurrentPage());
    }
}
