/*
 * Shows a book: onCreate parses the book's HTML into segments, and a background thread lays the
 * text out with StaticLayout into screen-sized pages in the shared BookData, with an "ad" page
 * after every five text pages and chapter start pages recorded. The main thread then attaches one
 * of three page views picked by the BOOKANIMATION preference, whose callbacks keep the current
 * page, seek bar, label and bookmark icon in step. Font changes and rotations rerun the layout
 * from the current page's text offset. Recordings log the page offset every two seconds; playback
 * replays the log by flipping pages.
 */
package com.zenlator.kitabi.BookModule;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.ads.AnimationUtil;
import app.ads.Constants;
import app.ads.HtmlParser;
import app.ads.ImageItem;
import app.ads.NamedIndex;
import app.ads.NativeAdManager;
import app.ads.PrefsHelper;
import app.ads.StyledTextBuilder;
import app.font.FontManager;
import app.pageflip.EdgeEffectType;
import app.pageflip.PageAdapter;
import app.shelf.Book;
import app.shelf.BookRepository;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.zenlator.kitabi.BookModule.flipview.FlipView;
import com.zenlator.kitabi.R;
import com.zenlator.kitabi.StoreModule.StoreAdapter;
import com.zenlator.kitabi.Utility.ReversedSeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import reader.HtmlSegment;
import reader.PageAnimator;
import reader.PageNavigationListener;
import reader.PageViewAdapter;

import bookmark.BookmarkManager;
import bookmark.BookmarksDialog;

import recording.RecordedSegment;
import recording.RecordingListener;
import recording.RecordingsDialog;

import contents.IndexDialog;
import contents.IndexListener;

import search.SearchDialog;

/**
 * Acts as the listener for the index, settings, flip view, bookmark, page navigation and recording
 * callbacks, so those components call back into this activity directly.
 */
public class BookActivity extends AppCompatActivity implements IndexListener, BookSettingsDialog.BookSettingsListener, FlipView.OnFlipListener, FlipView.OnOverFlipListener, BookmarkManager.BookmarkListener, PageNavigationListener, RecordingListener {

    /**
     * Decoded images by page, keyed by the page index as a string: handleImageMarker uses the page
     * count at that moment, which is the index the next added page receives. layoutBook rebuilds
     * it and restartFrom empties it.
     */
    public static Map imageItems;
    /**
     * Start page index of each chapter anchor, appended by buildPages in reading order;
     * scrollToAnchor reads it by the position of the matching title in chapterTitles.
     */
    public static ArrayList chapterPages;
    public static LinearLayout topBar;
    public static LinearLayout bottomBar;
    public static Button buyNowButton;
    /**
     * Preference key formed from the book title plus "_bookmarks", set in onCreate for each opened
     * book.
     */
    public static String bookmarksKey;
    /**
     * Preference key, title plus "_page", under which every page change stores the current
     * zero-based page index.
     */
    public static String pageKey;
    /**
     * The four arrays are parallel palettes indexed by color mode minus one: the DEFAULT_COLOR
     * preference and colorId values run from 1 to 4, so mode 3 picks page_foreground_3 at index 2.
     */
    public static int[] foregroundColors = new int[]{
            R.color.page_foreground_1, R.color.page_foreground_2,
            R.color.page_foreground_3, R.color.page_foreground_4
    };
    public static int[] backgroundColors = new int[]{
            R.color.page_background_1, R.color.page_background_2,
            R.color.page_background_3, R.color.page_background_4
    };
    public static int[] iconColors = new int[]{
            R.color.page_icon_1, R.color.page_icon_2,
            R.color.page_icon_3, R.color.page_icon_4
    };
    public static int[] textColors = new int[]{
            R.color.text_color_1, R.color.text_color_2,
            R.color.text_color_3, R.color.text_color_4
    };
    public static ArrayList pendingItems = new ArrayList();
    /**
     * True from the start of an interstitial load until the ad is dismissed, fails to show or
     * fails to load; back handling checks it so a second ad is not requested meanwhile.
     */
    public static boolean interstitialShowing = false;
    /**
     * Null means no query; showSettings fills it with the current page's three-word preview.
     */
    private static CharSequence searchQuery;
    /**
     * Usable page size in pixels, set by layoutBook before pagination and read by
     * handleImageMarker and paginate to scale images.
     */
    private static int pageWidth;
    private static int pageHeight;
    private static TextPaint pagePaint;
    /**
     * True from onCreate until the first layout's delayed UI step finishes; it selects the cover
     * splash over the loading dialog and the one-time font offset.
     */
    boolean firstLoad;
    /**
     * Non-null only while a recording runs; RecordingTicker and stopRecording test it.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null only during playback; AdvanceTicker and the back button test it.
     */
    private MediaPlayer mediaPlayer = null;

    private InterstitialAd interstitialAd;
    /**
     * Layout parameters of the current paginate call, kept so handlePageBreak can measure text
     * with the same width, paint and spacing.
     */
    private int layoutWidth;
    private int layoutHeight;
    private TextPaint layoutPaint;
    private float spacingMultiplier;
    private float spacingAdd;
    private boolean includePad;
    private CharSequence layoutText;
    /**
     * Outputs of handlePageBreak: the marker's index in the cut, -1 when absent, and how many
     * lines the text before it occupies.
     */
    private int pageBreakIndex;
    private int pageBreakLines;
    private ArrayList chapterTitles;
    AlertDialog.Builder errorBuilder;
    private ImageView indexButton;
    private ImageView bookmarkButton;
    private ImageView settingsButton;
    private ImageView bookmarkListButton;
    private ImageView overflowButton;
    private ImageView backButton;
    private ReversedSeekBar pageSeekBar;
    private TextView pageNumberView;
    /**
     * seekProgress holds the seek bar's last value; seeking is true between touch start and
     * release, so hover text only shows while dragging.
     */
    private int seekProgress;
    private boolean seeking;
    private Thread loadThread;
    /**
     * Overlay TextView that previews font, color and size changes on the current page; redrawPage
     * hides it and saveReadingState shows it.
     */
    private TextView fontCheck;
    /**
     * Off-screen TextView inflated from the page layout; its paint, with the book typeface and
     * sizes set in layoutBook, measures all pagination.
     */
    private TextView measureView;
    private ListView pageList;
    private Typeface bookTypeface;
    private ImageView loadingBackground;
    private AlertDialog loadingDialog;
    /**
     * Set by onOrientationChanged so onConfigurationChanged reloads the book; cleared when that
     * reload's dialog is dismissed.
     */
    private boolean rotating;
    /**
     * Entries parsed from a recording log during playback, each pairing elapsed time with a text
     * offset; AdvanceTicker consumes them from the front.
     */
    private ArrayList<RecordedSegment> recordedSegments;
    private String recordingPath;
    /**
     * Text log built by RecordingTicker as "elapsed$offset$$" records and written beside the audio
     * file by writeRecordingLog; recordingStart is the recording's start time in milliseconds, 0
     * when stopped.
     */
    private String recordingLog;
    private long recordingStart;
    private Handler timerHandler;
    /**
     * Image paths in segment order for handleImageMarker; releaseBook sets it to null, which marks
     * the book as released.
     */
    public LinkedList imageQueue = new LinkedList();
    /**
     * Preference key, "PAGECHARCOUNT" plus the title, holding the text offset of the last page
     * read; startLoading reads it to reopen there.
     */
    private String pageCharCountKey = "";
    private PageAnimator pageAnimator;
    private PageAdapter pageAdapter;
    private PageViewAdapter viewPagerAdapter;
    private FlipView flipView;
    private ViewPager horizontalPager;
    private FontManager fontManager;
    private BookmarkManager bookmarks;
    private BookSettingsDialog settingsDialog;
    private SearchDialog searchDialog;
    /**
     * Text pages added since the last ad page; emitPage resets it to 0 when it inserts one, and
     * layoutBook resets it before each layout.
     */
    private int pagesSinceAd = 0;
    /**
     * Copy of the ANIMATIONINDICATOR preference read in onAnimationChanged; the swipe hint plays
     * only when it is false.
     */
    private boolean showSwipeIndicator = true;
    private Handler advanceHandler;
    private ImageView swipeIndicator;
    /**
     * Whether the record menu item is in its recording state; the menu handler flips it after each
     * start or stop attempt.
     */
    private boolean recordingActive = false;
    private TextView hoverText;
    private TextView recordingLabel;
    /**
     * Chapter title from the "Anchor" intent extra; after the first load the book jumps to that
     * chapter.
     */
    public String anchor = "";
    /**
     * Text offset to reopen at after a reload, set by restartFrom; 0 tells startLoading to use the
     * saved offset instead.
     */
    private int startOffset;
    /**
     * Scaled height of the image found by the last handleImageMarker call, or 0 when the cut had
     * no image marker.
     */
    private int imageHeight;
    /**
     * Merged segments used by every layout, whose fontSize values addFontOffset changes in place;
     * rawSegments holds the parser's unmerged list.
     */
    private ArrayList segments;
    private ArrayList rawSegments;
    /**
     * Number of text pages between ad pages.
     */
    private int adInterval;
    /**
     * From the "continueReading" intent extra; when true, the first load keeps the saved position
     * and skips the anchor jump.
     */
    private boolean continueReading;
    /**
     * Shared BookData instance holding page texts, full text, chapters and the current page,
     * handed to the page adapters as well.
     */
    private BookData bookData;

    private NativeAdManager adManager;

    public static int getPageWidth() {
        return pageWidth;
    }

    public static void setPagePaint(TextPaint paint) {
        pagePaint = paint;
    }

    public static TextPaint getPagePaint() {
        return pagePaint;
    }

    public static CharSequence getSearchQuery() {
        return searchQuery;
    }

    public static void setSearchQuery(CharSequence query) {
        searchQuery = query;
    }

    /**
     * Only null counts as no query; an empty query still returns true.
     */
    public static boolean hasSearchQuery() {
        return searchQuery != null;
    }

    public static void clearSearchQuery() {
        searchQuery = null;
    }

    /**
     * Starts a layout pass: shows the cover or a loading dialog, runs layoutBook on loadThread,
     * then posts the view updates to the main thread. It serves the first load, font changes and
     * rotations.
     */
    private void startLoading() {
        if (firstLoad) {
            loadingBackground.setImageBitmap(BookRepository.getInstance().getCurrentBook().cover);
            loadingBackground.setVisibility(View.VISIBLE);
        } else {
            // A dialog that is already showing means a reload is under way, so this call returns
            // without starting a second thread.
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    return;
                } else {
                    showLoadingDialog();
                }
            } else {
                showLoadingDialog();
            }
        }

        // On a reload, the start offset is taken from the current page's text so the new layout
        // reopens at the same place. An ad page is stepped over to the page after it, or to the
        // one before it when the ad page ends the book.
        if (!firstLoad) {
            int currentPage = bookData.getCurrentPage();
            // For example, with 12 pages an ad at index 5 becomes 6, while an ad at index 11
            // becomes 10.
            if (isAdPage(currentPage))
                currentPage += currentPage + 1 < bookData.getPageCount() ? 1 : -1;

            restartFrom((CharSequence) bookData.pageTexts.get(currentPage));
        }

        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The saved offset is applied only on the first load, because addFontOffset
                // changes the segments in place and they persist across reloads, so repeating it
                // would add the offset again each time.
                float fontScale = PrefsHelper.getFloat("FONTSIZEOFFSET", 0);

                if (fontScale != 0) {
                    if (firstLoad) {
                        addFontOffset(fontScale);
                    }
                }
                // Ad spacing by page view: 5 for the flip view (0) and the pager (1), 10 for the
                // list (2); any other value keeps the current spacing.
                int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
                switch (animationType) {
                    case 0: {
                        BookActivity.this.adInterval = 5;
                        break;
                    }
                    case 1: {
                        BookActivity.this.adInterval = 5;
                        break;
                    }
                    case 2: {
                        BookActivity.this.adInterval = 10;
                        break;
                    }
                }

                // Layout errors are only printed; the load goes on with whatever pages were added
                // before the failure.
                try {
                    layoutBook();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int currentIndex = 0;

                try {
                    // A reload reopens at restartFrom's offset; a first load uses the offset saved
                    // under pageCharCountKey, 0 when none was saved. An ad page found there is
                    // replaced by the page before it.
                    if (startOffset != 0) {
                        currentIndex = bookData.pageForOffset(startOffset);
                    } else {
                        currentIndex = bookData.pageForOffset(PrefsHelper.getInt(pageCharCountKey, 0));
                    }
                    if (isAdPage(currentIndex)) {
                        currentIndex -= 1;

                    }
                } catch (Exception ex) {
                    // Any failure while finding the page shows a dialog whose button finishes the
                    // activity; currentIndex stays 0 and the steps below still run.
                    errorBuilder = new AlertDialog.Builder(BookActivity.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorBuilder.setMessage("Book Parsing Error\nkindly update your book.");
                            errorBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                            errorBuilder.create().show();
                        }
                    });
                }

                // The chosen index is saved and made current before the UI step, and bookmarks are
                // loaded so the icon state is correct.
                PrefsHelper.putInt(pageKey, currentIndex);
                bookData.setCurrentPage(currentIndex);
                bookmarks.load();

                final int pageIndex = currentIndex;
                // Views must be changed on the main thread, so everything that touches them is
                // posted there from loadThread.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        applyDefaultColors();

                        // Hides the font preview overlay now that the new pages exist.
                        redrawPage();
                        updateBookmarkIcon(pageIndex);
                        // Max is the count minus one so progress equals the zero-based page index;
                        // 120 pages give a range of 0 to 119.
                        pageSeekBar.setMax(bookData.pageTexts.size() - 1);
                        pageSeekBar.setProgress(pageIndex);
                        hoverText.setVisibility(View.VISIBLE);
                        hoverText.setVisibility(View.GONE);
                        // The label is a fixed prefix, the page count, a slash and the one-based
                        // page: index 0 of 120 pages shows 120/1 after the prefix.
                        pageNumberView.setText("\u0635\u0641\u062d\u06c1  " + bookData.getPageCount() + "/" + (pageIndex + 1));
                        // After 100 ms onAnimationChanged attaches the page view. A first load
                        // then fades the cover, clears firstLoad and jumps to the intent's chapter
                        // anchor unless continueReading is set; a reload dismisses its dialog and
                        // ends the rotation state.
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onAnimationChanged();
                                if (firstLoad) {
                                    AnimationUtil.fadeOutView(loadingBackground);
                                    findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                                    showSwipeIndicator = false;
                                    firstLoad = false;
                                    if (!continueReading) {
                                        scheduleAnchorScroll();
                                        continueReading = true;
                                    }
                                } else {
                                    loadingDialog.dismiss();
                                    rotating = false;
                                }
                            }
                        }, 100);

                        // With a search query set, the user is told when the reopened page does
                        // not contain it.
                        if (hasSearchQuery()) {
                            warnIfWordMissing();
                        }
                    }
                });
            }
        });
        loadThread.start();
    }

    /**
     * Shows the remove icon on a bookmarked page and the add icon otherwise; page changes call it
     * with the new index.
     */
    private void updateBookmarkIcon(int index) {
        if (bookmarks.isBookmarked(index)) {
            bookmarkButton.setImageDrawable(getResources().getDrawable(R.drawable.remove_bookmark));
        } else {
            bookmarkButton.setImageDrawable(getResources().getDrawable(R.drawable.add_bookmark));
        }
    }

    /**
     * Saves the reading position as the text offset of the current page's first three words (of
     * the page before, for an ad page), resets BookData and stops loadThread.
     */
    private void releaseBook() {
        // A back press while the interstitial was loading has released the book already; the
        // ad's callbacks then find the queue gone and leave the saved offset alone.
        if (imageQueue == null) {
            return;
        }

        PrefsHelper.putInt(pageCharCountKey, bookData.indexOfText(getPagePreview(bookData.getCurrentPage())));
        bookData.reset();

        // Nulling the queue is the released mark that the check above tests.
        imageQueue = null;

        BookActivity.clearSearchQuery();
        loadThread.interrupt();
    }

    /**
     * Writes recordingLog to the audio path minus its four-character ".m4a" suffix, the same path
     * loadRecording reads, so "…-1532-T.m4a" gives "…-1532-T". An existing file is overwritten.
     */
    private void writeRecordingLog() {
        File recLog = new File(recordingPath.substring(0, recordingPath.length() - 4));
        try {
            recLog.createNewFile();
            FileOutputStream stream = new FileOutputStream(recLog);
            stream.write(recordingLog.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an interstitial and shows it as soon as it arrives. Whether it is dismissed or fails
     * to show, the time is stored, the book is released and the activity finishes; if it fails to
     * load, the activity closes at once.
     */
    private void showInterstitial() {
        interstitialShowing = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getResources().getString(R.string.InterstitialID), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;

                        if (interstitialAd != null) {
                            interstitialAd.show(BookActivity.this);
                        }
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // The LAST_SHOWN time stored below starts the one-minute gap that
                                // shouldShowAd checks.
                                interstitialAd = null;
                                interstitialShowing = false;
                                // Set the ad reference to null so you don't show the ad a second time.
                                PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis()));
                                releaseBook();
                                finish();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                                interstitialShowing = false;
                                // Set the ad reference to null so you don't show the ad a second time.
                                PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis()));

                                releaseBook();
                                finish();
                            }

                            @Override
                            public void onAdImpression() {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                        interstitialShowing = false;
                        // The base class's back handling runs here, bypassing this class's
                        // onBackPressed so no new ad load starts; the cover is shown while the
                        // screen closes.
                        BookActivity.super.onBackPressed();
                        releaseBook();
                        loadingBackground.setVisibility(View.VISIBLE);
                        supportFinishAfterTransition();
                    }
                }
        );


    }

    /**
     * Spreads a run of records sharing one offset toward the next distinct offset. The run
     * start..end gets interval = (next offset − run offset) / gap, and the k-th record after start
     * moves by k×interval − (k−1). Example: offset 1000 at indexes 2..4 with 1100 next gives gap 2
     * and interval 50, so the run becomes 1000, 1050, 1099. The last run uses 16 per step, or the
     * span to the end of the text when its page is the book's last.
     */
    private void distributeOffsets(int start, int end, boolean isLast) {
        int gap = end - start;
        int interval = 0;
        if (!isLast) {
            interval = recordedSegments.get(end + 1).getOffset() - recordedSegments.get(start).getOffset();
        } else {
            int pageIndex = bookData.pageForOffset(recordedSegments.get(end).getOffset());
            if (pageIndex != bookData.getPageCount() - 1) {
                interval = 16 * gap;
            } else {
                interval = bookData.length() - recordedSegments.get(start).getOffset();
            }
        }
        // Callers only pass runs where end − start is at least 2, so the division never sees 0.
        interval = interval / gap;
        int shift = interval;
        for (int i = start + 1; i <= end; i++) {
            recordedSegments.get(i).setOffset(recordedSegments.get(i).getOffset() + shift);
            shift += (interval - 1);
        }
    }

    /**
     * Returns the page's first three space-separated words, taken from the previous page for an ad
     * page; pages with fewer than three words give an empty preview. releaseBook and showSettings
     * use it to find the same place again after the layout changes.
     */
    private CharSequence getPagePreview(int pageIndex) {
        if (isAdPage(pageIndex)) {
            pageIndex -= 1;
        }
        String[] words = TextUtils.split(((CharSequence) bookData.pageTexts.get(pageIndex)).toString(), " ");
        if (words.length < 3) {
            return "";
        }
        return TextUtils.concat(words[0], " ", words[1], " ", words[2]);
    }

    /**
     * Builds book folder/title-subtitle-offset-millis.m4a, where offset is the current page's text
     * offset. Hyphens in title and subtitle become spaces, so '-' only separates the four fields.
     */
    private String newRecordingPath() {
        CharSequence currentPage = (CharSequence) bookData.pageTexts.get(bookData.getCurrentPage());
        int offset = bookData.indexOfText(currentPage);
        String path = bookData.path + "/" + bookData.title.replace('-', ' ');
        path += "-" + bookData.subtitle.replace('-', ' ');
        path += "-" + offset;
        path += "-" + new Date().getTime() + ".m4a";
        path.replace("\n", "");
        return path;
    }

    /**
     * Returns the next image path with its decoded bitmap. The head is removed only while more
     * than one path remains, so once the list is down to its last path, every further marker
     * reuses that image.
     */
    private PendingImage nextPendingImage() {
        String imagePath = (String) imageQueue.getFirst();
        if (imageQueue.size() > 1) {
            imageQueue.removeFirst();
        }
        PendingImage pendingImage = new PendingImage();
        pendingImage.path = imagePath;
        pendingImage.bitmap = BitmapFactory.decodeFile(bookData.getPath() + "/" + imagePath);
        return pendingImage;
    }

    /**
     * Looks for an image marker in a page cut. If one is found, it takes the next queued image,
     * stores it under the index the next added page will get, and sets imageHeight to the bitmap
     * scaled to page width: a 400×300 bitmap at width 1000 gives 750. The text is returned
     * unchanged; stripImageMarker removes the marker later.
     */
    private CharSequence handleImageMarker(CharSequence originalText) {
        int index = TextUtils.indexOf(originalText, "<&image&>");
        // Reset first so a cut without a marker leaves 0, which paginate reads as no image.
        imageHeight = 0;
        if (index != -1) {
            ImageItem imageItem = new ImageItem();
            PendingImage pendingImage = nextPendingImage();
            imageItem.bitmap = pendingImage.bitmap;
            imageItems.put("" + bookData.pageTexts.size(), imageItem);
            imageHeight = (pageWidth * imageItem.bitmap.getHeight()) / imageItem.bitmap.getWidth();
        }
        return originalText;
    }

    /**
     * When a break marker is present, the text before it is emitted as its own page and its line
     * count is stored in pageBreakLines. The rest, after the 8-character marker and the one
     * character that follows it (as in paginate's skip), is returned.
     * pageBreakIndex is -1 when there is no marker.
     */
    private CharSequence handlePageBreak(CharSequence originalText) {
        int index = TextUtils.indexOf(originalText, "<&pgbr&>");
        pageBreakIndex = index;
        if (index != -1) {
            CharSequence beforeText = originalText.subSequence(0, index);
            emitPage(beforeText);
            // Measured with the same width, paint and spacing as paginate's layout, so the count
            // matches the lines this text used there.
            StaticLayout layout = new StaticLayout(beforeText, layoutPaint, layoutWidth - 24,
                    Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, includePad);
            pageBreakLines = layout.getLineCount();
            originalText = originalText.subSequence(index + 9, originalText.length());
        }
        return originalText;
    }

    private boolean hasPageBreak(CharSequence originalText) {
        return TextUtils.indexOf(originalText, "<&pgbr&>") != -1;
    }

    /**
     * Adds a page and its text. Text of length 0 or 1 is dropped and does not count toward ad
     * spacing.
     */
    private void emitPage(CharSequence currentText) {
        // This sets the spacing to 5 on every call, so an ad page follows every fifth page.
        adInterval = 5;

        // The length check drops empty and one-character cuts, so they neither form a page nor
        // count toward ad spacing.
        if (currentText.length() > 1) {
            bookData.addPage(currentText);
            bookData.appendText(currentText);
            pagesSinceAd = pagesSinceAd + 1;
        }
        // Example: after five kept pages at indexes 0 to 4 the count reaches 5 and resets, and
        // index 5 becomes the ad page whose text "ad" isAdPage matches.
        if (pagesSinceAd == adInterval) {
            pagesSinceAd = 0;
            bookData.addPage("ad");
            bookData.appendText("ad");
        }
    }

    // Splits the laid-out text into screen-sized pages, handling image and page-break markers.
    private void paginate(CharSequence text, int width, int height,
                          TextPaint paint, float spacingMult, float spacingAdd, boolean includePadding) {

        // Stored for handlePageBreak, which lays out the text before a break with the same
        // settings.
        layoutText = text;
        layoutWidth = width;
        layoutHeight = height;
        layoutPaint = paint;
        spacingMultiplier = spacingMult;
        this.spacingAdd = spacingAdd;
        this.includePad = includePadding;
        // The layout width is 24 pixels less than the page width; handlePageBreak uses the same
        // inset so line counts agree.
        StaticLayout staticLayout = new StaticLayout(layoutText, layoutPaint,
                layoutWidth - 24, Layout.Alignment.ALIGN_NORMAL,
                spacingMultiplier, this.spacingAdd, includePad);
        int pageLineCount = staticLayout.getLineCount();
        CharSequence fullText = staticLayout.getText();
        // Lines per page come from the average line height plus Constants.defaultTextSize per
        // line: with height 1600, lines averaging 60 and a default of 20, a page holds 1600 / 80 =
        // 20 lines.
        int lineHeight = staticLayout.getHeight() / staticLayout.getLineCount();
        int partLineCount = layoutHeight / ((int) Constants.defaultTextSize + lineHeight);

        int startLine = 0;

        // Each pass cuts one page of partLineCount lines from startLine; when a full page would
        // reach the end, the path below the if takes the remainder and ends the loop.
        while (startLine < pageLineCount) {
            int endLine = startLine + partLineCount;
            if (endLine < pageLineCount) {
                int startOffset = staticLayout.getLineStart(startLine);
                // endLine is made inclusive, so lines startLine to startLine + partLineCount − 1
                // form the cut: 0 to 19 for 20 lines.
                endLine--;
                CharSequence partialText = fullText.subSequence(startOffset, staticLayout.getLineEnd(endLine));
                // Repeats while the rebuilt cut still holds a page break, so several breaks within
                // one screen each produce their own page.
                do {
                    handleImageMarker(partialText);
                    if (imageHeight != 0) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            int imageLineCount = (pageHeight - imageHeight) / lineHeight / 3;
                            int imageStart = staticLayout.getLineStart(startLine);
                            int imageEndLine = startLine + imageLineCount;
                            emitPage(stripImageMarker(fullText.subSequence(imageStart, staticLayout.getLineEnd(imageEndLine))));
                            startLine = imageEndLine + 1;
                            int lastLine = startLine + partLineCount - 1;
                            int maxLine = pageLineCount - 1;
                            if (lastLine > maxLine) {
                                lastLine = maxLine;
                            }
                            partialText = fullText.subSequence(staticLayout.getLineStart(startLine), staticLayout.getLineEnd(lastLine));
                        } else {
                            // In landscape the image gets its own page of two spaces, long enough
                            // to pass emitPage's length check and take the index the image was
                            // stored under; the text waits for the next page.
                            emitPage("  ");
                        }
                        partialText = stripImageMarker(partialText);
                        imageHeight = 0;
                    }
                    // handlePageBreak has already emitted the text before the break; the marker
                    // position then decides where the cut restarts.
                    partialText = handlePageBreak(partialText);
                    int breakIndex = pageBreakIndex;
                    if (breakIndex != -1) {
                        breakIndex += 8;
                        int skip = breakIndex + 1;
                        int nextStartLine = pageBreakLines + startLine;
                        int lastLine = nextStartLine + partLineCount - 1;
                        // The cut is rebuilt from the layout: a full screen after the break, or
                        // the rest of the text when less than a screen is left.
                        partialText = fullText.subSequence(staticLayout.getLineStart(startLine) + skip, staticLayout.getLineEnd(Math.min(lastLine, pageLineCount - 1)));
                        startLine = nextStartLine;
                    }
                } while (hasPageBreak(partialText));
                // The final cut becomes a page and startLine moves a full page on from its current
                // value, which a break may already have advanced.
                emitPage(partialText);
                startLine += partLineCount;
                continue;
            }
            // The remainder path: from startLine to the end of the text, with the same image
            // handling, clamped so no line index passes the last line.
            CharSequence partialText = fullText.subSequence(staticLayout.getLineStart(startLine), fullText.length());
            handleImageMarker(partialText);
            if (imageHeight != 0) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int imageEndLine = (pageHeight - imageHeight) / lineHeight / 3 + startLine;
                    int maxLine = pageLineCount - 1;
                    int lastImageLine = imageEndLine <= maxLine ? imageEndLine : maxLine;
                    emitPage(stripImageMarker(fullText.subSequence(staticLayout.getLineStart(startLine), staticLayout.getLineEnd(lastImageLine))));
                    int nextLine = imageEndLine + 1;
                    partialText = fullText.subSequence(staticLayout.getLineStart(nextLine > maxLine ? maxLine : nextLine), staticLayout.getLineEnd(maxLine));
                } else {
                    emitPage("  ");
                }
                imageHeight = 0;
                partialText = stripImageMarker(partialText);
            }
            // Only the first break is split out here; handlePageBreak emits the text before it,
            // and the rest is emitted as one page.
            emitPage(handlePageBreak(partialText));
            break;
        }
    }

    /**
     * Indexes past the end return false instead of throwing; an ad page is one whose text equals
     * "ad".
     */
    private boolean isAdPage(int pageNumber) {
        if (pageNumber < bookData.pageTexts.size()) {
            return ((CharSequence) bookData.pageTexts.get(pageNumber)).equals("ad");
        }
        return false;
    }

    /**
     * Shows a short toast when the current page's text does not contain the search query; the
     * load's final step calls it while a query is set.
     */
    private void warnIfWordMissing() {
        if (TextUtils.indexOf((CharSequence) bookData.pageTexts.get(bookData.getCurrentPage()), getSearchQuery()) == -1) {
            Toast.makeText(this, R.string.word_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the bookmarks dialog unless a fragment tagged fragment_bookmarks already exists, so
     * repeated taps do not stack dialogs; this activity is set as its listener.
     */
    private void showBookmarks() {
        FragmentTransaction bookmarksTransaction = getFragmentManager().beginTransaction();
        Fragment prevActivity = getFragmentManager().findFragmentByTag("fragment_bookmarks");
        if (prevActivity != null) {
            return;
        }
        bookmarksTransaction.addToBackStack(null);

        // Create and show the dialog.
        BookmarksDialog newFragment = BookmarksDialog.newInstance(4, bookmarks);
        newFragment.setBookmarks(bookmarks.getBookmarks());
        newFragment.show(bookmarksTransaction, "fragment_bookmarks");
        newFragment.setListener(this);
    }

    /**
     * Same single-instance check as the other dialogs, but through the support fragment manager.
     */
    private void showRecordings() {
        androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment prevActivity = getSupportFragmentManager().findFragmentByTag("fragment_recording");
        if (prevActivity != null) {
            return;
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        RecordingsDialog newFragment = RecordingsDialog.newInstance();
        newFragment.show(ft, "fragment_recording");
    }

    /**
     * Opens the search dialog once, keeping a reference in searchDialog.
     */
    private void showSearch() {
        FragmentTransaction searchTransaction = getFragmentManager().beginTransaction();
        Fragment prevActivity = getFragmentManager().findFragmentByTag("fragment_search");
        if (prevActivity != null) {
            return;
        }
        searchTransaction.addToBackStack(null);

        // Create and show the dialog.
        searchDialog = SearchDialog.newInstance();
        searchDialog.show(searchTransaction, "fragment_search");
    }

    /**
     * Before settings open, the current page's three-word preview becomes the search query; when a
     * reload such as onFontOffsetChanged follows, the load's last step warns if the reopened page
     * lacks those words.
     */
    private void showSettings() {
        FragmentTransaction settingsTransaction = getFragmentManager().beginTransaction();
        Fragment prevActivity = getFragmentManager().findFragmentByTag("fragment_settings");
        if (prevActivity != null) {
            return;
        }
        settingsTransaction.addToBackStack(null);

        // Create and show the dialog.
        setSearchQuery(getPagePreview(bookData.getCurrentPage()));
        settingsDialog = BookSettingsDialog.newInstance(4);
        settingsDialog.show(settingsTransaction, "fragment_settings");
        settingsDialog.attachListener(this);
    }

    /**
     * Reads the log stored beside the audio file (the parameter shadows the field, and only the
     * local copy loses its four-character suffix), splits it at "$$" into "elapsed$offset"
     * records, spreads repeated offsets, then flips to the first record's page and drops that
     * record so AdvanceTicker starts with the next. The log must hold at least one record, since
     * index 0 is read.
     */
    private void loadRecording(String recordingPath) {
        recordedSegments.clear();
        recordingPath = recordingPath.substring(0, recordingPath.length() - 4);
        String segmentLog[] = readFile(recordingPath).split("\\$\\$");
        for (String record : segmentLog) {
            if (!record.equals(""))
                recordedSegments.add(new RecordedSegment(record));
        }
        fixSegmentOffsets();

        flipView.flipTo(bookData.pageForOffset(recordedSegments.get(0).getOffset()));
        recordedSegments.remove(0);
    }

    /**
     * Walks the records for runs of equal offsets and passes each run of three or more to
     * distributeOffsets, the final run with isLast. For offsets 5, 5, 5, 9 the run 0..2 is spread
     * toward 9; for 5, 5, 9 nothing changes because end − start is only 1.
     */
    private void fixSegmentOffsets() {
        RecordedSegment curSeg = recordedSegments.get(0);
        int start = 0;
        int end = 1;
        for (int i = 1; i < recordedSegments.size(); i++) {
            if (recordedSegments.get(i).getOffset() != curSeg.getOffset()) {
                if (end - start > 1) {
                    distributeOffsets(start, end, false);
                }
                start = i;
                curSeg = recordedSegments.get(i);
            } else {
                end = i;
            }
        }
        if (end - start > 1) {
            distributeOffsets(start, end, true);
        }
    }

    /**
     * Reads the whole file into a buffer sized from its length with one read call and decodes it
     * in the platform default charset; on an error the trace is printed and the buffer is decoded
     * as it stands.
     */
    private String readFile(String path) {
        File file = new File(path);
        byte bytes[] = new byte[(int) file.length()];
        try {
            FileInputStream stream = new FileInputStream(file);
            stream.read(bytes);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(bytes);
    }

    /**
     * Removes only the first 9-character image marker, and TextUtils.concat keeps the spans of
     * both parts: "a<&image&>b" becomes "ab".
     */
    private CharSequence stripImageMarker(CharSequence originalText) {
        int index = TextUtils.indexOf(originalText, "<&image&>");
        if (index != -1) {
            CharSequence result = originalText.subSequence(0, index);
            return TextUtils.concat(result, originalText.subSequence(index + 9, originalText.length()));
        }
        return originalText;
    }

    /**
     * Collects the non-empty link texts in segment order; the index dialog shows them and
     * scrollToAnchor looks the anchor up among them.
     */
    private ArrayList collectChapterTitles(ArrayList segments) {
        ArrayList labels = new ArrayList();
        for (int i = 0; i < segments.size(); i++) {
            HtmlSegment segment = (HtmlSegment) segments.get(i);
            if (!segment.linkText.equals("")) {
                labels.add(segment.linkText);
            }
        }
        return labels;
    }

    /**
     * colorMode is 1-based here, while tintIcons takes the 0-based index.
     */
    private void applyPageColors(int colorMode) {
        topBar.setBackgroundColor(getResources().getColor(backgroundColors[colorMode - 1]));
        bottomBar.setBackgroundColor(getResources().getColor(backgroundColors[colorMode - 1]));
        pageNumberView.setTextColor(getResources().getColor(foregroundColors[colorMode - 1]));
        getWindow().setStatusBarColor(getResources().getColor(iconColors[colorMode - 1]));
        tintIcons(colorMode - 1);
    }

    /**
     * Tints every toolbar icon, the seek bar's track (MULTIPLY) and its thumb (SRC_ATOP) with the
     * mode's icon color, and hides the divider.
     */
    private void tintIcons(int colorIndex) {
        View divider = findViewById(R.id.divider);
        Drawable drawable = pageSeekBar.getProgressDrawable();
        backButton.setColorFilter(getResources().getColor(iconColors[colorIndex]));
        bookmarkListButton.setColorFilter(getResources().getColor(iconColors[colorIndex]));
        overflowButton.setColorFilter(getResources().getColor(iconColors[colorIndex]));
        bookmarkButton.setColorFilter(getResources().getColor(iconColors[colorIndex]));
        indexButton.setColorFilter(getResources().getColor(iconColors[colorIndex]));
        settingsButton.setColorFilter(getResources().getColor(iconColors[colorIndex]));

        drawable.setColorFilter(getResources().getColor(iconColors[colorIndex]), PorterDuff.Mode.MULTIPLY);
        divider.setVisibility(View.INVISIBLE);
        pageSeekBar.getThumb().setColorFilter(getResources().getColor(iconColors[colorIndex]), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Refills the queue with the anchor of each segment that has one, in segment order. Pages with
     * image markers take them in this same order.
     */
    private void queueImagePaths() {
        // Cleared first so each layout takes images from the first one again, matching buildPages,
        // which walks the segments from the first.
        imageQueue.clear();
        for (int i = 0; i < segments.size(); i++) {
            HtmlSegment segment = (HtmlSegment) segments.get(i);
            if (!segment.image.equals("")) {
                imageQueue.add(segment.image);
            }
        }
    }

    private void applyOrientation() {
        // With nothing saved, the screen keeps the orientation it is in.
        int defaultOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(PrefsHelper.getInt("ORIENTATION", defaultOrientation));
    }

    /**
     * Shares a text message with the app name, title, subtitle and a link carrying the URL-encoded
     * last path segment of the book folder; any failure, including an encoding error, is ignored.
     */
    private void shareBook() {
        try {
            String[] filePaths = BookRepository.getInstance().getCurrentBook().path.split("/");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " - " + bookData.getTitle());
            String message = getResources().getString(R.string.share_book_message) + " " + bookData.getTitle() + " - " + bookData.subtitle;
            message += "\n\nhttps://a.reader.example/?link=";
            message += URLEncoder.encode("https://a.reader.example?BOOK_UID=" + filePaths[filePaths.length - 1], "UTF-8");
            message += "&apn=APP_PACKAGE_NAME";
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_book)));
        } catch (Exception ex) {

        }
    }

    /**
     * Needs both permissions; without them it requests them and sets recordingActive to true,
     * which the menu handler's flip turns back to false so the next tap tries again.
     */
    private void startRecording() {
        if (hasRecordPermissions()) {
            recordingLabel.setVisibility(View.VISIBLE);
            recordingPath = newRecordingPath();
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then file and
            // encoder, then prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(recordingPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            try {
                recorder.prepare();
            } catch (IOException e) {
                // An unprepared recorder cannot start: it is released and the state stays
                // "not recording" (the menu handler flips recordingActive back to false).
                e.printStackTrace();
                recorder.release();
                recorder = null;
                recordingLabel.setVisibility(View.GONE);
                Toast.makeText(this, "Recording Failed", Toast.LENGTH_SHORT).show();
                recordingActive = true;
                return;
            }
            // The clock and log are reset before the ticker is posted; the ticker runs on the main
            // thread after this method returns, by which time the recorder has started.
            recordingStart = new Date().getTime();
            recordingLog = "";
            timerHandler.post(new BookActivity.RecordingTicker());
            recorder.start();

            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // On API 24 and later a noise suppressor is attached to the session of each active
            // recording.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                for (AudioRecordingConfiguration configuration : mAudioManager.getActiveRecordingConfigurations()) {
                    if (NoiseSuppressor.isAvailable())
                        NoiseSuppressor.create(configuration.getClientAudioSessionId());
                }

        } else {

            recordingActive = true;
        }
    }

    /**
     * Without a recorder this only resets the clock, so onPause can call it every time; otherwise
     * the recorder stops before the log is written and the recorder released.
     */
    private void stopRecording() {
        recordingStart = 0;
        if (recorder != null) {
            Toast.makeText(this, "Recording Stopped", Toast.LENGTH_SHORT).show();
            recordingLabel.setVisibility(View.GONE);
            recorder.stop();
            writeRecordingLog();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Acts only when images exist and this is not the first load: converts the page text to an
     * offset for startLoading, empties images and pages, and tells both adapters the data changed
     * so they stop showing the cleared pages.
     */
    private void restartFrom(CharSequence startText) {
        if (imageItems != null && !firstLoad) {
            startOffset = bookData.indexOfText(startText);
            imageItems.clear();
            bookData.clearPages();
            if (pageAdapter != null)
                pageAdapter.notifyDataSetInvalidated();
            if (viewPagerAdapter != null)
                viewPagerAdapter.notifyDataSetChanged();
            reloadTypeface();
        }
    }

    /**
     * Returns true only when both audio recording and storage writing are granted; otherwise it
     * requests both under code 125, whose result handler does nothing, so the user starts
     * recording again.
     */
    public boolean hasRecordPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED &&
                permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    125);
            return false;
        }
    }

    /**
     * Runs on loadThread: resets ad spacing and images, measures the usable page area, sets up the
     * measuring paint and calls buildPages. Example: a 1080×2200 screen with 16 px padding and
     * margins gives 1048 × 2136; portrait then subtracts a 63 px status bar, the fixed 50 and 1.5
     * × a 20 font sample, leaving 1993.
     */
    public void layoutBook() {

        pagesSinceAd = 0;
        chapterTitles = collectChapterTitles(segments);
        imageItems = new HashMap();

        bookTypeface = fontManager.getTypeface();
        float verticalMargins = getResources().getDimension(R.dimen.activity_vertical_margin) * 2;
        float paddingSize = getResources().getDimension(R.dimen.page_padding);
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        pageWidth = width - (int) paddingSize * 2;
        pageHeight = size.y - (int) verticalMargins - (int) paddingSize * 2;

        measureView.setTypeface(bookTypeface);
        measureView.setLineSpacing(Constants.defaultTextSize, 1);
        measureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Constants.defaultFontSize);
        setPagePaint(measureView.getPaint());

        int autoFitTitleHeight = 50;
        int statusBarHeight = 0;
        // The status and navigation bar heights are looked up by name in the platform resources; 0
        // is used when the name is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        int navigationBarHeight = 0;
        resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // Landscape widens the page by the navigation bar less 10 and takes a fixed 100 from the
        // height instead of 50.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageHeight = pageHeight - statusBarHeight - autoFitTitleHeight - (int) (PrefsHelper.getInt("FONTSIZESAMPLE", Constants.defaultFontSize) * 1.5);
        } else {
            pageWidth = pageWidth + navigationBarHeight - 10;
            pageHeight = pageHeight - statusBarHeight - 100 - (int) (PrefsHelper.getInt("FONTSIZESAMPLE", Constants.defaultFontSize) * 1.5);
        }
        buildPages(segments, pageWidth, pageHeight, measureView.getPaint());
    }

    // An interstitial is shown at most once a minute.
    public boolean shouldShowAd() {
        String lastShownAd = PrefsHelper.getString("LAST_SHOWN", "");
        Long currentTime = System.currentTimeMillis();
        long timeSinceLastAdShown = 0;

        // An unset time stores now and returns false, so the first check only starts the clock; an
        // unreadable value gives 0 and also false. abs means a stored time 61 s away in either
        // direction returns true.
        if (!TextUtils.isEmpty(lastShownAd)) {
            try {
                timeSinceLastAdShown = Math.abs(currentTime - Long.parseLong(lastShownAd));
            } catch (NumberFormatException e) {
                timeSinceLastAdShown = 0;
            }
        } else {
            timeSinceLastAdShown = 0;
            PrefsHelper.putString("LAST_SHOWN", String.valueOf(currentTime));
        }

        return timeSinceLastAdShown > 60 * 1000;
    }

    /**
     * Cancelable dialog titled with the localized book title and subtitle; startLoading, onPause
     * and onDestroy check whether it is showing before acting on it.
     */
    public void showLoadingDialog() {
        loadingDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.app_icon)
                .setMessage(getResources().getString(R.string.loading_dlg_text))
                .setTitle(AnimationUtil.localizeBookTitle(bookData.getTitle()) + " - " + bookData.getSubtitle())
                .setCancelable(true)
                .create();
        loadingDialog.show();
    }

    /**
     * Moves the active page view to the page; a BOOKANIMATION value outside 0 to 2 does nothing.
     */
    public void jumpToPage(int pageNumber) {

        int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        switch (animationType) {
            case 0: {
                flipView.flipTo(pageNumber);
                break;
            }
            case 1: {
                horizontalPager.setCurrentItem(pageNumber);
                break;
            }
            case 2: {
                pageList.setSelection(pageNumber);
                break;
            }
        }
    }

    /**
     * Finds the last chapter title equal to anchor, falling back to chapter 0 when none matches,
     * and jumps to that chapter's recorded start page through onIndexSelected.
     */
    public void scrollToAnchor() {
        int chapterIndex = 0;
        for (int i = 0; i < chapterTitles.size(); i++) {
            if (anchor.equals(chapterTitles.get(i))) {
                chapterIndex = i;
            }
        }
        if (chapterPages != null) {
            int pageIndex = (int) chapterPages.get(chapterIndex);
            onIndexSelected(pageIndex);
        }
    }

    /**
     * The 500 ms delay lets the page views set up by onAnimationChanged take the jump.
     */
    public void scheduleAnchorScroll() {
        if (anchor != null && !anchor.equals("")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToAnchor();
                }
            }, 500);
        }
    }

    /**
     * Over-flips have no effect; the method exists for the listener set in onAnimationChanged.
     */
    @Override
    public void onOverFlip(final FlipView view, EdgeEffectType edge,
                           boolean reverseFlow, float overFlipDistance, float flipAngle) {
    }

    /**
     * Applies the new scale to the segments and marks the rotation, so onConfigurationChanged
     * reloads the book when the new orientation arrives.
     */
    @Override
    public void onOrientationChanged(float scaleFactor, int orientation) {
        addFontOffset(scaleFactor);
        rotating = true;
        setRequestedOrientation(orientation);
    }

    /**
     * Hides the bars and jumps to the chosen page, one page further on when it is an ad page.
     */
    @Override
    public void onBookmarkSelected(int pageIndex) {
        pageAnimator.hideBars();
        if (isAdPage(pageIndex)) {
            pageIndex++;
        }
        int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        switch (animationType) {
            case 0: {
                flipView.flipTo(pageIndex);
                break;
            }
            case 1: {
                horizontalPager.setCurrentItem(pageIndex);
                break;
            }
            case 2: {
                pageList.setSelection(pageIndex);
                break;
            }
        }
    }

    /**
     * Same as onBookmarkSelected; scrollToAnchor also sends chapter jumps through here.
     */
    @Override
    public void onIndexSelected(int pageIndex) {
        pageAnimator.hideBars();
        if (isAdPage(pageIndex)) {
            pageIndex++;
        }
        int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        switch (animationType) {
            case 0: {
                flipView.flipTo(pageIndex);
                break;
            }
            case 1: {
                horizontalPager.setCurrentItem(pageIndex);
                break;
            }
            case 2: {
                pageList.setSelection(pageIndex);
                break;
            }
        }
    }

    /**
     * Animates back one page in the flip view, or after 50 ms in the pager; the list view ignores
     * it.
     */
    @Override
    public void previousPage() {
        final int page = bookData.getCurrentPage() - 1;
        int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        switch (animationType) {
            case 0: {
                flipView.smoothFlipTo(page);
                break;
            }
            case 1: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        horizontalPager.setCurrentItem(page);
                    }
                }, 50);
                break;

            }
            case 2: {
                break;
            }
        }


    }

    /**
     * Moves forward only when a next page exists; the pager change is posted 50 ms later, and the
     * list view ignores it.
     */
    @Override
    public void nextPage() {
        final int nextPage = bookData.getCurrentPage() + 1;
        if (nextPage < bookData.getPageCount()) {
            int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
            switch (animationType) {
                case 0: {
                    flipView.smoothFlipTo(nextPage);
                    break;
                }
                case 1: {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            horizontalPager.setCurrentItem(nextPage);
                        }
                    }, 50);
                    break;
                }
                case 2: {
                    break;
                }
            }

        }
    }

    /**
     * Recolors the bars and icons from the saved DEFAULT_COLOR, which is 1-based with 1 as the
     * default.
     */
    public void applyDefaultColors() {
        int defaultColor = PrefsHelper.getInt("DEFAULT_COLOR", 1) - 1;

        topBar.setBackgroundColor(getResources().getColor(backgroundColors[defaultColor]));

        bottomBar.setBackgroundColor(getResources().getColor(backgroundColors[defaultColor]));
        pageNumberView.setTextColor(getResources().getColor(foregroundColors[defaultColor]));
        getWindow().setStatusBarColor(getResources().getColor(iconColors[defaultColor]));
        tintIcons(defaultColor);

    }

    /**
     * Adds scaleFactor to each segment's fontSize in place; buildPages uses that value as a
     * RelativeSizeSpan factor, so 1.0 plus 0.1 lays the text out at 1.1×. The change lasts for as
     * long as these segments are kept.
     */
    public void addFontOffset(float scaleFactor) {
        for (int i = 0; i < segments.size(); i++) {
            ((HtmlSegment) segments.get(i)).fontSize += scaleFactor;
        }
    }

    /**
     * Previews a size change on the current page without a new layout: the factor of the page's
     * last RelativeSizeSpan plus scaleFactor (1.0 + 0.1 = 1.1) replaces all size spans but the
     * first with one span over the whole page, and the result shows in fontCheck. A page with no
     * size span shows nothing new.
     */
    @Override
    public void setFontOffset(float scaleFactor) {
        CharSequence currentPage = (CharSequence) bookData.pageTexts.get(bookData.getCurrentPage());
        SpannableString page = new SpannableString(currentPage);
        RelativeSizeSpan[] relSizeSpans = page.getSpans(0, page.length(), RelativeSizeSpan.class);
        if (relSizeSpans.length > 0) {

            float prevScale = relSizeSpans[relSizeSpans.length - 1].getSizeChange();
            float newScale = prevScale + scaleFactor;

            for (int i = 0; i < relSizeSpans.length; i++) {
                if (relSizeSpans.length > 1 && i == 0) {
                    continue;
                }
                page.removeSpan(relSizeSpans[i]);
            }
            page.setSpan(new RelativeSizeSpan(newScale), 0, page.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            fontCheck.setText(page);
        }
    }

    /**
     * Re-reads the typeface from the font manager.
     */
    @Override
    public void reloadTypeface() {
        bookTypeface = fontManager.getTypeface();
    }

    /**
     * Returns true when storage writing is granted; otherwise it requests it under code 124, whose
     * grant makes onRequestPermissionsResult scan Downloads for fonts.
     */
    @Override
    public boolean hasFolderAccess() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    124);
            return false;
        }
    }

    /**
     * Shows an interstitial when none is showing and more than a minute has passed since the last
     * one, and its callbacks then release the book and finish; otherwise the book is released and
     * the activity finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (!interstitialShowing && shouldShowAd()) {
            showInterstitial();
        } else {

            releaseBook();
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a rotation started by onOrientationChanged reloads; other configuration changes
        // leave the pages as they are.
        if (rotating)
            startLoading();
    }

    /**
     * Sets up the book, views and listeners and starts the first load. Posts from loadThread run
     * on the main thread only after this method returns, so fields set later here, such as anchor,
     * are ready when they are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_activity);
        firstLoad = true;
        continueReading = getIntent().getBooleanExtra("continueReading", false);
        AnimationUtil.activity = this;
        try {
            pageCharCountKey = "PAGECHARCOUNT" + BookRepository.getInstance().getCurrentBook().title;
        } catch (NullPointerException npe) {

        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = PrefsHelper.getFloat("BRIGHTNESSVALUE", 10.0f);
        getWindow().setAttributes(lp);

        fontManager = FontManager.getInstance();
        fontManager.init(this);
        pageAnimator = new PageAnimator(this);
        pageAnimator.setup();

        adManager = NativeAdManager.getInstance();

        // A book with its own ad id initializes the ad manager with that id; an empty id uses the
        // default setup.
        if (BookRepository.getInstance().getCurrentBook().adId.equals("")) {
            adManager.init(this);
        } else {
            adManager.initWithId(this, BookRepository.getInstance().getCurrentBook().adId);
        }

        LayoutInflater inflater = getLayoutInflater();
        int padding = 0;
        // Inflated without attaching to any parent, only to obtain the page TextView that
        // layoutBook measures with.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment, (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content), false);
        measureView = (TextView) layout.findViewById(R.id.text);

        fontCheck = (TextView) findViewById(R.id.font_check);
        fontCheck.setLineSpacing(Constants.defaultTextSize, 1.0f);

        padding = (int) getResources().getDimension(R.dimen.page_padding);
        fontCheck.setPadding(padding, padding * 2, padding, 0);
        // The preview overlay gets the saved colors and typeface before the first load.
        setDefaultColor(PrefsHelper.getInt("DEFAULT_COLOR", 1));
        fontCheck.setTypeface(fontManager.getTypeface());

        topBar = (LinearLayout) findViewById(R.id.top_bar);
        buyNowButton = (Button) findViewById(R.id.buynowbutton);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        loadingBackground = (ImageView) findViewById(R.id.loading_background);
        swipeIndicator = (ImageView) findViewById(R.id.swipe_indicator);
        indexButton = (ImageView) findViewById(R.id.index);
        bookmarkButton = (ImageView) findViewById(R.id.add_bookmarks);
        settingsButton = (ImageView) findViewById(R.id.settings);
        bookmarkListButton = (ImageView) findViewById(R.id.recording);
        overflowButton = (ImageView) findViewById(R.id.overflow);
        backButton = (ImageView) findViewById(R.id.back);
        pageSeekBar = (ReversedSeekBar) findViewById(R.id.page_navigator);
        pageNumberView = (TextView) findViewById(R.id.page_no);
        hoverText = (TextView) findViewById(R.id.hover_pagenum);
        recordingLabel = (TextView) findViewById(R.id.recording_label);
        // The shared BookData is set up for this book, with the author as its subtitle, before the
        // load reads it.
        bookData = BookData.getInstance();
        bookData.setZoomLevel(Constants.defaultTextSize);
        Book book = BookRepository.getInstance().getCurrentBook();
        bookData.setTitle(BookRepository.getInstance().getCurrentBook().title);
        bookData.setSubtitle(BookRepository.getInstance().getCurrentBook().author);
        bookData.setPath(book.path);
        // The keys depend on the title, so each book keeps its own page and bookmarks.
        bookmarksKey = book.title + "_bookmarks";
        pageKey = book.title + "_page";
        chapterPages = new ArrayList();

        String htmlPath = book.path + "/" + book.htmlFile;
        HtmlParser htmlParser = new HtmlParser();
        // The HTML is parsed into raw segments and merged; layout runs on the merged list.
        rawSegments = htmlParser.parseSegments(this, htmlPath);
        segments = htmlParser.mergeSegmentsRight(rawSegments);
        startOffset = 0;

        bookmarks = new BookmarkManager(this);

        Typeface typeFace = fontManager.getTypeface();
        pageNumberView.setTypeface(typeFace);
        pageSeekBar.setPadding(0, 0, 0, 0);
        startLoading();

        topBar.setClickable(false);
        bottomBar.setClickable(false);

        buyNowButton.setVisibility(View.GONE);

        // Opens the chapter index once, with this activity as its listener.
        indexButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               FragmentTransaction indexTransaction = getFragmentManager().beginTransaction();
                                               Fragment prevActivity = getFragmentManager().findFragmentByTag("fragment_index");
                                               if (prevActivity != null) {
                                                   return;
                                               }
                                               indexTransaction.addToBackStack(null);

                                               // Create and show the dialog.
                                               IndexDialog newFragment = IndexDialog.newInstance(4);
                                               newFragment.setChapters(chapterTitles);
                                               newFragment.show(indexTransaction, "fragment_index");
                                               newFragment.setListener(BookActivity.this);
                                           }
                                       }
        );

        // Toggles the bookmark on the current page and refreshes the icon; ad pages cannot be
        // bookmarked and show a toast instead.
        bookmarkButton.setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View v) {
                                                  int pageNumber = bookData.getCurrentPage();

                                                  if (!isAdPage(pageNumber)) {
                                                      if (bookmarks.isBookmarked(pageNumber)) {
                                                          bookmarks.removeBookmark(pageNumber);
                                                      } else {
                                                          bookmarks.addBookmark();
                                                      }
                                                      updateBookmarkIcon(pageNumber);
                                                  } else {
                                                      Toast bookmarkErrorToast = Toast.makeText(getApplicationContext(), R.string.bookmark_fail_alert, Toast.LENGTH_SHORT);
                                                      bookmarkErrorToast.show();
                                                  }


                                              }
                                          }
        );
        // While audio plays a tap only stops playback; otherwise it behaves like onBackPressed,
        // including the interstitial check.
        backButton.setOnClickListener(new View.OnClickListener() {

                                          @Override
                                          public void onClick(View v) {
                                              if (mediaPlayer != null) {
                                                  stopPlayback();
                                                  Toast.makeText(BookActivity.this, getResources().getString(R.string.stop_playing_message), Toast.LENGTH_SHORT).show();
                                              } else {
                                                  if (!interstitialShowing && shouldShowAd()) {
                                                      showInterstitial();
                                                  } else {
                                                      releaseBook();

                                                      BookActivity.this.finish();
                                                  }
                                              }
                                          }
                                      }
        );
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                   @Override
                                                   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                       // Progress is kept for the release handler and the
                                                       // label updated on every change, including changes
                                                       // set by page callbacks.
                                                       seekProgress = progress;
                                                       pageNumberView.setText("\u0635\u0641\u062d\u06c1  " + bookData.getPageCount() + "/" + (progress + 1));
                                                       // Bars and hover text with the chapter label appear
                                                       // only while the user drags.
                                                       if (seeking) {
                                                           pageAnimator.showBars();
                                                           hoverText.setVisibility(View.VISIBLE);
                                                           if (bookData.chapterAt(progress - 1) != null) {
                                                               hoverText.setText(bookData.chapterAt(progress - 1).getLabel() + "\n" + (progress + 1));
                                                           }
                                                       }
                                                   }

                                                   @Override
                                                   public void onStartTrackingTouch(SeekBar seekBar) {
                                                       seeking = true;

                                                   }

                                                   @Override
                                                   public void onStopTrackingTouch(SeekBar seekBar) {

                                                       // The page changes only on release, in whichever
                                                       // view is active, then the hover text is hidden.
                                                       pageSeekBar.resetThumb();
                                                       int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
                                                       switch (animationType) {
                                                           case 0: {
                                                               flipView.flipTo(seekProgress);
                                                               break;
                                                           }
                                                           case 1: {
                                                               horizontalPager.setCurrentItem(seekProgress);
                                                               break;
                                                           }
                                                           case 2: {
                                                               pageList.setSelection(seekProgress);
                                                               break;
                                                           }
                                                       }

                                                       hoverText.setVisibility(View.GONE);
                                                       seeking = false;
                                                   }

                                               }
        );
        pageSeekBar.setOnTouchListener(new View.OnTouchListener() {
                                           @Override
                                           public boolean onTouch(View v, MotionEvent event) {
                                               if (seeking) {
                                                   if (bookData.chapterAt(seekProgress - 1) != null) {
                                                       hoverText.setText(bookData.chapterAt(seekProgress - 1).getLabel() + "\n" + (seekProgress + 1));
                                                   }
                                               }
                                               // Returning false leaves the touch for the seek bar
                                               // to handle as usual.
                                               return false;
                                           }
                                       }

        );
        overflowButton.setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View v) {
                                                  showPopup(v);
                                              }
                                          }

        );
        settingsButton.setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View v) {
                                                  showSettings();
                                              }
                                          }

        );
        bookmarkListButton.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {

                                                showBookmarks();
                                            }
                                        }

        );

        // Both handlers are created on the main thread, so the recording and playback tickers run
        // there.
        timerHandler = new Handler();
        advanceHandler = new Handler();
        recordedSegments = new ArrayList<>();
        pageAnimator.scheduleHide();

        // The Anchor extra names a chapter title to open at; a missing or empty extra leaves it
        // empty, so no jump is scheduled.
        if (getIntent().getStringExtra("Anchor") != null && !getIntent().getStringExtra("Anchor").equals("")) {
            anchor = getIntent().getStringExtra("Anchor");
        } else {
            anchor = "";
        }

        // applyOrientation may rotate the screen; if that change reaches onConfigurationChanged,
        // rotating is still false, so no second load starts.
        applyOrientation();

    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before destruction so its window does not outlive
        // the activity; the store's open-book flag is cleared.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        StoreAdapter.isBookOpen = false;
        super.onDestroy();
    }

    /**
     * Recording and playback stop whenever the screen leaves the foreground. The indicator pref is
     * reset so that onAnimationChanged from onResume does not play the swipe hint.
     */
    @Override
    protected void onPause() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        stopRecording();
        stopPlayback();
        PrefsHelper.putBoolean("ANIMATIONINDICATOR", true);
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 124 answers hasFolderAccess and 125 answers hasRecordPermissions; other codes go to the
        // base class.
        switch (requestCode) {
            case 124: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Once storage access is granted, fonts in the public Downloads folder are
                    // scanned and the settings dialog's font list is refreshed.
                    fontManager.scanDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    settingsDialog.refreshFonts();

                }
                return;
            }
            case 125: {
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The first load calls onAnimationChanged itself once layout is done.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!firstLoad)
            onAnimationChanged();
    }

    /**
     * Shows the overflow menu: share, search, the record toggle and the recordings list.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {

                                            switch (item.getItemId()) {

                                                case R.id.share_book: {
                                                    shareBook();
                                                    break;
                                                }
                                                case R.id.search: {
                                                    showSearch();
                                                    break;
                                                }
                                                case R.id.record: {
                                                    if (recordingActive) {
                                                        stopRecording();
                                                    } else {
                                                        startRecording();
                                                    }
                                                    recordingActive = !recordingActive;
                                                    break;
                                                }

                                                case R.id.recording_manager: {
                                                    showRecordings();
                                                    break;
                                                }

                                                default: {
                                                    break;
                                                }


                                            }
                                            return false;
                                        }
                                    }

                ;
        popup.setOnMenuItemClickListener(menuItemClickListener);

        popup.inflate(R.menu.book_menu);
        popup.show();

    }

    /**
     * Applies the typeface only to the preview overlay, not to the laid-out pages.
     */
    @Override
    public void setTypeface(Typeface typeFace) {
        fontCheck.setTypeface(typeFace);
    }

    /**
     * Hides the preview overlay; the end of each load calls it once the new pages are shown.
     */
    @Override
    public void redrawPage() {
        fontCheck.setVisibility(View.GONE);
    }

    /**
     * Shows the preview overlay again.
     */
    @Override
    public void saveReadingState() {
        fontCheck.setVisibility(View.VISIBLE);
    }

    /**
     * Recolors the bars, then the active page view: the flip and list adapters redraw, while the
     * pager gets its adapter again, which rebuilds its pages, and is returned to the current page.
     */
    @Override
    public void applyColorMode(int colorId) {
        applyPageColors(colorId);
        final int colorMode = colorId - 1;

        int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        switch (animationType) {
            case 0: {
                if (pageAdapter != null) {
                    pageAdapter.notifyDataSetChanged();
                }
                flipView.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));
                break;
            }
            case 1: {
                if (viewPagerAdapter != null) {
                    horizontalPager.setAdapter(viewPagerAdapter);
                }
                horizontalPager.setCurrentItem(bookData.getCurrentPage());
                horizontalPager.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));
                break;

            }
            case 2: {
                if (pageAdapter != null) {
                    pageAdapter.notifyDataSetChanged();
                }
                pageList.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));
                break;
            }
        }

    }

    /**
     * Attaches the page view chosen by BOOKANIMATION: 0 is the flip view, 1 the horizontal pager,
     * 2 the list. Adapters are reused and given the current BookData, the other views are hidden
     * and lose their adapters, and each view's callback writes the page it shows back to BookData,
     * the seek bar, the label, the bookmark icon and the pageKey preference.
     */
    @Override
    public void onAnimationChanged() {
        final int colorMode = PrefsHelper.getInt("DEFAULT_COLOR", 1) - 1;
        flipView = (FlipView) findViewById(R.id.flip_view);
        horizontalPager = (ViewPager) findViewById(R.id.horizontal_pager);

        pageList = (ListView) findViewById(R.id.page_list);

        showSwipeIndicator = PrefsHelper.getBoolean("ANIMATIONINDICATOR", true);
        int animationType = PrefsHelper.getInt("BOOKANIMATION", 0);
        switch (animationType) {
            case 0: {
                if (pageAdapter != null) {
                    pageAdapter.updateBook(bookData);
                } else {
                    pageAdapter = new PageAdapter(this, bookData);
                }
                flipView.setAdapter(pageAdapter);
                flipView.setOnFlipListener(this);
                flipView.setOverFlipMode(EdgeEffectType.RUBBER_BAND);
                flipView.setEmptyView(findViewById(R.id.empty_view));
                flipView.setOnOverFlipListener(this);

                flipView.flipTo(bookData.getCurrentPage());
                flipView.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));
                flipView.setVisibility(View.VISIBLE);


                horizontalPager.setVisibility(View.GONE);
                horizontalPager.setAdapter(null);
                pageList.setAdapter(null);
                pageList.setVisibility(View.GONE);
                pageAdapter.notifyDataSetChanged();
                break;
            }
            case 1: {

                if (viewPagerAdapter != null) {
                    viewPagerAdapter.setBookData(bookData);
                } else {
                    viewPagerAdapter = new PageViewAdapter(this, bookData);
                }
                horizontalPager.setAdapter(viewPagerAdapter);
                viewPagerAdapter.notifyDataSetChanged();
                // Rotating the pager 180° about the Y axis mirrors it, so swipes move through the
                // pages the opposite way from a plain pager.
                horizontalPager.setRotationY(180);
                horizontalPager.setVisibility(View.VISIBLE);
                horizontalPager.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));

                horizontalPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                            @Override
                                                            public void onPageScrollStateChanged(int state) {

                                                            }

                                                            @Override
                                                            public void onPageSelected(int position) {

                                                            }

                                                            @Override
                                                            public void onPageScrolled(int position, float positionOffset,
                                                                                       int positionOffsetPixels) {


                                                                // Runs on every scroll callback, so the state
                                                                // follows the first page being displayed while
                                                                // dragging.
                                                                pageNumberView.setText("\u0635\u0641\u062d\u06c1  " + bookData.getPageCount() + "/" + (position + 1));
                                                                pageSeekBar.setProgress(position);
                                                                updateBookmarkIcon(position);
                                                                bookData.setCurrentPage(position);
                                                                PrefsHelper.putInt(pageKey, position);

                                                            }
                                                        }
                );

                pageList.setAdapter(null);
                pageList.setVisibility(View.GONE);
                flipView.setAdapter(null);
                flipView.setVisibility(View.GONE);
                horizontalPager.setCurrentItem(bookData.getCurrentPage());
                break;
            }
            case 2: {

                if (pageAdapter != null) {
                    pageAdapter.updateBook(bookData);
                } else {
                    pageAdapter = new PageAdapter(this, bookData);
                }
                pageList.setAdapter(pageAdapter);
                pageList.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));
                pageAdapter.notifyDataSetChanged();
                pageList.setSelection(bookData.getCurrentPage());
                pageList.setOnScrollListener(new AbsListView.OnScrollListener() {
                                                 @Override
                                                 public void onScrollStateChanged(AbsListView view, int scrollState) {

                                                 }

                                                 @Override
                                                 public void onScroll(AbsListView view, int firstVisibleItem,
                                                                      int visibleItemCount, int totalItemCount) {

                                                     // The first visible row counts as the current page.
                                                     pageNumberView.setText("\u0635\u0641\u062d\u06c1  " + bookData.getPageCount() + "/" + (firstVisibleItem + 1));
                                                     pageSeekBar.setProgress(firstVisibleItem);
                                                     updateBookmarkIcon(firstVisibleItem);
                                                     bookData.setCurrentPage(firstVisibleItem);
                                                     PrefsHelper.putInt(pageKey, firstVisibleItem);

                                                 }
                                             }
                );

                // Flings are slowed to 70% and the scrolling and animation caches are turned off.
                pageList.setVelocityScale(0.7f);
                pageList.setScrollingCacheEnabled(false);
                pageList.setAnimationCacheEnabled(false);

                horizontalPager.setVisibility(View.GONE);
                horizontalPager.setAdapter(null);
                flipView.setVisibility(View.GONE);
                flipView.setAdapter(null);
                pageList.setVisibility(View.VISIBLE);


                break;
            }
        }
        // The swipe hint plays 500 ms later only when this is not the first load and
        // ANIMATIONINDICATOR was false. Each call ends by setting the preference to false and
        // onPause sets it to true, so a call from onResume skips the hint while a view change made
        // afterwards shows it.
        if (!firstLoad && !showSwipeIndicator) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (PrefsHelper.getInt("BOOKANIMATION", 0) == 1) {
                        AnimationUtil.swipeHorizontally(swipeIndicator);
                    } else {
                        AnimationUtil.swipeVertically(swipeIndicator);
                    }
                }
            }, 500);
        }
        PrefsHelper.putBoolean("ANIMATIONINDICATOR", false);
    }

    /**
     * The flip view's page callback, doing the same bookkeeping as the pager and list callbacks.
     */
    @Override
    public void onFlippedToPage(FlipView view, int position, long id) {
        pageNumberView.setText("\u0635\u0641\u062d\u06c1  " + bookData.getPageCount() + "/" + (position + 1));
        pageSeekBar.setProgress(position);
        updateBookmarkIcon(position);
        bookData.setCurrentPage(position);
        PrefsHelper.putInt(pageKey, position);
    }

    /**
     * Refreshes the icon when the bookmarks change.
     */
    @Override
    public void onBookmarksChanged(int pageIndex) {

        updateBookmarkIcon(pageIndex);

    }

    /**
     * Adds the scale to the segments and reloads; restartFrom inside startLoading keeps the reader
     * on the same text.
     */
    @Override
    public void onFontOffsetChanged(float scaleFactor) {
        addFontOffset(scaleFactor);
        startLoading();
    }

    /**
     * Colors only the preview overlay; colorId is 1-based.
     */
    @Override
    public void setDefaultColor(int colorId) {
        final int colorMode = colorId - 1;
        fontCheck.setBackgroundColor(getResources().getColor(backgroundColors[colorMode]));
        fontCheck.setTextColor(getResources().getColor(foregroundColors[colorMode]));

    }

    /**
     * Turns the segments into styled text and paginates it. Each segment's HTML is tidied,
     * converted to spans, scaled by its fontSize and aligned; at each chapter anchor the text so
     * far is paginated and the chapter start page recorded, and the call after the loop paginates
     * the tail.
     */
    public void buildPages(ArrayList segments, int width, int height, TextPaint paint) {
        StyledTextBuilder builder = new StyledTextBuilder();
        chapterPages.clear();
        queueImagePaths();
        for (int i = 0; i < segments.size(); i++) {
            HtmlSegment segment = (HtmlSegment) segments.get(i);
            String alignment = segment.align;
            // Block boundaries around line breaks are collapsed before parsing: "</p> <br> <p>"
            // becomes one "<br>", "</p><br><br><p class=x>" becomes "<br><br>", and "</div><div>"
            // becomes "<br>".
            segment.html = segment.html.replaceAll("</(body|div|p)>\\s*<br>\\s*<(body|div|p)(\\s*\\S*)>", "<br>");
            segment.html = segment.html.replaceAll("</(body|div|p)>\\s*<br>\\s*(<br>\\s*)+<(body|div|p)(\\s*\\S*)>", "<br><br>");
            segment.html = segment.html.replaceAll("</div>\\s*<div>", "<br>");
            // Segments that set a font face are laid out 10% larger: a fontSize of 1.0 becomes
            // 1.1.
            boolean hasFontFace = segment.html.contains("font face=");
            Spanned spanned = Html.fromHtml(segment.html);
            float fontScale = segment.fontSize;
            AlignmentSpan.Standard alignmentSpan;
            boolean addSpacer;
            // Alignments map to layout alignments relative to the text direction: center is
            // centered, left uses ALIGN_OPPOSITE and adds a spacer line, and justify, right and
            // any other value use ALIGN_NORMAL.
            switch (alignment) {
                case "center":
                    alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                    addSpacer = false;
                    break;
                case "justify":
                    alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                    addSpacer = false;
                    break;
                case "left":
                    alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                    addSpacer = true;
                    break;
                case "right":
                    alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                    addSpacer = false;
                    break;
                default:
                    alignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                    addSpacer = false;
                    break;
            }
            // A chapter anchor closes the text collected so far and records where the chapter starts.
            if (segment.nodeName.equals("a")) {
                paginate(builder, width, height, paint, 1.0f, 0.0f, true);
                bookData.addChapter(new NamedIndex(segment.linkText, bookData.pageTexts.size()));
                chapterPages.add(Integer.valueOf(bookData.pageTexts.size()));
                // Clearing the builder makes each pagination cover only the text since the
                // previous anchor.
                builder.clear();
            }
            Typeface.createFromAsset(getAssets(), "fonts/PDMS_Saleem_ACQuranFont_shipped.ttf");
            Typeface.createFromAsset(getAssets(), "fonts/PDMS_NafeesJauharShip.ttf");
            if (hasFontFace) {
                builder = builder.appendWithSpans(spanned, false, new RelativeSizeSpan(fontScale * 1.1f), alignmentSpan);
            } else {
                builder = builder.appendWithSpans(spanned, false, new RelativeSizeSpan(fontScale), alignmentSpan);
            }
            if (addSpacer) {
                // The spacer is a centered one-space line at 0.2 size, a small gap after
                // left-aligned segments.
                builder = builder.appendLineWithSpans(" ", false, new RelativeSizeSpan(0.2f),
                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
            }
        }
        // The tail after the last anchor is paginated with measureView's paint, the same paint
        // layoutBook passes in.
        paginate(builder, width, height, measureView.getPaint(), 1.0f, 0.0f, true);
    }

    /**
     * Plays a recording and turns pages along with it. Any earlier player is released first; the
     * log is loaded, moving to the first logged page, before playback starts, and AdvanceTicker
     * follows every 2 seconds, the interval at which RecordingTicker logged. Completion or a setup
     * failure releases the player, which stops the ticker.
     */
    @Override
    public void playRecording(String audioPath) {
        stopPlayback();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioPath);
            // When noise suppression is available, it is attached to the player's audio session.
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor.create(mediaPlayer.getAudioSessionId());
            }
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                    Toast.makeText(BookActivity.this, getResources().getString(R.string.stop_playing_message), Toast.LENGTH_SHORT).show();

                }
            });
            mediaPlayer.prepare();
            loadRecording(audioPath);
            advanceHandler.postDelayed(new AdvanceTicker(), 2000);
            mediaPlayer.start();
            Toast.makeText(this, getResources().getString(R.string.audio_stop_hint), Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
            stopPlayback();
        }
    }

    /**
     * Releases and clears the player when present; AdvanceTicker stops once it finds the player
     * null.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pairs a queued image path with its decoded bitmap.
     */
    class PendingImage {
        Bitmap bitmap;
        String path;
    }

    /**
     * Every 2 seconds while playing, flips to the page holding the front record's offset and drops
     * that record, keeping the last one so the final page stays shown; it works through flipView
     * whichever view is active.
     */
    private class AdvanceTicker implements Runnable {

        @Override
        public void run() {
            if (mediaPlayer != null) {
                flipView.smoothFlipTo(bookData.pageForOffset(recordedSegments.get(0).getOffset()));
                if (recordedSegments.size() > 1) {
                    recordedSegments.remove(0);
                }
                advanceHandler.postDelayed(new AdvanceTicker(), 2000);
            }


        }
    }

    /**
     * Every 2 seconds while recording, appends elapsed milliseconds and the current page's offset
     * as one record: 4000 ms on a page at offset 1532 adds "4000$1532$$". loadRecording splits
     * these records at "$$".
     */
    private class RecordingTicker implements Runnable {

        @Override
        public void run() {
            if (recorder != null) {
                recordingLog += new Date().getTime() - recordingStart + "$";
                recordingLog += bookData.pageOffset(bookData.getCurrentPage()) + "$$";
                timerHandler.postDelayed(new BookActivity.RecordingTicker(), 2000);
            }
        }
    }
}
