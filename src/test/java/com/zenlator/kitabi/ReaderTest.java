/*
 * Drives BookActivity end to end under Robolectric on a 320 by 480 dp screen, through taps, drags,
 * sheets, menus and dialogs as a reader would. Before each method, writeBook resets the BookData
 * singleton and writes and registers a three-chapter book in files/books/tb. Because layout runs
 * on a worker thread, open builds the activity and then steps the main looper at about real speed
 * until the bottom bar's page label is set. Checks then read the state the activity leaves:
 * BookData's page texts and current page, BookActivity's static chapterPages, imageItems and
 * interstitialShowing, and values stored under PrefsHelper keys.
 */
package com.zenlator.kitabi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.text.Spanned;
import android.text.style.*;
import android.view.*;
import android.widget.*;

import androidx.viewpager.widget.ViewPager;

import app.ads.*;
import app.font.FontManager;
import app.shelf.*;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.zenlator.kitabi.BookModule.*;
import com.zenlator.kitabi.BookModule.flipview.FlipView;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TreeMap;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** The reader's jobs as a user runs them, on a small book: three chapters, two images, two page breaks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class ReaderTest {
    /**
     * Prefix of the page label and of bookmark rows; the label adds the page count and a one-based
     * page, as in LABEL + count + "/1" on the first page.
     */
    static final String LABEL = "\u0635\u0641\u062d\u06c1  ";
    final Context c = RuntimeEnvironment.getApplication();
    /**
     * Kept so a method can send a configuration change to the running activity.
     */
    ActivityController<BookActivity> ctl;
    BookActivity a;
    BookData d;

    /**
     * Each round sleeps 20 ms of real time, for worker threads, then runs 100 ms of looper time,
     * so idle(300) makes 3 rounds and anything under 100 makes none.
     */
    static void idle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Writes a blank w by 40 PNG; the widths 60 and 40 are what later checks use to tell the two
     * chapter images apart.
     */
    static void png(File dir, String name, int w) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(w, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first: the root itself if it matches, otherwise the first match among children in
     * order, else null.
     */
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Writes the book into files/books/tb and registers it as the shelf does before opening it. */
    @Before
    public void writeBook() throws Exception {
        // The singleton outlives each method, so a prior book's pages are cleared first.
        BookData.getInstance().reset();
        File dir = new File(c.getFilesDir(), "books/tb");
        dir.mkdirs();
        Files.writeString(new File(dir, "info.xml").toPath(), "<info><title>Test Book</title><author>Tester</author></info>");
        // pgbr is the paragraph that forces a page break; its escaped text decodes to the "<&"
        // that no laid-out page may keep.
        String html = "<html><body><div>", pgbr = "<p>&lt;&amp;pgbr&amp;&gt;</p>";
        for (String chapter : new String[]{"Alpha", "Beta", "Gamma"}) {
            html += "<a name=\"" + chapter + "\">" + chapter + "</a>";
            // Alpha and Gamma get 6 paragraphs and Beta 8, so 20 in all, each about twenty words
            // long, so a page holds only a few.
            for (int i = 0; i < (chapter.equals("Beta") ? 8 : 6); i++) {
                // Only Alpha and Gamma get an image paragraph, placed just before their paragraph
                // 3.
                html += i != 3 || chapter.equals("Beta") ? "" : "<p image=\"" + chapter + ".png\">&lt;&amp;image&amp;&gt;</p>";
                // This break makes Beta7 open a new page; the one after Alpha makes Beta start
                // one.
                html += (chapter + i).equals("Beta7") ? pgbr : "";
                html += "<p>" + chapter + i + " one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty.</p>";
            }
            html += chapter.equals("Alpha") ? pgbr : "";
        }
        Files.writeString(new File(dir, "tb.html").toPath(), html + "</div></body></html>");
        png(dir, "Alpha.png", 60);
        png(dir, "Gamma.png", 40);
        png(dir, "title.png", 30);
        BookLoader.scanBooks(c.getFilesDir() + "/books");
        // The folder holds only this book, so it is at index 0.
        BookRepository.getInstance().saveBook(BookRepository.getInstance().books.get(0));
    }

    /** Runs the main looper at about real speed until done holds: the layout runs on a worker thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of 10 ms sleep plus 10 ms of looper time, about 10 s; if done never
        // holds it gives up without failing and leaves later asserts to catch it, and the closing
        // 1.5 s lets posts that follow completion run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        idle(1500);
    }

    /** Waits until the loading dialog of a new layout, if one came, is gone. */
    static void relaid() throws Exception {
        // The short idle gives a relayout's loading dialog time to show before its dismissal is
        // awaited.
        idle(100);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    void done(Dialog sheet) throws Exception {
        // Done applies the sheet's choices, which may start a relayout.
        sheet.findViewById(R.id.done_button).performClick();
        relaid();
    }

    void open(Intent intent) throws Exception {
        // setup runs create, start and resume; the label stays empty until layout ends, so its
        // text marks a ready book.
        a = (ctl = Robolectric.buildActivity(BookActivity.class, intent).setup()).get();
        waitFor(() -> !label().isEmpty());
        d = BookData.getInstance();
    }

    void open() throws Exception {
        open(new Intent(c, BookActivity.class));
    }

    String label() {
        return ((TextView) a.findViewById(R.id.bottom_bar).findViewById(R.id.page_no)).getText().toString();
    }

    String text(int page) {
        // Ad pages hold just "ad".
        return d.pageTexts.get(page).toString();
    }

    /** The page that the flip view shows. */
    View page() {
        FlipView flip = a.findViewById(R.id.flip_view);
        // The flip view keeps more than one page as a child; only the current one is visible.
        for (int i = 0; i < flip.getChildCount(); i++) if (flip.getChildAt(i).getVisibility() == View.VISIBLE) return flip.getChildAt(i);
        return null;
    }

    void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * On this 480-high screen y 450 turns forward, 40 turns back and 240 toggles the bars, as the
     * tap checks show; 600 ms lets a turn finish.
     */
    void tap(float y) throws Exception {
        touch(a.findViewById(R.id.flip_view), MotionEvent.ACTION_DOWN, 20, y);
        touch(a.findViewById(R.id.flip_view), MotionEvent.ACTION_UP, 20, y);
        idle(600);
    }

    /** Opens the settings sheet from the top bar and clicks the given controls in it. */
    Dialog settings(int... ids) throws Exception {
        click(R.id.settings);
        idle(300);
        Dialog dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("fragment_settings")).getDialog();
        for (int id : ids) dialog.findViewById(id).performClick();
        idle(100);
        // If a click such as Done started a relayout, its loading dialog is the latest and the
        // wait lasts until it closes; if the sheet is still latest it returns at once.
        waitFor(() -> ShadowDialog.getLatestDialog() == dialog || !ShadowDialog.getLatestDialog().isShowing());
        return dialog;
    }

    /** Chooses an entry of the top bar's overflow menu. */
    void menu(int position) throws Exception {
        click(R.id.overflow);
        // Entry 0 shares the book and entry 1 opens search.
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, position, 0);
        idle(500);
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    String shown() {
        return ((TextView) page().findViewById(R.id.text)).getText().toString();
    }

    ListView dialogList() throws Exception {
        idle(300);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    int color(View v) {
        // Throws unless the background is a plain ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void openingLaysTheBookOutBehindTheCover() throws Exception {
        // Built without open, so the cover can be checked while layout still runs.
        a = Robolectric.buildActivity(BookActivity.class, new Intent(c, BookActivity.class)).setup().get();
        ImageView cover = a.findViewById(R.id.loading_background);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The cover shows the registered book's cover bitmap itself.
        assertSame(BookRepository.getInstance().getCurrentBook().cover, ((BitmapDrawable) cover.getDrawable()).getBitmap());
        waitFor(() -> !label().isEmpty());
        d = BookData.getInstance();
        assertNotEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(LABEL + d.getPageCount() + "/1", label());
        // every paragraph once, an ad page after every fifth page, no blank page but the image pages
        String all = String.join("", d.pageTexts);
        // Splitting on "twenty." gives one more piece than there are matches, so 20 means each
        // paragraph is laid out exactly once.
        assertEquals(20, all.split("twenty\\.").length - 1);
        assertEquals(-1, all.indexOf("<&"));
        TreeMap<String, ImageItem> images = new TreeMap<>(BookActivity.imageItems);
        int sinceAd = 0;
        for (int i = 0; i < d.getPageCount(); i++) {
            // An ad must follow exactly five content pages, e.g. 0 to 4 then the ad at 5, and 6 to
            // 10 then 11.
            if (text(i).equals("ad")) assertEquals(5, sinceAd);
            sinceAd = text(i).equals("ad") ? 0 : sinceAd + 1;
            // A page may be blank only if imageItems has an image for it.
            assertTrue(images.containsKey("" + i) || !text(i).trim().isEmpty());
        }
        // Alpha starts at 0, Beta at 4 after the break, Gamma at 9, past the ad at 5.
        assertEquals("[0, 4, 9]", BookActivity.chapterPages.toString());
        for (int k = 0; k < 3; k++) assertTrue(text((Integer) BookActivity.chapterPages.get(k)).startsWith(new String[]{"Alpha0", "Beta0", "Gamma0"}[k]));
        // imageItems is keyed by page index as a string: Alpha's image lands on page 1 and Gamma's
        // on 10, and widths 60 and 40 confirm which is which.
        assertEquals("[1, 10]", images.keySet().toString());
        assertEquals(60, images.get("1").bitmap.getWidth());
        assertEquals(40, images.get("10").bitmap.getWidth());
        // the page breaks: Alpha ends on its page, Beta7 starts a new one
        assertTrue(text(3).trim().startsWith("Alpha5") && text(4).startsWith("Beta0"));
        assertTrue(text(7).contains("Beta6") && !text(7).contains("Beta7") && text(8).trim().startsWith("Beta7"));
    }

    @Test
    public void threeDisplayModesKeepTheCurrentPage() throws Exception {
        open();
        FlipView flip = a.findViewById(R.id.flip_view);
        touch(flip, MotionEvent.ACTION_DOWN, 20, 100);
        touch(flip, MotionEvent.ACTION_MOVE, 20, 200);
        touch(flip, MotionEvent.ACTION_MOVE, 20, 300);
        // Mid-drag, a 200 px pull moves the page by more than zero but less than the finger.
        assertTrue(page().getTranslationY() > 0 && page().getTranslationY() < 200);
        touch(flip, MotionEvent.ACTION_UP, 20, 300);
        idle(500);
        // Released, the page settles back with no translation.
        assertEquals(0, page().getTranslationY(), 0);
        a.jumpToPage(2);
        settings(R.id.anim_horizontal, R.id.done_button);
        ViewPager pager = a.findViewById(R.id.horizontal_pager);
        assertEquals(View.GONE, flip.getVisibility());
        assertEquals(2, pager.getCurrentItem());
        // The pager is mirrored by a 180 degree Y rotation.
        assertEquals(180, pager.getRotationY(), 0);
        pager.setCurrentItem(3, false);
        idle(500);
        // Moving the pager updates the label to the one-based page 4.
        assertEquals(LABEL + d.getPageCount() + "/4", label());
        settings(R.id.anim_list, R.id.done_button);
        ListView list = a.findViewById(R.id.page_list);
        TextView row = list.getChildAt(0).findViewById(R.id.text);
        assertTrue(row.getText().toString().contains("Alpha5"));
        // The row is shown and tall enough for its whole text layout.
        assertTrue(row.isShown() && row.getHeight() >= row.getLayout().getHeight());
        assertEquals(3, d.getCurrentPage());
        click(R.id.index);
        // Index item 1 is Beta, which starts at page 4.
        dialogList().performItemClick(null, 1, 1);
        idle(300);
        assertEquals(4, list.getFirstVisiblePosition());
        // Selecting row 3 and then switching modes checks that the list's position becomes the
        // current page.
        list.setSelection(3);
        idle(300);
        settings(R.id.anim_vertical, R.id.done_button);
        assertEquals(View.VISIBLE, flip.getVisibility());
        assertEquals(3, d.getCurrentPage());
        assertTrue(shown().contains("Alpha5"));
    }

    @Test
    public void aRecycledPageKeepsItsTextWhenAnEarlierLoaderEndsLate() throws Exception {
        open();
        java.util.concurrent.CountDownLatch late = new java.util.concurrent.CountDownLatch(1);
        app.pageflip.PageAdapter adapter = new app.pageflip.PageAdapter(a, d);
        java.lang.reflect.Field items = app.pageflip.PageAdapter.class.getDeclaredField("items");
        items.setAccessible(true);
        // The adapter's private items list is swapped for one whose get(0) blocks off the main
        // thread until the latch opens, so a background load of page 0 stalls.
        items.set(adapter, new java.util.ArrayList<Object>(d.pageTexts) {
            @Override
            public Object get(int i) {
                try {
                    if (i == 0 && Looper.myLooper() != Looper.getMainLooper()) late.await();
                } catch (InterruptedException e) {
                }
                return super.get(i);
            }
        });
        View view = adapter.getView(0, null, new FrameLayout(a));
        // The view built for page 0 is reused for page 2 while page 0's load is still stuck.
        adapter.getView(2, view, new FrameLayout(a));
        TextView shown = view.findViewById(R.id.text);
        waitFor(() -> shown.getText().length() > 0);
        // Only once page 2 shows is page 0's load let finish; it must not overwrite the recycled
        // view.
        late.countDown();
        idle(500);
        // Hair spaces and direction marks added for display are stripped before comparing.
        assertEquals(text(2), shown.getText().toString().replaceAll("[\u200A\u200E\u200F]", ""));
    }

    @Test
    public void tapsTurnOrToggleBarsAndTheSeekBarJumps() throws Exception {
        open();
        idle(2000);
        a.onBackPressed();
        open();
        View top = a.findViewById(R.id.top_bar);
        // The bars show right after opening and hide by themselves within 2 s.
        assertEquals(View.VISIBLE, top.getVisibility());
        idle(2000);
        assertEquals(View.GONE, top.getVisibility());
        tap(450);
        SeekBar bar = a.findViewById(R.id.page_navigator);
        assertEquals(1, d.getCurrentPage());
        assertEquals(LABEL + d.getPageCount() + "/2", label());
        assertEquals(1, bar.getProgress());
        // The page is saved under the book title plus "_page".
        assertEquals(1, PrefsHelper.getInt("Test Book_page", -1));
        tap(40);
        assertEquals(0, d.getCurrentPage());
        tap(240);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_bar).getVisibility());
        tap(240);
        assertEquals(View.GONE, top.getVisibility());
        tap(240);
        // Dragging the seek bar shows a hover with the dragged page's chapter and its one-based
        // number.
        touch(bar, MotionEvent.ACTION_DOWN, 150, 10);
        touch(bar, MotionEvent.ACTION_MOVE, 140, 10);
        TextView hover = a.findViewById(R.id.hover_pagenum);
        assertEquals("Beta\n" + (bar.getProgress() + 1), hover.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 140, 10);
        idle(300);
        // Letting go jumps to the dragged page and hides the hover.
        assertEquals(bar.getProgress(), d.getCurrentPage());
        assertEquals(View.GONE, hover.getVisibility());
    }

    int icon() {
        // The drawable's source resource id tells which bookmark icon is shown.
        return shadowOf(((ImageView) a.findViewById(R.id.add_bookmarks)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bookmarksAreAddedListedOpenedAndKeptPerBook() throws Exception {
        open();
        click(R.id.add_bookmarks);
        assertEquals(R.drawable.remove_bookmark, icon());
        // A book's bookmarks are kept as a string under its title plus "_bookmarks", here page
        // index 0.
        assertEquals("0", PrefsHelper.getString("Test Book_bookmarks", ""));
        tap(450);
        // The icon follows the current page: page 1 has no bookmark.
        assertEquals(R.drawable.add_bookmark, icon());
        a.jumpToPage(5);
        click(R.id.add_bookmarks);
        // Page 5 is an ad page, which refuses a bookmark with a toast.
        assertEquals(c.getString(R.string.bookmark_fail_alert), ShadowToast.getTextOfLatestToast());
        click(R.id.recording);
        ListView list = dialogList();
        assertEquals(1, list.getAdapter().getCount());
        // A row shows the label prefix and the one-based page.
        assertEquals(LABEL + "1", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle(300);
        assertEquals(0, d.getCurrentPage());
        assertEquals(R.drawable.remove_bookmark, icon());
        click(R.id.add_bookmarks);
        // The "x" default shows that removing the only bookmark leaves an empty string rather than
        // no key.
        assertEquals("", PrefsHelper.getString("Test Book_bookmarks", "x"));
        click(R.id.add_bookmarks);
        a.onBackPressed();
        open();
        // The re-added bookmark survives closing and reopening.
        assertEquals(R.drawable.remove_bookmark, icon());
    }

    @Test
    public void theIndexJumpsToAChapter() throws Exception {
        open();
        click(R.id.index);
        ListView list = dialogList();
        // The index lists chapter names in book order.
        assertEquals("Gamma", list.getAdapter().getItem(2));
        list.performItemClick(null, 2, 2);
        idle(300);
        assertEquals(9, d.getCurrentPage());
        assertTrue(shown().contains("Gamma0"));
    }

    @Test
    public void searchListsMatchesAndJumpsToTheHighlightedWord() throws Exception {
        open();
        menu(1);
        // Search runs in a dialog fragment; its button, field and result list are found by type in
        // its window.
        View root = ((DialogFragment) a.getFragmentManager().findFragmentByTag("fragment_search")).getDialog().getWindow().getDecorView();
        ImageButton go = find(root, ImageButton.class);
        go.performClick();
        assertEquals(c.getString(R.string.search_empty_error), ShadowToast.getTextOfLatestToast());
        find(root, EditText.class).setText("Omega");
        go.performClick();
        assertEquals(c.getString(R.string.no_match_found), ShadowToast.getTextOfLatestToast());
        find(root, EditText.class).setText("Gamma4 one");
        go.performClick();
        ListView results = find(root, ListView.class);
        assertEquals(1, results.getAdapter().getCount());
        // A result reads the one-based page, two spaces, then its text; "Gamma4 one" spans two
        // words and sits on page index 10.
        assertTrue(results.getAdapter().getItem(0).toString().startsWith("11  Gamma4 one two"));
        results.performItemClick(null, 0, 0);
        idle(200);
        assertEquals(10, d.getCurrentPage());
        Spanned shown = (Spanned) ((TextView) page().findViewById(R.id.text)).getText();
        // The match is marked by a background span covering the query once hair spaces are
        // dropped.
        BackgroundColorSpan mark = shown.getSpans(0, shown.length(), BackgroundColorSpan.class)[0];
        assertEquals("Gamma4 one", shown.subSequence(shown.getSpanStart(mark), shown.getSpanEnd(mark)).toString().replace("\u200A", ""));
    }

    @Test
    public void colourModeIsPreviewedAppliedWithDoneAndRevertedWithout() throws Exception {
        open();
        View top = a.findViewById(R.id.top_bar);
        // Colour choices 1 and 4 map to these backgrounds.
        int white = c.getColor(R.color.page_background_1), night = c.getColor(R.color.page_background_4);
        Dialog sheet = settings(R.id.color_night);
        // Night is previewed on the top bar at once, before Done.
        assertEquals(night, color(top));
        done(sheet);
        // Done stores 4 under DEFAULT_COLOR and paints the pages too.
        assertEquals(4, PrefsHelper.getInt("DEFAULT_COLOR", 1));
        assertEquals(night, color(page()));
        sheet = settings(R.id.color_default);
        assertEquals(white, color(top));
        // Cancelling restores the applied colour and leaves the stored one.
        sheet.cancel();
        idle(300);
        assertEquals(night, color(top));
        assertEquals(4, PrefsHelper.getInt("DEFAULT_COLOR", 1));
    }

    @Test
    public void fontSizeStepsArePreviewedThenRelaidAtTheSameText() throws Exception {
        open();
        a.jumpToPage(6);
        Dialog sheet = settings(R.id.font_dec, R.id.font_dec, R.id.font_dec, R.id.font_dec, R.id.font_dec, R.id.font_dec);
        // Six steps down read 15.0.
        assertEquals("15.0", ((TextView) sheet.findViewById(R.id.font_size)).getText().toString());
        sheet.cancel();
        idle(300);
        sheet = settings(R.id.font_inc, R.id.font_inc, R.id.font_inc);
        // Cancel dropped those steps, so three steps up from 20.0 read 23.0.
        assertEquals("23.0", ((TextView) sheet.findViewById(R.id.font_size)).getText().toString());
        TextView preview = a.findViewById(R.id.font_check);
        assertEquals(View.VISIBLE, preview.getVisibility());
        Spanned previewed = (Spanned) preview.getText();
        // The preview scales its text by 23 / 20 = 1.15 through a RelativeSizeSpan.
        assertEquals(1.15f, previewed.getSpans(0, previewed.length(), RelativeSizeSpan.class)[0].getSizeChange(), 0.001);
        done(sheet);
        assertEquals(View.GONE, preview.getVisibility());
        // Done relays every page with that span and stores the offset 1.15 - 1 = 0.15.
        assertEquals(1.15f, ((Spanned) d.pageTexts.get(0)).getSpans(0, 1, RelativeSizeSpan.class)[0].getSizeChange(), 0.001);
        // The relaid current page still holds Beta3's paragraph, so the reading place is kept
        // across the size change.
        assertTrue(text(d.getCurrentPage()).contains("Beta3 one"));
        assertEquals(0.15f, PrefsHelper.getFloat("FONTSIZEOFFSET", 0), 0.001);
        // Images keep their size when the font grows.
        assertEquals(60, ((ImageItem) BookActivity.imageItems.get("1")).bitmap.getWidth());
        // The default button resets to 20.0, an offset of 0 and a span of 1.
        assertEquals("20.0", ((TextView) settings(R.id.default_font, R.id.done_button).findViewById(R.id.font_size)).getText().toString());
        assertEquals(0, PrefsHelper.getFloat("FONTSIZEOFFSET", 1), 0.001);
        assertEquals(1, ((Spanned) d.pageTexts.get(0)).getSpans(0, 1, RelativeSizeSpan.class)[0].getSizeChange(), 0.001);
    }

    @Test
    public void aRelayoutOnTheAdPageThatEndsTheBookOpensThePageBefore() throws Exception {
        String html = "<div>";
        // Thirteen short paragraphs give a book whose last page is an ad.
        for (int i = 0; i < 13; i++) html += "<p>P" + i + " one two three four five six seven eight nine ten.</p>";
        Files.writeString(new File(c.getFilesDir(), "books/tb/tb.html").toPath(), html + "</div>");
        open();
        a.jumpToPage(d.getPageCount() - 1);
        assertEquals("ad", text(d.getCurrentPage()));
        settings(R.id.font_inc, R.id.done_button);
        // The relaid current page is the one before the ad, ending with the last paragraph.
        assertTrue(text(d.getCurrentPage()).endsWith("P12 one two three four five six seven eight nine ten.\n"));
    }

    @Test
    public void fontsComeFromTheAssetsOrAGrantedFolder() throws Exception {
        open();
        Dialog sheet = settings();
        Spinner fonts = sheet.findViewById(R.id.spinner);
        // Three entries before any folder font is found.
        assertEquals(3, fonts.getAdapter().getCount());
        fonts.setSelection(1);
        idle(300);
        done(sheet);
        // Entry 1 with Done stores the shipped asset path and sets that typeface on the page text.
        assertEquals("fonts/PDMS_Saleem_ACQuranFont_shipped.ttf", PrefsHelper.getString(FontManager.currentFontKey, ""));
        assertSame(FontManager.getInstance().getTypeface(), ((TextView) page().findViewById(R.id.text)).getTypeface());
        fonts = (sheet = settings()).findViewById(R.id.spinner);
        fonts.setSelection(2);
        idle(300);
        // Entry 2 needs storage access, so the activity asks with request code 124.
        assertEquals(124, shadowOf(a).getLastRequestedPermission().requestCode);
        File mine = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mine.ttf");
        File other = new File(Environment.getExternalStorageDirectory(), "KFonts/Other.ttf");
        for (File font : new File[]{mine, other}) {
            font.getParentFile().mkdirs();
            // One shipped font is copied into Downloads and into a KFonts folder for the picker.
            Files.copy(new File("src/main/assets/fonts/PDMS_NafeesJauharShip.ttf").toPath(), font.toPath());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is fed back by hand, after which the Downloads font fills entry 2.
        a.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Mine.ttf", fonts.getAdapter().getItem(2));
        fonts.setSelection(3);
        idle(300);
        Intent picked = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AKFonts"));
        // Entry 3 starts a folder picker; returning a tree URI for KFonts puts Other.ttf there.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertEquals("Other.ttf", fonts.getAdapter().getItem(3));
        fonts.setSelection(3);
        idle(300);
        done(sheet);
        // A folder font is stored by its absolute path.
        assertEquals(other.getAbsolutePath(), PrefsHelper.getString(FontManager.currentFontKey, ""));
    }

    @Test
    public void brightnessAndOrientationAreAppliedAndKept() throws Exception {
        open();
        a.jumpToPage(4);
        Dialog sheet = settings(R.id.landscape);
        ((SeekBar) sheet.findViewById(R.id.brightness_bar)).setProgress(40);
        // A bar value of 40 becomes window brightness 0.4 at once.
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001);
        done(sheet);
        // 0 is the platform's landscape orientation constant.
        assertEquals(0, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        ctl.configurationChange();
        relaid();
        // After the rotation is simulated and relaid, the current page still starts with Beta0, as
        // page 4 did.
        assertTrue(text(d.getCurrentPage()).startsWith("Beta0"));
        a.onBackPressed();
        open();
        // Orientation and brightness both come back on reopening.
        assertEquals(0, a.getRequestedOrientation());
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void adPagesShowTheNativeAdOrThePlaceholderWithItsInstallButton() throws Exception {
        open();
        a.jumpToPage(5);
        // On an ad page the text view is gone and the ad frame holds a NativeAdView.
        assertEquals(View.GONE, page().findViewById(R.id.text).getVisibility());
        assertTrue(find(page().findViewById(R.id.frame), NativeAdView.class) != null);
        // With no ad loaded, ad page 11 shows the placeholder, whose install button opens the
        // store listing.
        NativeAdManager.setLoaded(false);
        a.jumpToPage(11);
        assertEquals(View.VISIBLE, page().findViewById(R.id.placeholder_relative_layout).getVisibility());
        page().findViewById(R.id.install_button).performClick();
        assertEquals("market://details?id=com.example.readerapp", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareBookOffersTheBooksLink() throws Exception {
        open();
        menu(0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The shared text carries the book's folder id tb inside an encoded link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("link=https%3A%2F%2Fa.reader.example%3FBOOK_UID%3Dtb"));
    }

    @Test
    public void backShowsTheInterstitialAtMostOnceAMinuteAndTheBookResumes() throws Exception {
        open();
        a.jumpToPage(6);
        settings(R.id.font_inc, R.id.font_inc, R.id.done_button);
        // The first 12 characters of the current page mark where reading should resume.
        String words = text(d.getCurrentPage()).trim().substring(0, 12);
        a.onBackPressed();
        // This back finishes without an interstitial.
        assertFalse(BookActivity.interstitialShowing);
        assertTrue(a.isFinishing());
        // LAST_SHOWN is moved back 61 s, just over the minute, so the next back shows one.
        PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis() - 61000));
        open();
        assertTrue(text(d.getCurrentPage()).contains(words));
        a.onBackPressed();
        // The interstitial holds the activity open until it closes.
        assertTrue(BookActivity.interstitialShowing);
        assertFalse(a.isFinishing());
        idle(300);
        assertFalse(BookActivity.interstitialShowing);
        assertTrue(a.isFinishing());
        // Closing it records a fresh LAST_SHOWN, within 5 s of now.
        assertTrue(Long.parseLong(PrefsHelper.getString("LAST_SHOWN", "")) > System.currentTimeMillis() - 5000);
        open();
        // The top bar's back button follows the same rule, and one was just shown.
        click(R.id.back);
        assertFalse(BookActivity.interstitialShowing);
        assertTrue(a.isFinishing());
        // back again while the ad loads: the book is released once and still resumes
        PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis() - 61000));
        open();
        a.jumpToPage(6);
        words = text(d.getCurrentPage()).trim().substring(0, 12);
        a.onBackPressed();
        a.onBackPressed();
        idle(300);
        open();
        assertTrue(text(d.getCurrentPage()).contains(words));
    }

    @Test
    public void theAnchorExtraOpensTheBookAtThatChapter() throws Exception {
        open(new Intent(c, BookActivity.class).putExtra("Anchor", "Beta"));
        idle(500);
        // Beta starts at page 4.
        assertEquals(4, d.getCurrentPage());
    }

    @Test
    public void aBookWithoutTextShowsTheParsingErrorAndCloses() throws Exception {
        // A book with only an anchor has no text to lay out.
        Files.writeString(new File(c.getFilesDir(), "books/tb/tb.html").toPath(), "<div><a name=\"x\">X</a></div>");
        open();
        androidx.appcompat.app.AlertDialog error = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Book Parsing Error\nkindly update your book.", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Confirming the error closes the activity.
        error.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(a.isFinishing());
    }
}
