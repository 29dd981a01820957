/*
 * Row item of the search list; both fields are fixed at construction.
 */
package search;

/**
 * One match of BookData.search: the page text from the match on, and the 1-based page number.
 */
public class SearchResult {
    public final String text;
    public final String page;

    public SearchResult(String text, String page) {
        this.text = text;
        this.page = page;
    }

    /**
     * Row label: page, two spaces, then text.
     */
    @Override
    public String toString() {
        return page + "  " + text;
    }
}
