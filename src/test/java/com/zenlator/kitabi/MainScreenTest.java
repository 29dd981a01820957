/*
 * Drives MainActivity under Robolectric on a fixed phone-size screen and checks each job of the
 * main screen through taps, menus and lifecycle calls: first start, onboarding, tabs, shelf
 * layout, opening and deleting books, settings, menu items, ads, review and scanning. start builds
 * the activity and idles so loading finishes; list and grid find the two shelf views; writeBook,
 * cover and signIn prepare files and a user. Global state a test changes is put back in tearDown
 * or a finally block.
 */
package com.zenlator.kitabi;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.zenlator.kitabi.AppStartTest.idle;
import static com.zenlator.kitabi.AppStartTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.Main.MainActivity;
import com.zenlator.kitabi.ShelfModule.GridAutoFitLayoutManager;
import com.zenlator.kitabi.StoreModule.BookDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.ads.PrefsHelper;
import app.shelf.Book;
import app.shelf.BookLoader;
import app.shelf.BookRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, run through MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainScreenTest {
    /**
     * Folder in app files where the sample book is copied and where test books are written.
     */
    File books;

    @Before
    public void setUp() {
        // interstitialShowing is static, so it is reset before each test to give every test the
        // same start.
        BookActivity.interstitialShowing = false;
        books = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books");
    }

    /**
     * Signs out of Firebase and Google after each test so the next one starts signed out.
     */
    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null).signOut();
    }

    /**
     * setup() runs create, start, resume and visible, and 1500 ms of idling lets start-up loading
     * finish; with finishInstructions, onboarding's finish button is tapped and 500 ms more pass.
     */
    static MainActivity start(boolean finishInstructions) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1500);
        if (finishInstructions) {
            main.findViewById(R.id.finish).performClick();
            idle(500);
        }
        return main;
    }

    /** Draws the window frame by frame, as the screen does, so scroll animations run. */
    static void frames(MainActivity main, int count) {
        // Each round moves the looper one 16 ms frame and draws the decor view into an off-screen
        // bitmap so draw-driven animations advance; frames(main, 40) covers about 640 ms.
        View window = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(bitmap));
        }
    }

    static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycler_view);
    }

    static RecyclerView grid(MainActivity main) {
        return (RecyclerView) ((ViewGroup) main.findViewById(R.id.rack_layout)).getChildAt(0);
    }

    static int visibility(View parent, int id) {
        return parent.findViewById(id).getVisibility();
    }

    static int visibility(MainActivity main, int id) {
        return visibility(main.getWindow().getDecorView(), id);
    }

    static void signIn() {
        // Takes an account from an intent holding only an account name, then signs in to Firebase
        // with its id token, giving the test a current user and uid.
        GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com")).getResult();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null));
    }

    static void writeBook(File dir, String info) throws Exception {
        // A minimal book folder: <name>/<name>.html with an unclosed div, and info.xml wrapping
        // the given tags in <info>; scans list such a book, but opening it ends in the
        // invalid-book toast.
        dir.mkdirs();
        Files.writeString(new File(dir, dir.getName() + ".html").toPath(), "<div><div>unclosed</div>");
        Files.writeString(new File(dir, "info.xml").toPath(), "<info>" + info + "</info>");
    }

    static Object field(Class<?> type, Object owner, String name) throws Exception {
        // Reads a declared field even when private; pass null as owner for a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static String lastShown() {
        // LAST_SHOWN holds the last interstitial time as a millisecond string, empty when unset.
        return PrefsHelper.getString("LAST_SHOWN", "");
    }

    @Test
    public void firstStartCopiesScansAndListsTheSampleBook() throws Exception {
        MainActivity main = start(false);
        // The first start copies the sample into books/<folder>/<folder>.html, and the shelf then
        // holds that one book with an empty adId.
        assertTrue(new File(books, "little_tales/little_tales.html").exists());
        Book book = BookRepository.getInstance().books.get(0);
        assertEquals(1, BookRepository.getInstance().getBookCount());
        assertEquals("Little Tales|Kitabi Sample|Stories|", book.title + "|" + book.author + "|" + book.category + "|" + book.adId);
        // The list shows a category label row, then the book row; each row type hides the other's
        // views.
        View label = list(main).getChildAt(0), row = list(main).getChildAt(1);
        assertEquals(2, list(main).getChildCount());
        assertEquals("Stories", text(label.findViewById(R.id.label)));
        assertEquals(GONE, visibility(label, R.id.book_image));
        assertEquals(GONE, visibility(row, R.id.label));
        assertEquals("Little Tales", text(row.findViewById(R.id.title)));
        assertEquals("Kitabi Sample", text(row.findViewById(R.id.author)));
        assertEquals(1, grid(main).getChildCount());
        // The single grid cell carries the cover as its image background.
        assertTrue(grid(main).getChildAt(0).findViewById(R.id.book_image).getBackground() != null);
    }

    @Test
    public void instructionsPageToFinishThenShowTheHeaderAndOnlyOnce() throws Exception {
        MainActivity main = start(false);
        ViewPager instructions = main.findViewById(R.id.instructions);
        View finish = main.findViewById(R.id.finish);
        assertEquals(GONE, visibility(main, R.id.header));
        assertEquals(VISIBLE, instructions.getVisibility());
        // Onboarding has 5 pages, and the finish button shows only on the last, index 4.
        assertEquals(5, instructions.getAdapter().getCount());
        instructions.setCurrentItem(3);
        assertEquals(GONE, finish.getVisibility());
        instructions.setCurrentItem(4);
        assertEquals(VISIBLE, finish.getVisibility());
        // The shelf is emptied before finishing, and the main pager is then expected on item 1,
        // the download tab, with Onboarding_Instructions saved.
        BookRepository.getInstance().clear();
        finish.performClick();
        idle(1000);
        assertTrue(PrefsHelper.getBoolean("Onboarding_Instructions", false));
        assertEquals(VISIBLE, visibility(main, R.id.header));
        assertEquals(GONE, instructions.getVisibility());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        // A second start reads the saved flag, skips onboarding, shows the header and stays on
        // item 0.
        MainActivity again = start(false);
        assertEquals(GONE, visibility(again, R.id.instructions));
        assertEquals(VISIBLE, visibility(again, R.id.header));
        assertEquals(0, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void downloadTabSlidesTheSearchBarIn() throws Exception {
        MainActivity main = start(true);
        // Tab views sit in the first child of the tab layout, My Books then Download.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        View bar = main.findViewById(R.id.search_bar), button = main.findViewById(R.id.search_button);
        View title = main.findViewById(R.id.title_text);
        // Before the switch the search bar waits at or past the parent's right edge and its button
        // is gone.
        int width = ((View) bar.getParent()).getWidth();
        assertTrue(bar.getX() >= width);
        assertEquals(GONE, button.getVisibility());
        tabs.getChildAt(1).performClick();
        // 40 frames, about 640 ms, let the slide animations finish.
        frames(main, 40);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        // After the switch the bar is at x 0 within 8 px, the button lies between the bar's right
        // edge and the parent's, and the title has slid wholly past the left edge.
        assertEquals(0, bar.getX(), 8);
        assertEquals(VISIBLE, button.getVisibility());
        assertTrue(button.getX() > bar.getWidth() && button.getX() < width);
        assertTrue(title.getX() + title.getWidth() <= 0);
    }

    @Test
    public void layoutToggleCrossSlidesIsSavedAndRestored() throws Exception {
        // Eight extra books plus the sample make 9 shelf entries.
        for (int i = 1; i < 9; i++) writeBook(new File(books, "book" + i), "<title>T" + i + "</title>");
        MainActivity main = start(true);
        assertEquals(GONE, visibility(main, R.id.rack_layout));
        // The toggle saves SHELFLAYOUT as true and swaps the list for the grid.
        main.findViewById(R.id.list_toggle).performClick();
        idle(1000);
        assertTrue(PrefsHelper.getBoolean("SHELFLAYOUT", false));
        assertEquals(VISIBLE, visibility(main, R.id.rack_layout));
        assertEquals(GONE, list(main).getVisibility());
        // Two drawn frames lay out the grid so every cell has its layout-animation parameters.
        frames(main, 2);
        assertEquals(9, grid(main).getChildCount());
        // Each of the 9 cells reports 3 grid rows and a row index from 0 to 2.
        for (int i = 0; i < 9; i++) {
            GridLayoutAnimationController.AnimationParameters cell = (GridLayoutAnimationController.AnimationParameters)
                    grid(main).getChildAt(i).getLayoutParams().layoutAnimationParameters;
            assertEquals(3, cell.rowsCount);
            assertTrue(cell.row >= 0 && cell.row < 3);
        }

        // A restart restores the saved choice: toggle checked, grid shown, list hidden.
        MainActivity again = start(false);
        assertTrue(((ToggleButton) again.findViewById(R.id.list_toggle)).isChecked());
        assertEquals(VISIBLE, visibility(again, R.id.rack_layout));
        assertEquals(GONE, list(again).getVisibility());
    }

    @Test
    public void autoFitGridFitsColumnsToTheWidth() throws Exception {
        MainActivity main = start(false);
        // 450 wide less 10 + 30 padding leaves 410, room for four 100-wide columns, the span count
        // asserted.
        GridAutoFitLayoutManager fit = new GridAutoFitLayoutManager(main, 100);
        RecyclerView rack = new RecyclerView(main);
        rack.setLayoutManager(fit);
        rack.setAdapter(list(main).getAdapter());
        rack.setPadding(10, 0, 30, 0);
        rack.measure(View.MeasureSpec.makeMeasureSpec(450, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        rack.layout(0, 0, 450, 250);
        assertEquals(4, fit.getSpanCount());
    }

    /**
     * Reads, and so consumes, the next started activity and expects the reader.
     */
    static void assertOpened(MainActivity main) {
        assertEquals(BookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookOpensFromListAndGridAndAnInvalidOneIsRefused() throws Exception {
        // The list is expected to open with the Poems label, which puts the broken book at row 1.
        writeBook(new File(books, "broken"), "<title>broken</title><category>Poems</category>");
        MainActivity main = start(true);
        View spinner = main.findViewById(R.id.bookLoading);
        RecyclerView list = list(main);
        assertEquals("Poems", text(list.getChildAt(0).findViewById(R.id.label)));
        // The spinner shows at once on tap and is gone after loading, which ends here in the
        // invalid-book toast with no activity started.
        list.getChildAt(1).performClick();
        assertEquals(VISIBLE, spinner.getVisibility());
        idle(1500);
        assertEquals(GONE, spinner.getVisibility());
        assertEquals(main.getString(R.string.invalid_book), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Index 3 of the category list counts label rows: Poems label, broken book, the sample's
        // label, then the sample.
        Book sample = BookRepository.getInstance().getCategoryList().get(3);
        list.getChildAt(3).performClick();
        idle(1500);
        assertOpened(main);
        // Opening sets the current book and stamps lastOpened, saved under title followed by
        // author with no separator.
        assertSame(sample, BookRepository.getInstance().getCurrentBook());
        assertTrue(sample.lastOpened > 0);
        assertEquals(sample.lastOpened, PrefsHelper.getLong("Little TalesKitabi Sample", 0));

        RecyclerView grid = grid(main);
        // The grid's order is not assumed, so the cell whose text shows the sample is tapped.
        grid.getChildAt(text(grid.getChildAt(0)).contains("Little Tales") ? 0 : 1).performClick();
        assertEquals(VISIBLE, spinner.getVisibility());
        idle(1500);
        assertOpened(main);
    }

    static void confirmDelete(View row, int button) throws Exception {
        // A long press opens the delete confirmation; the given button is pressed and 1500 ms pass
        // for the deletion.
        row.performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(1500);
    }

    @Test
    public void deleteAsksThenRemovesTheBookEverywhere() throws Exception {
        signIn();
        // The downloaded flag's key is the uid followed by the folder name; the delete is expected
        // to clear it.
        String downloaded = FirebaseAuth.getInstance().getUid() + "little_tales";
        PrefsHelper.putBoolean(downloaded, true);
        MainActivity main = start(true);
        // A file inside an images subfolder makes deletion reach nested content.
        new File(books, "little_tales/images").mkdirs();
        Files.writeString(new File(books, "little_tales/images/a.png").toPath(), "");
        // Cancelling keeps the folder and both list rows, label and book.
        confirmDelete(list(main).getChildAt(1), BUTTON_NEGATIVE);
        assertTrue(new File(books, "little_tales").exists());
        assertEquals(2, list(main).getAdapter().getItemCount());

        main.findViewById(R.id.list_toggle).performClick();
        idle(1000);
        // Confirming from the grid removes the folder, the flag and both shelves' entries, toasts
        // the deletion and shows the empty message.
        confirmDelete(grid(main).getChildAt(0), BUTTON_POSITIVE);
        assertFalse(new File(books, "little_tales").exists());
        assertFalse(PrefsHelper.getBoolean(downloaded, false));
        assertEquals("Little Tales deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(main).getAdapter().getItemCount());
        assertEquals(0, grid(main).getChildCount());
        assertEquals(VISIBLE, visibility(main, R.id.empty_message));
    }

    @Test
    public void deleteSignedOutFails() throws Exception {
        // Signed out, a confirmed delete toasts a failure and leaves the files and both rows in
        // place.
        MainActivity main = start(true);
        confirmDelete(list(main).getChildAt(1), BUTTON_POSITIVE);
        assertEquals("Little Tales delete failed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(books, "little_tales/little_tales.html").exists());
        assertEquals(2, list(main).getChildCount());
    }

    @Test
    public void settingsFromTheMainMenuApplyToTheNextBook() throws Exception {
        MainActivity main = start(true);
        shadowOf(main).clickMenuItem(R.id.settings);
        idle(500);
        Dialog settings = ((DialogFragment) main.getFragmentManager().findFragmentByTag("fragment_settings")).getDialog();
        ViewGroup window = (ViewGroup) settings.getWindow().getDecorView();
        // Each control's box, moved into window coordinates, must lie within the window's width
        // and above its bottom, so nothing is cut off on this screen size.
        for (int id : new int[]{R.id.color_default, R.id.color_night, R.id.font_inc, R.id.default_font, R.id.port_lock, R.id.anim_list, R.id.done_button}) {
            View control = settings.findViewById(id);
            Rect box = new Rect(0, 0, control.getWidth(), control.getHeight());
            window.offsetDescendantRectToMyCoords(control, box);
            assertTrue(box.left >= 0 && box.right <= window.getWidth() && box.bottom <= window.getHeight());
        }
        settings.findViewById(R.id.color_night).performClick();
        settings.findViewById(R.id.done_button).performClick();
        idle(500);
        // Night is saved as DEFAULT_COLOR 4 and the reader's top bar is expected in
        // backgroundColors[3], so the stored value counts from 1.
        assertEquals(4, PrefsHelper.getInt("DEFAULT_COLOR", 1));
        list(main).getChildAt(1).performClick();
        idle(1500);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View bar = reader.findViewById(R.id.top_bar);
        // Waits up to 40 rounds of 250 ms for the reader to set the bar background.
        for (int i = 0; i < 40 && bar.getBackground() == null; i++) idle(250);
        assertEquals(main.getColor(BookActivity.backgroundColors[3]), ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void menuAboutShareUnpublishedAndSignOut() throws Exception {
        MainActivity main = start(true);
        shadowOf(main).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.imageView4).performClick();
        assertFalse(about.isShowing());

        shadowOf(main).clickMenuItem(R.id.action_share);
        // Share goes through a chooser whose wrapped intent's text ends with the app's store page
        // address.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.zenlator.kitabi"));

        shadowOf(main).clickMenuItem(R.id.unpublished);
        // Signed out, the unpublished item toasts firebase_error and the sign-out item stays
        // hidden.
        assertEquals(main.getString(R.string.firebase_error), ShadowToast.getTextOfLatestToast());
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sign_out).isVisible());

        signIn();
        // After signIn a fresh activity shows the sign-out item; tapping it clears the Firebase
        // user and hides the item again.
        MainActivity signedIn = start(false);
        Toolbar toolbar = signedIn.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_sign_out).isVisible());
        shadowOf(signedIn).clickMenuItem(R.id.action_sign_out);
        idle(500);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(toolbar.getMenu().findItem(R.id.action_sign_out).isVisible());
    }

    static void handle(String uri) {
        // Registers an activity resolving VIEW intents for uri followed by the details path of a
        // fixed package id, so only the schemes added here can open.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri + "details?id=com.zenlator.QuranMajeed")), info);
    }

    static String askAndAccept(MainActivity main, View placeholder) throws Exception {
        // Taps the placeholder's download button, accepts the prompt and returns the scheme of the
        // link opened.
        placeholder.findViewById(R.id.btnDownloadPlaceholder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle(500);
        return shadowOf(main).getNextStartedActivity().getData().getScheme();
    }

    @Test
    public void bannerPlaceholderAsksAndOpensTheMarketOrTheWebPageUntilAnAdLoads() throws Exception {
        // Only create() runs, so the looper is stepped one task at a time until the banner gets
        // its first child, the placeholder.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ViewGroup banner = controller.get().findViewById(R.id.bannerAdLayout);
        while (banner.getChildCount() == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        View placeholder = banner.getChildAt(0);
        assertTrue(placeholder.findViewById(R.id.btnDownloadPlaceholder) != null);
        // After the rest of the lifecycle an AdView replaces the placeholder as the banner's only
        // child.
        controller.start().postCreate(null).resume().visible();
        idle(500);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(1, banner.getChildCount());

        // checkActivities(true) makes startActivity throw when nothing resolves the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handle("https://play.google.com/store/apps/");
        // The detached placeholder still works: with only the web page registered it opens https,
        // and once the market also resolves it picks market.
        assertEquals("https", askAndAccept(controller.get(), placeholder));
        handle("market://");
        assertEquals("market", askAndAccept(controller.get(), placeholder));
    }

    @Test
    public void interstitialAtStartOnResumeAndAfterDownloadAtMostOncePerMinute() throws Exception {
        signIn();
        // A stamp 61 s old is past the one-minute gap, so the start shows an interstitial and
        // writes a stamp more than 60 s later.
        String old = String.valueOf(System.currentTimeMillis() - 61_000);
        PrefsHelper.putString("LAST_SHOWN", old);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        String shown = lastShown();
        assertTrue(Long.parseLong(shown) > Long.parseLong(old) + 60_000);
        assertFalse(BookActivity.interstitialShowing);
        // A resume within the minute keeps the stamp; with the old stamp put back, the next resume
        // shows again.
        controller.pause().resume();
        idle(500);
        assertEquals(shown, lastShown());
        PrefsHelper.putString("LAST_SHOWN", old);
        controller.pause().resume();
        idle(500);
        assertNotEquals(old, lastShown());

        // A temporary folder holds books/tale2.zip with one html entry; firebase.storage.dir names
        // it for the download and is cleared in finally.
        File storage = Files.createTempDirectory("storage").toFile();
        new File(storage, "books").mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(storage, "books/tale2.zip")))) {
            zip.putNextEntry(new ZipEntry("tale2.html"));
            zip.write("<div>Hello</div>".getBytes());
        }
        System.setProperty("firebase.storage.dir", storage.getPath());
        try {
            PrefsHelper.putString("LAST_SHOWN", old);
            // Once the download unpacks tale2/tale2.html a new interstitial is expected; polling
            // stops when LAST_SHOWN changes or after 40 rounds.
            new BookDownloader("tale2", "tale2.zip", controller.get(), false);
            for (int i = 0; i < 40 && old.equals(lastShown()); i++) idle(250);
            assertTrue(new File(books, "tale2/tale2.html").exists());
            assertNotEquals(old, lastShown());
        } finally {
            System.clearProperty("firebase.storage.dir");
        }
    }

    @Test
    public void interstitialIntervalAndAdsVolumeRules() throws Exception {
        MainActivity main = start(false);
        // With no stamp the first check answers false but records the current time.
        PrefsHelper.remove("LAST_SHOWN");
        assertFalse(main.shouldShowInterstitial());
        assertFalse(lastShown().isEmpty());
        // 59 s ago is inside the minute, a stamp 70 s ahead is expected to allow a show, and a
        // non-number never does.
        PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis() - 59_000));
        assertFalse(main.shouldShowInterstitial());
        PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis() + 70_000));
        assertTrue(main.shouldShowInterstitial());
        PrefsHelper.putString("LAST_SHOWN", "soon");
        assertFalse(main.shouldShowInterstitial());

        @SuppressWarnings("unchecked")
        Map<String, String> config = (Map<String, String>) field(FirebaseRemoteConfig.class, FirebaseRemoteConfig.getInstance(), "values");
        // Pairs of ads_volume setting and expected app volume: 0.5 is kept; -0.3, 1.5, "loud",
        // ".5" and "default" give 0.3; "1" gives 1.0. The first of each pair is also the failure
        // message.
        String[] volumes = {"0.5", "0.5", "-0.3", "0.3", "1.5", "0.3", "loud", "0.3", ".5", "0.3", "default", "0.3", "1", "1.0"};
        try {
            for (int i = 0; i < volumes.length; i += 2) {
                config.put("ads_volume", volumes[i]);
                main.updateAdsVolume();
                assertEquals(volumes[i], volumes[i + 1], String.valueOf(field(MobileAds.class, null, "appVolume")));
            }
            assertEquals(false, field(MobileAds.class, null, "appMuted"));
            // The muted setting turns appMuted on; finally restores the default setting and
            // unmutes for later tests.
            config.put("ads_volume", "muted");
            main.updateAdsVolume();
            assertEquals(true, field(MobileAds.class, null, "appMuted"));
        } finally {
            config.put("ads_volume", "default");
            MobileAds.setAppMuted(false);
        }
    }

    @Test
    public void reviewRequestFailsQuietlyAndBackSavesAndCloses() throws Exception {
        MainActivity main = start(true);
        // Under the test the review request completes unsuccessfully, and the screen neither
        // starts an activity nor finishes.
        com.google.android.gms.tasks.Task<?> review = ReviewManagerFactory.create(main).requestReviewFlow();
        idle(250);
        assertTrue(review.isComplete() && !review.isSuccessful());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // Back saves the changed lastOpened under the title-plus-author key and finishes the
        // activity.
        BookRepository.getInstance().books.get(0).lastOpened = 4242;
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(4242, PrefsHelper.getLong("Little TalesKitabi Sample", 0));
    }

    /**
     * Writes a PNG width pixels wide and 4 high, so the chosen cover shows by its width.
     */
    static void cover(File dir, String name, int width) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void scanReadsInfoPicksCoversAndGroupsByCategory() throws Exception {
        start(false);
        File root = Files.createTempDirectory("shelf").toFile();
        // odes gets a 10-wide png and a 20-wide jpg title, lays a 20-wide jpg and full info, b is
        // an empty folder and notes.txt a plain file.
        writeBook(new File(root, "odes"), "<title>odes</title><category>Poems</category>");
        cover(new File(root, "odes"), "title.png", 10);
        cover(new File(root, "odes"), "title.jpg", 20);
        writeBook(new File(root, "lays"), "<title>Lays</title><author>B</author><category>poems</category><adId>ad-1</adId>");
        cover(new File(root, "lays"), "title.jpg", 20);
        new File(root, "b").mkdirs();
        Files.writeString(new File(root, "notes.txt").toPath(), "not a book");
        // LaysB is the title-plus-author key of Lays, given lastOpened 5; Lays is then expected
        // first in books.
        PrefsHelper.putLong("LaysB", 5);

        BookLoader.scanBooks(root.getPath());
        BookRepository repository = BookRepository.getInstance();
        repository.reloadBooks();
        // Three books: each folder counts, the loose file does not.
        assertEquals(3, repository.getBookCount());
        Book lays = repository.books.get(0), odes = repository.findByPath(root + "/odes"), bare = repository.findByPath(root + "/b");
        assertEquals("Lays|B|poems|ad-1|lays.html", lays.title + "|" + lays.author + "|" + lays.category + "|" + lays.adId + "|" + lays.htmlFile);
        // odes takes its png over its jpg; the bare folder gets empty fields and a 200-wide
        // default cover.
        assertEquals(20, lays.cover.getWidth());
        assertEquals(10, odes.cover.getWidth());
        assertEquals("||", bare.title + "|" + bare.author + "|" + bare.category);
        assertEquals(200, bare.cover.getWidth());
        StringBuilder rows = new StringBuilder();
        // Label rows have no cover and print as [category], and the bare book's empty title adds
        // nothing: empty-category label, bare book, one poems label grouping Poems and poems,
        // Lays, odes.
        for (Book book : repository.getCategoryList()) rows.append(book.cover == null ? "[" + book.title + "]" : book.title);
        assertEquals("[][poems]Laysodes", rows.toString());

        // Scanning a folder that does not exist leaves no books.
        BookLoader.scanBooks(root + "/missing");
        assertEquals(0, repository.getBookCount());
    }
}
