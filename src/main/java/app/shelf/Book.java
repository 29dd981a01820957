/*
 * Holds one book's metadata, file locations, cover bitmap and last-opened time, and offers two
 * comparators that sort books by category ignoring case or by most recent opening.
 */
package app.shelf;

import android.graphics.Bitmap;

import java.util.Comparator;

public class Book {
    /**
     * A null cover marks an entry that BookListAdapter draws as a section label instead of a book.
     */
    public Bitmap cover;
    public String author = "";
    public String category = "";
    public String path;
    public String adId;
    /**
     * htmlFile, imagesDir and infoFile are relative to path, as BookLoader.scanBooks sets them.
     */
    public String htmlFile;
    public long lastOpened;
    public String imagesDir;
    public String infoFile;
    public String title = "";

    public Book(){
        this.path = "";
        this.htmlFile = "";
        this.imagesDir = "";
        this.infoFile = "";
        this.lastOpened = 0;
        this.adId = "";
    }

    public static class BookCategoryComparator implements Comparator {
        public int compareByCategory(Book book, Book book2) {
            return book.category.compareToIgnoreCase(book2.category);
        }

        public int compare(Object obj, Object obj2) {
            return compareByCategory((Book) obj, (Book) obj2);
        }
    }

    /** Orders the most recently opened books first. */
    public static class BookDateComparator implements Comparator {
        public int compareByDate(Book book, Book book2) {
            return Long.compare(book2.lastOpened, book.lastOpened);
        }

        public int compare(Object obj, Object obj2) {
            return compareByDate((Book) obj, (Book) obj2);
        }
    }
}
