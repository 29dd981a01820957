/*
 * A process-wide singleton shelf reached through getInstance. Scanning fills books with add.
 * reloadBooks then restores each book's last-opened time from PrefsHelper, sorts the books, and
 * rebuilds the grouped list that get(position) indexes. notifyListeners runs the single registered
 * refresh callback, and saveBook records the book being opened together with its time.
 */
package app.shelf;

import app.ads.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-memory shelf. books holds the scanned books, most recently opened first (the grid); the
 * list from getCategoryList() holds them grouped by category, each group after a label entry without a
 * cover. Both lists keep their identity, since the adapters hold them.
 */
public class BookRepository {
    private static BookRepository instance;
    public final List<Book> books = new ArrayList<>();
    private final List<Book> categoryList = new ArrayList<>();
    /**
     * Holds only one callback. Setting a new one replaces the old one, and null means no refresh
     * runs.
     */
    private Runnable listener;
    /**
     * Set by saveBook, and null until a book is opened.
     */
    private Book currentBook;

    public static synchronized BookRepository getInstance() {
        // The instance is created lazily under the class lock, so concurrent first calls get the
        // same instance.
        if (instance == null) instance = new BookRepository();
        return instance;
    }

    public void add(Book book) { books.add(book); }

    public void clear() { books.clear(); }

    public void clearCategoryList() { categoryList.clear(); }

    /**
     * Indexes the grouped list, not books, so positions count the label entries as well.
     */
    public Book get(int position) { return categoryList.get(position); }

    public List<Book> getCategoryList() { return categoryList; }

    public int getBookCount() { return books.size(); }

    public Book getCurrentBook() { return currentBook; }

    /** Key author + title, as the store builds it from a BookInfo. */
    public boolean containsBook(String key) {
        // A linear scan over books. The key is joined with no separator.
        for (Book book : books) if ((book.author + book.title).equals(key)) return true;
        return false;
    }

    /** Null when no scanned book has this folder path. */
    public Book findByPath(String path) {
        for (Book book : books) if (book.path.equals(path)) return book;
        return null;
    }

    /** Marks the book as the one being opened and stores its last-opened time. */
    public void saveBook(Book book) {
        currentBook = book;
        // The key is title + author joined. loadBooks and saveState use the same key.
        PrefsHelper.putLong(book.title + book.author, book.lastOpened);
    }

    /** Restores each book's last-opened time and sorts the most recent first. */
    public void loadBooks() {
        // A book with no saved time gets 0 as its last-opened time.
        for (Book book : books) book.lastOpened = PrefsHelper.getLong(book.title + book.author, 0);
        Collections.sort(books, new Book.BookDateComparator());
    }

    /** Rebuilds the grouped list: a label (title = category, no cover) before each category. */
    public void loadCategories() {
        // Sorts a copy, so books keeps its recent-first order.
        List<Book> sorted = new ArrayList<>(books);
        Collections.sort(sorted, new Book.BookCategoryComparator());
        categoryList.clear();
        for (Book book : sorted) {
            // A label is added whenever a book's category differs, ignoring case, from the last
            // entry's category. The last entry is always a book, because each label is followed at
            // once by its book. For example, sorted categories A, A, B give label A, book, book,
            // label B, book.
            if (categoryList.isEmpty() || !categoryList.get(categoryList.size() - 1).category.equalsIgnoreCase(book.category)) {
                Book label = new Book();
                label.title = book.category;
                categoryList.add(label);
            }
            categoryList.add(book);
        }
    }

    public void reloadBooks() {
        // loadBooks runs first, so the grouped list is built from freshly restored and sorted
        // books.
        loadBooks();
        loadCategories();
    }

    /** The shelf list's refresh; a new shelf view replaces the old one's. */
    public void setListener(Runnable listener) { this.listener = listener; }

    public void notifyListeners() {
        if (listener != null) listener.run();
    }

    public void saveState() {
        // Writes every book's time under the same title + author key that loadBooks reads.
        for (Book book : books) PrefsHelper.putLong(book.title + book.author, book.lastOpened);
    }
}
