/*
 * Holds one book's text as a process-wide singleton: pages are added one by one while appendText
 * concatenates text into fullText and records each start offset in pageOffsets. Searches scan
 * fullText, map each match offset back to a page through the page lengths, and return the page
 * text from the match onward with a 1-based page number. Chapters are kept in insertion order and
 * looked up by position.
 */
package com.zenlator.kitabi.BookModule;

import android.text.TextUtils;
import app.ads.NamedIndex;
import search.SearchResult;
import java.util.ArrayList;
import java.util.Iterator;

public class BookData {
    private static BookData instance;
    /**
     * Running start offsets: 0 first, then one cumulative end per appended text.
     */
    private ArrayList pageOffsets;
    private CharSequence fullText;
    private ArrayList chapters;
    private int currentPage;

    public ArrayList pageTexts;
    boolean loaded;
    boolean dirty;
    String path;    String title;

    String subtitle;
    float textSize;
    float zoomLevel;

    public BookData() {
        pageTexts = new ArrayList();
        pageOffsets = new ArrayList();
        loaded = false;
        dirty = false;
        path = "";
        fullText = "";
        this.chapters = new ArrayList();
    }

    /**
     * Double-checked: the lock is taken only while no instance exists.
     */
    public static BookData getInstance() {
        if (instance == null) {
            synchronized (BookData.class) {
                if (instance == null) {
                    instance = new BookData();
                }
            }
        }
        return instance;
    }

    private ArrayList findOccurrences(CharSequence text) {
        int from = 0;
        ArrayList listIndexes = new ArrayList();
        // An empty text would match at every position without end, so it finds nothing.
        for (int i = text.length() == 0 ? -1 : TextUtils.indexOf(fullText, text, from); i != -1; i = TextUtils.indexOf(fullText, text, from)) {
            // from moves one past each hit, so overlapping matches count: "aa" in "aaa" gives 0
            // and 1.
            listIndexes.add(i);
            from = i + 1;
        }
        return listIndexes;
    }

    public void addPage(CharSequence charSequence) {
        // Empty texts are not stored, so page indexes count only non-empty pages.
        if (!charSequence.toString().equals("")) {
            pageTexts.add(charSequence);
        }
    }

    public void appendText(CharSequence charSequence) {
        try {
            fullText = TextUtils.concat(fullText, charSequence);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pageOffsets.size() == 0) {
            pageOffsets.add(0);
        }
        // Appending "abc" then "de" yields offsets [0, 3, 5].
        this.pageOffsets.add((Integer) pageOffsets.get(pageOffsets.size() - 1) + charSequence.length());
    }

    public ArrayList search(CharSequence searchTerm) {
        int index;
        CharSequence pageText;
        ArrayList results = new ArrayList();
        for (Integer offset : (ArrayList<Integer>) findOccurrences(searchTerm)) {
            int page = pageForOffset(offset);
            pageText = (CharSequence)this.pageTexts.get(page);
            // Finds the first appearance of the term's first word on the page, which is where the
            // returned excerpt starts.
            index = TextUtils.indexOf(pageText,
                    searchTerm.toString().split(" ")[0]);
            // A first word cut by the end of the page is not on the page whole: the match's own
            // offset in the page is used.
            if (index == -1) {
                index = offset - pageOffset(page);
            }

            CharSequence subCharSequence = pageText.subSequence(index, pageText.length());
            // Page numbers in results are 1-based strings.
            results.add(new SearchResult(subCharSequence.toString(), ""+(page + 1)));
        }
        return results;
    }

    public String getSubtitle() {
        return subtitle == null ? "" : subtitle;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public NamedIndex chapterAt(int position) {
        NamedIndex chapter = null;
        try {
            // With no chapters, get(0) throws and the catch leaves null as the result.
            chapter = (NamedIndex) chapters.get(0);
            for (Object item : this.chapters) {
                NamedIndex next = (NamedIndex) item;
                // Chapters must be in ascending position order; each one counts from one before
                // its position, so with chapters at 1 and 50, position 48 gives the first and 49
                // the second.
                if (position < next.getPosition() - 1) {
                    return chapter;
                }
                chapter = next;
            }
        } catch (Exception e) {
        }
        return chapter;
    }

    public int pageOffset(int position) {
        // The bound checks pageTexts while the value comes from pageOffsets, so appendText must
        // have run for at least as many pages; positions past the last page give 0.
        return this.pageTexts.size() > position ? (Integer) this.pageOffsets.get(position) : 0;
    }

    public int indexOfText(CharSequence charSequence) {
        int indexOf = TextUtils.indexOf(fullText, charSequence);
        // A missing text yields 0, the same as a match at the start.
        return indexOf == -1 ? 0 : indexOf;
    }

    public int getCurrentPage() {
        return currentPage;
    }


    /**
     * Every page, "ad" pages too, adds its length to the running offset, as appendText does. Pages
     * of 10 and 10: offset 5 gives 0, offset 15 gives 1. No pages gives -1.
     */
    public int pageForOffset(int offset) {
        int i = 0;
        int o = 0;
        Iterator it = this.pageTexts.iterator();
        while (it.hasNext()) {
            CharSequence next = (CharSequence) it.next();
            if (o > offset) {
                return i - 1;
            }
            o += next.length();
            i++;
        }
        return i - 1;
    }

    public int length() {
        return fullText.length();
    }

    public void addChapter(NamedIndex chapter) {
        chapters.add(chapter);
    }

    /**
     * Title, subtitle, path and current page are kept.
     */
    public void clearPages() {
        pageTexts.clear();
        pageOffsets.clear();
        fullText = "";
        chapters.clear();
    }

    /**
     * resets book to process new book
     */
    public void reset()
    {
        // Only the static reference and fullText are cleared: the next getInstance builds a fresh
        // object, while this one keeps its pages and chapters.
        instance = null;
        BookActivity.chapterPages = null;
        BookActivity.imageItems = null;
        fullText = "";
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getPageCount() {
        return pageTexts.size();
    }
}
