/*
 * Tests the store tab of MainActivity from sign-in to download, open and sign-out. Each test gets
 * a fresh temp folder holding db.json (books, categories, publishers) and books/bk1.zip, with
 * system properties pointing the database and storage there. setUp writes both files and clears
 * StoreAdapter.isBookOpen; tearDown signs out of Firebase and Google, clears the properties and
 * drops the cached FirebaseDatabase so the next test reads its own file. start() builds the
 * activity and switches the pager to the store page, and signIn() taps the Google button and
 * answers the chooser with a result intent. Assertions read StoreAdapter.list and the grid's child
 * views.
 */
package com.zenlator.kitabi;

import static com.zenlator.kitabi.AppStartTest.idle;
import static com.zenlator.kitabi.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.StoreModule.BookInfo;
import com.zenlator.kitabi.StoreModule.EndlessScrollListener;
import com.zenlator.kitabi.StoreModule.StoreAdapter;

import app.ads.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The store tab through MainActivity, against the database, storage and sign-in stand-ins (data written here). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StoreTest {
    static final String EMAIL = "ann@example.com";
    /**
     * A name-based UUID of the email's UTF-8 bytes with dashes removed, 32 hex digits; the first
     * test shows sign-in gives this uid, bk4 names it as publisher, and download flags are keyed
     * by it.
     */
    static final String UID = UUID.nameUUIDFromBytes(EMAIL.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    File dir;
    MainActivity main;

    /**
     * Values are put in unescaped, so none may contain a quote; published goes in as a bare true
     * or false, and every book gets rating 4.5 and zip_updated 2.
     */
    static String book(String title, String author, String publisher, String cat, boolean published, String url, String thumbnail) {
        return String.format("{\"title\":\"%s\",\"author\":\"%s\",\"publisher_id\":\"%s\",\"category_id\":\"%s\",\"ispublished\":%s,"
                + "\"url\":\"%s\",\"thumbnail\":\"%s\",\"rating\":4.5,\"zip_updated\":2}", title, author, publisher, cat, published, url, thumbnail);
    }

    /**
     * extraBook goes inside the books object after bk7, so it must start with a comma.
     */
    void writeDatabase(String extraBook) throws Exception {
        String t = "file:///android_asset/empty.png";
        // bk2 has no url, bk3 points at a zip that storage lacks, bk4 and bk6 are unpublished (bk4
        // belongs to UID), and category c3 has no books.
        String db = "{\"books\":{"
                + "\"bk1\":" + book("Apple Tree", "Bea Stone", "p1", "c1", true, "bk1.zip", t)
                + ",\"bk2\":" + book("Blue Sea", "Cal Moss", "p1", "c2", true, "", "")
                + ",\"bk3\":" + book("Cold Hill", "Ann Reed", "p2", "c1", true, "gone.zip", t)
                + ",\"bk4\":" + book("Mine", "Ann", UID, "c1", false, "", t)
                + ",\"bk5\":" + book("Oak Leaf", "Eve", "p2", "c2", true, "", t)
                + ",\"bk6\":" + book("Dark Wood", "Dan Lee", "p1", "c2", false, "", t)
                + ",\"bk7\":" + book("Fox", "Fay", "p2", "c2", true, "", t) + extraBook + "},"
                + "\"categories\":{\"c1\":{\"name\":\"Stories\"},\"c2\":{\"name\":\"Poems\"},\"c3\":{\"name\":\"Empty\"}},"
                + "\"users\":{\"p1\":{\"uid\":\"p1\",\"name\":\"Pine Press\"},\"p2\":{\"uid\":\"p2\",\"name\":\"Oak House\"}}}";
        Files.write(new File(dir, "db.json").toPath(), db.getBytes(StandardCharsets.UTF_8));
        // Without dropping the cached instance the database would keep the data it read earlier.
        resetDatabase();
    }

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("store").toFile();
        System.setProperty("firebase.database.file", new File(dir, "db.json").getPath());
        System.setProperty("firebase.storage.dir", dir.getPath());
        writeDatabase("");
        // The zip's updated value 2 equals zip_updated, so a downloaded bk1 shows Open; the update
        // test uses 1 to get Update.
        zip("2");
        // A static flag that would otherwise carry over from an earlier test in the same JVM.
        StoreAdapter.isBookOpen = false;
    }

    @After
    public void tearDown() throws Exception {
        // Both layers are signed out; leaving either would start the next test signed in.
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        System.clearProperty("firebase.database.file");
        System.clearProperty("firebase.storage.dir");
        resetDatabase();
    }

    static void resetDatabase() throws Exception {
        // The private static field holding the shared instance; setting it to null makes the next
        // getInstance build a new one.
        Field f = FirebaseDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Book bk1 as the store serves it: bk1.html and info.xml, plus extra entries. */
    void zip(String updated, String... extra) throws Exception {
        new File(dir, "books").mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, "books/bk1.zip")))) {
            // Pairs of entry name and content: even indexes are names, odd ones the text.
            String[] entries = {"bk1.html", "<html><body><div><p>Hello</p></div></body></html>",
                    "info.xml", "<info><title>Apple Tree</title><author>Bea Stone</author><category>Tests</category><updated>" + updated + "</updated></info>"};
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
            // Names ending in "/" become empty directory entries; any other gets one byte.
            for (String e : extra) {
                out.putNextEntry(new ZipEntry(e));
                if (!e.endsWith("/")) out.write('x');
            }
        }
    }

    void start(Intent intent) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(1000);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle(500);
    }

    void signIn(Intent result) throws Exception {
        ((ViewGroup) main.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Drains the plain started-activity queue so later checks for a started reader see nothing
        // from sign-in.
        shadowOf(main).getNextStartedActivity();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // A null result answers the chooser as cancelled with no data; any other as OK with that
        // intent.
        shadowOf(main).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle(1000);
    }

    void startSignedIn() throws Exception {
        start(null);
        signIn(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
    }

    String titles() {
        StringBuilder all = new StringBuilder();
        // Each title ends in a comma; an empty list gives "".
        for (BookInfo b : StoreAdapter.list) all.append(b.title).append(',');
        return all.toString();
    }

    RecyclerView grid() {
        return main.findViewById(R.id.recycle);
    }

    Button button(int row) {
        // Rows are the grid's attached children, so the index is a visible position and holds only
        // while the grid is not scrolled away.
        return grid().getChildAt(row).findViewById(R.id.download_button);
    }

    boolean signOutShown() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sign_out).isVisible();
    }

    File folder(String key) {
        // Downloaded books are extracted under the app's files/books/<key>.
        return new File(main.getFilesDir(), "books/" + key);
    }

    // Job 1
    @Test
    public void signInButtonSignsInAndTheStoreLoads() throws Exception {
        start(null);
        View signIn = main.findViewById(R.id.sign_in_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.INVISIBLE, grid().getVisibility());
        assertFalse(signOutShown());
        signIn(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        assertEquals(View.INVISIBLE, signIn.getVisibility());
        assertEquals(View.VISIBLE, grid().getVisibility());
        assertTrue(signOutShown());
        assertEquals(UID, FirebaseAuth.getInstance().getUid());
        // The first card shows title, author, the publisher's name looked up in users, and the
        // rating.
        assertTrue(text(grid()).startsWith("\nApple Tree\nBea Stone\nPine Press\n\n4.5\n\nDownload\n"));
    }

    @Test
    public void failedSignInsLeaveTheStoreSignedOut() throws Exception {
        start(null);
        // A cancelled chooser shows no toast and keeps the progress bar gone.
        signIn(null);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.storeProgress).getVisibility());
        // A result carrying a default account instead of an account name: Firebase sign-in fails,
        // and the progress bar is left INVISIBLE rather than GONE.
        signIn(new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.createDefault()));
        assertEquals(main.getString(R.string.store_connection_failed), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.storeProgress).getVisibility());
    }

    // Job 2 (a short screen: the first page does not reach the grid's end)
    @Test
    @Config(qualifiers = "w411dp-h600dp-xxhdpi")
    public void listingPagesByFiveAndLoadsMoreAtTheEnd() throws Exception {
        startSignedIn();
        // The first page holds five books in key order.
        assertEquals("Apple Tree,Blue Sea,Cold Hill,Mine,Oak Leaf,", titles());
        // A one-element array lets the anonymous listener count loads.
        int[] loads = {0};
        grid().addOnScrollListener(new EndlessScrollListener((GridLayoutManager) grid().getLayoutManager()) {
            @Override
            public void onLoadMore(int page) {
                loads[0]++;
            }
        });
        grid().scrollBy(0, 100000);
        idle(1000);
        // "Dark Wood" is another publisher's unpublished book; "Mine" is the user's own.
        assertEquals("Apple Tree,Blue Sea,Cold Hill,Mine,Oak Leaf,Fox,", titles());
        // A small move up and back lets the listener settle at the end before its count is taken.
        grid().scrollBy(0, -10);
        grid().scrollBy(0, 10);
        int atEnd = loads[0];
        // Scrolling at the end asks for no more until a load has grown the list.
        grid().scrollBy(0, -10);
        grid().scrollBy(0, 10);
        assertEquals(atEnd, loads[0]);
        // bk2's empty thumbnail is replaced by a fixed default image.
        assertEquals("http://clok.contrarium.net/images/c/ce/Android.png", StoreAdapter.list.get(1).thumbnail);
    }

    // Job 3
    @Test
    public void categoryChipsFilterTheListAndAllRestartsPaging() throws Exception {
        startSignedIn();
        ViewGroup chips = main.findViewById(R.id.category_list);
        // All first, then every category in database order, the empty one included.
        assertEquals("All\nStories\nPoems\nEmpty\n", text(chips));
        // Child 2 is Poems (c2); Dark Wood is unpublished, so three books remain.
        chips.getChildAt(2).performClick();
        idle(500);
        assertEquals("Blue Sea,Oak Leaf,Fox,", titles());
        PorterDuffColorFilter primary = new PorterDuffColorFilter(main.getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // The chosen chip is tinted with the primary colour while All turns gray.
        assertEquals(primary, ((LayerDrawable) chips.getChildAt(2).getBackground()).getDrawable(0).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP), ((LayerDrawable) chips.getChildAt(0).getBackground()).getDrawable(0).getColorFilter());
        // Empty (c3) has no books, so the list clears and a toast says so.
        chips.getChildAt(3).performClick();
        idle(500);
        assertEquals("", titles());
        assertEquals(main.getString(R.string.no_match_found), ShadowToast.getTextOfLatestToast());
        chips.getChildAt(0).performClick();
        idle(1000);
        assertTrue(titles().startsWith("Apple Tree,Blue Sea,Cold Hill,Mine,Oak Leaf,"));
    }

    // Job 4
    @Test
    public void searchMergesTitleAuthorAndPublisherMatches() throws Exception {
        startSignedIn();
        EditText search = main.findViewById(R.id.search_bar);
        search.setText("Oak");
        main.findViewById(R.id.search_button).performClick();
        idle(500);
        // Title matches come first (Oak Leaf), then books of the publisher named Oak House; Oak
        // Leaf, also that publisher's, appears only once.
        assertEquals("Oak Leaf,Cold Hill,Fox,", titles());
        search.setText("Bea");
        // The keyboard's search action searches the same as the button.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
        assertEquals("Apple Tree,", titles());
        search.setText("");
        main.findViewById(R.id.search_button).performClick();
        assertEquals(main.getString(R.string.search_empty_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutSearchUnpublishedAndBookUidAskToSignIn() throws Exception {
        // Opening a book by BOOK_UID while signed out gives the same error toast as a search or
        // the unpublished menu.
        start(new Intent().putExtra("BOOK_UID", "bk1"));
        assertEquals(main.getString(R.string.firebase_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ((EditText) main.findViewById(R.id.search_bar)).setText("Oak");
        main.findViewById(R.id.search_button).performClick();
        assertEquals(main.getString(R.string.firebase_error), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.unpublished);
        assertEquals(main.getString(R.string.firebase_error), ShadowToast.getTextOfLatestToast());
    }

    // Job 5
    @Test
    public void unpublishedMenuShowsOnlyTheUsersOwnUnpublishedBooks() throws Exception {
        startSignedIn();
        shadowOf(main).clickMenuItem(R.id.unpublished);
        idle(500);
        // Only bk4, unpublished and published by UID; bk6 is unpublished but belongs to p1.
        assertEquals("Mine,", titles());
        FirebaseAuth.getInstance().signOut();
        // Another email gives a uid that no book names as publisher.
        signIn(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bob@example.com"));
        shadowOf(main).clickMenuItem(R.id.unpublished);
        idle(500);
        assertEquals("", titles());
        assertEquals(main.getString(R.string.empty_unpublished_list), ShadowToast.getTextOfLatestToast());
    }

    // Job 6
    @Test
    public void pullToRefreshReloadsBooksAndCategories() throws Exception {
        startSignedIn();
        // Refreshing a search result goes back to the whole listing.
        ((EditText) main.findViewById(R.id.search_bar)).setText("Oak");
        main.findViewById(R.id.search_button).performClick();
        idle(500);
        // Adds bk8 to the file and drops the cached database, so only a reload can show it.
        writeDatabase(",\"bk8\":" + book("Zebra", "Zoe", "p1", "c1", true, "", ""));
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        // No public call runs the refresh listener (setRefreshing does not call it), so it is read
        // from the private field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle(1000);
        // The full published listing plus the new Zebra.
        assertEquals("Apple Tree,Blue Sea,Cold Hill,Mine,Oak Leaf,Fox,Zebra,", titles());
        assertEquals("All\nStories\nPoems\nEmpty\n", text(main.findViewById(R.id.category_list)));
        assertFalse(swipe.isRefreshing());
    }

    // Job 7
    @Test
    public void downloadExtractsMarksAndShelvesTheBook() throws Exception {
        startSignedIn();
        button(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 is Apple Tree (bk1), whose zip exists.
        assertEquals(main.getString(R.string.downloading_books_msg), shadowOf(dialog).getMessage().toString());
        idle(1000);
        assertFalse(dialog.isShowing());
        assertTrue(new File(folder("bk1"), "bk1.html").isFile());
        // Marked downloaded under UID followed by the book key.
        assertTrue(PrefsHelper.getBoolean(UID + "bk1", false));
        assertEquals("Open", button(0).getText().toString());
        RecyclerView shelf = main.findViewById(R.id.recycler_view);
        assertTrue(text(shelf).contains("Apple Tree"));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0, false);
        idle(500);
        for (int i = 0; i < shelf.getChildCount(); i++) {
            if (text(shelf.getChildAt(i)).contains("Apple Tree\n")) {
                // MainScreenTest.confirmDelete deletes the row and answers the confirmation
                // dialog.
                MainScreenTest.confirmDelete(shelf.getChildAt(i), AlertDialog.BUTTON_POSITIVE);
                break;
            }
        }
        assertFalse(folder("bk1").exists());
        // Deleting from the shelf sets the store row back to Download.
        assertEquals("Download", button(0).getText().toString());
    }

    @Test
    public void downloadErrorsLeaveNothingBehind() throws Exception {
        startSignedIn();
        button(1).performClick();
        // bk2 has no url, so the toast comes at once, with no idling.
        assertEquals(main.getString(R.string.file_unavailable), ShadowToast.getTextOfLatestToast());
        button(2).performClick();
        idle(1000);
        // bk3's zip is missing from storage: failure is reported and no folder is left.
        assertEquals(main.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(folder("bk3").exists());
        assertEquals("Download", button(2).getText().toString());
        // The entry's name leads out of the book folder; the whole extraction must be refused,
        // leaving no folder, no file above it and no flag.
        zip("2", "../evil.txt");
        button(0).performClick();
        idle(1000);
        assertFalse(folder("bk1").exists());
        assertFalse(new File(main.getFilesDir(), "books/evil.txt").exists());
        assertFalse(PrefsHelper.getBoolean(UID + "bk1", false));
        assertEquals("Download", button(0).getText().toString());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheDownload() throws Exception {
        startSignedIn();
        File source = new File(dir, "books/bk1.zip");
        // Needs mkfifo, so a POSIX system; the copy blocks opening the pipe until a writer
        // appears.
        source.delete();
        // A named pipe keeps the copy waiting until the test has cancelled.
        assertEquals(0, new ProcessBuilder("mkfifo", source.getPath()).start().waitFor());
        button(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button cancels the download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the cancel before the pipe is opened for writing.
        shadowOf(main.getMainLooper()).idle();
        // Opening and closing a writer ends the pipe, so the waiting copy gets no data and can see
        // it was cancelled.
        new FileOutputStream(source).close();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertFalse(folder("bk1").exists());
        assertFalse(PrefsHelper.getBoolean(UID + "bk1", false));
    }

    // Job 8
    @Test
    public void aChangedZipShowsUpdateAndDownloadsAgain() throws Exception {
        // Updated value 1 is older than the database's zip_updated 2, so after download the row
        // offers Update.
        zip("1");
        startSignedIn();
        button(0).performClick();
        idle(1000);
        assertEquals("Update", button(0).getText().toString());
        // A newer zip with a directory entry and a file inside it, which must be extracted too.
        zip("2", "images/", "images/a.png");
        button(0).performClick();
        assertEquals("Updating Book...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        idle(1000);
        assertEquals("Open", button(0).getText().toString());
        assertTrue(new File(folder("bk1"), "images/a.png").isFile());
        // Updating does not open the reader.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Job 9
    @Test
    public void openStartsTheReaderOnceAndAnInvalidBookFreesTheButton() throws Exception {
        startSignedIn();
        button(0).performClick();
        idle(1000);
        // The folder alone labels the row Open (the flag is per user), and Open opens it.
        PrefsHelper.remove(UID + "bk1");
        button(0).performClick();
        // A second tap before idling must not start a second reader; isBookOpen guards it.
        button(0).performClick();
        idle(1500);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("Apple Tree", app.shelf.BookRepository.getInstance().getCurrentBook().title);
        // Cleared by hand, as no reader ran to return; otherwise the next tap is ignored.
        StoreAdapter.isBookOpen = false;
        // An unfinished page makes the book invalid: a toast, the button enabled again, and no
        // reader started.
        Files.write(new File(folder("bk1"), "bk1.html").toPath(), "<div>".getBytes());
        button(0).performClick();
        idle(1500);
        assertEquals(main.getString(R.string.invalid_book), ShadowToast.getTextOfLatestToast());
        assertTrue(button(0).isEnabled());
        assertFalse(StoreAdapter.isBookOpen);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // Job 10
    @Test
    public void bookUidDownloadsAndOpensOrOpensFromTheShelf() throws Exception {
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL)).getResult();
        // Signed in before the activity exists, so BOOK_UID is handled as signed in from the
        // start.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
        // A cut-off zip fails to extract: reported as a failed download, nothing opened.
        File source = new File(dir, "books/bk1.zip");
        // The first 50 bytes only: a cut-off archive.
        Files.write(source.toPath(), Arrays.copyOf(Files.readAllBytes(source.toPath()), 50));
        start(new Intent().putExtra("BOOK_UID", "bk1"));
        idle(1000);
        assertEquals(main.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(folder("bk1").exists());
        ShadowToast.reset();
        zip("2");
        // With a whole zip again, BOOK_UID downloads, extracts and opens the reader.
        start(new Intent().putExtra("BOOK_UID", "bk1"));
        idle(1000);
        assertTrue(new File(folder("bk1"), "bk1.html").isFile());
        assertEquals(BookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        new File(dir, "books/bk1.zip").delete();
        // The zip is gone from storage, but the book is already extracted, so it opens straight
        // from there with no toast.
        start(new Intent().putExtra("BOOK_UID", "bk1"));
        assertEquals(BookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }

    // Job 11
    @Test
    public void signOutClearsTheStoreAndShowsTheSignInButton() throws Exception {
        startSignedIn();
        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        // The grid hides, the list empties and no rows remain.
        assertEquals(View.INVISIBLE, grid().getVisibility());
        assertEquals("", titles());
        assertEquals(0, grid().getChildCount());
        assertFalse(signOutShown());
    }
}
