/*
 * Supplies the page views for a page-flipping book reader, one per entry of the book's page texts,
 * where an entry equal to "ad" becomes an ad page. getView reuses a PageViewHolder, applies the
 * theme colors picked by the DEFAULT_COLOR preference and shows an optional page image. It then
 * hands the text to a background thread that highlights a search match, formats the text and posts
 * it back to the UI thread. Taps either toggle the bars through PageAnimator or, outside
 * BOOKANIMATION mode 2, turn pages by where the last touch landed. updateBook swaps in new page
 * texts and refreshes the views.
 */
package app.pageflip;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.BookModule.BookData;
import com.zenlator.kitabi.R;

import app.ads.Constants;
import app.ads.ImageItem;
import app.ads.NativeAdManager;
import app.ads.PrefsHelper;
import app.ads.TextLayoutUtils;
import app.font.FontManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import reader.PageAnimator;
import reader.PageNavigationListener;
import reader.PageViewHolder;

/**
 * Adapter for displaying book pages with text, images, ads, and navigation interactions.
 */
public class PageAdapter extends BaseAdapter {
    // State references
    private Context context;
    /**
     * Receives previousPage and nextPage from taps near the top and bottom of a page.
     */
    private PageNavigationListener pageListener;
    private BookData bookModel;
    /**
     * Shows and hides the bars; it is set up again after system UI visibility changes and book
     * updates.
     */
    private PageAnimator flipController;

    // Resources and helpers
    private LayoutInflater inflater;
    /**
     * Read again on every page load, so a font change shows on the next bind.
     */
    FontManager fontManager;
    private NativeAdManager adManager;
    private Random random;

    // Drawable IDs for ad placeholders
    private int[] adDrawableIds = {R.drawable.ad7, R.drawable.ad8};

    // Theme colors
    int[] textColors, backgroundColors;
    private int[] accentColors;

    Activity activity;
    /**
     * One CharSequence per page, in page order; ad pages hold the text "ad".
     */
    ArrayList items;
    /**
     * Filled in the constructor with one bitmap per adDrawableIds entry; showAdPlaceholder picks
     * between the first two.
     */
    private Bitmap[] adBitmaps = new Bitmap[3];
    Typeface typeface;
    /**
     * Set by the touch listener before the click listener reads it, in the touched view's
     * coordinates.
     */
    private int touchY; // Track touch position for flipping
    private int screenHeight; // Screen height for flip logic

    public PageAdapter(Context context, BookData bookData) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The context must be both an Activity and a PageNavigationListener, or one of these casts
        // throws ClassCastException.
        this.activity = (Activity) context;
        this.pageListener = (PageNavigationListener) context;
        // A copy of the page texts, so updateBook can clear and refill it without touching
        // bookData.pageTexts.
        this.items = new ArrayList(bookData.pageTexts);
        this.bookModel = bookData;
        this.fontManager = FontManager.getInstance();
        this.typeface = fontManager.getTypeface();
        this.adManager = NativeAdManager.getInstance();
        this.textColors = BookActivity.textColors;
        this.backgroundColors = BookActivity.backgroundColors;
        this.accentColors = BookActivity.iconColors;
        this.flipController = new PageAnimator(this.activity);
        this.flipController.setup();
        // The bar controller is set up again after every system UI visibility change.
        this.activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                flipController.setup();
            }
        });
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled off, the ad images decode at their stored pixel size, without density
        // scaling.
        options.inScaled = false;
        for (int i = 0; i < adDrawableIds.length; i++) {
            adBitmaps[i] = BitmapFactory.decodeResource(activity.getResources(), adDrawableIds[i], options);
        }
        random = new Random();
    }

    /**
     * Reads the display size on every tap, so a rotation is seen at the next tap.
     */
    private int getScreenHeight() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    /**
     * Schedules removal of text highlighting
     */
    final void scheduleHighlightClear(TextView textView) {
        // Called from the UI thread, so the Handler posts to that thread's looper. The Thread
        // wrapper only forwards run() to the remover, so no new thread starts.
        new Handler().postDelayed(new Thread(new HighlightRemoverRunnable(textView)), 400L);
    }

    /**
     * Sets the chapter title for the page
     */
    private void setChapterTitle(TextView chapterTextView, int pageIndex) {
        // Every page shows the same title, taken from the BookData singleton.
        chapterTextView.setText(BookData.getInstance().getTitle());
    }

    /**
     * Sets the page number
     */
    private void setPageNumber(TextView pageNumberTextView, int pageIndex) {
        pageNumberTextView.setTypeface(typeface);
        // Page numbers are 1-based, e.g. index 0 shows "1".
        pageNumberTextView.setText("" + (pageIndex + 1));
    }

    /**
     * Loads and formats the page text on a background thread
     */
    private void loadPageTextAsync(TextView pageTextView, int pageIndex) {
        // Each call starts a new thread. Its result reaches the view only through runOnUiThread,
        // and only while the view is still tagged with its page, so a recycled view keeps its own.
        pageTextView.setTag(pageIndex);
        Thread pageLoader = new Thread(new PageLoaderRunnable(this, pageTextView, pageIndex));
        pageLoader.start();
    }

    /**
     * Removes only the first BackgroundColorSpan, the single highlight PageLoaderRunnable adds. It
     * needs the view's text to still be a SpannableString when it runs, or the cast throws.
     */
    class HighlightRemoverRunnable implements Runnable {
        TextView textView;

        HighlightRemoverRunnable(TextView textview) {
            this.textView = textview;
        }

        @Override
        public void run() {
            SpannableString spannable = (SpannableString) textView.getText();
            BackgroundColorSpan[] colorSpans = spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class);
            if (colorSpans.length != 0) {
                spannable.removeSpan(colorSpans[0]);
            }
        }
    }

    /**
     * Holds the view and page index from bind time; the view may be rebound to another page before
     * the load finishes.
     */
    class PageLoaderRunnable implements Runnable {
        final PageAdapter adapter;
        TextView textView;
        int pageIndex;

        PageLoaderRunnable(PageAdapter adapter, TextView textview, int pageIndex) {
            this.adapter = adapter;
            this.textView = textview;
            this.pageIndex = pageIndex;
        }

        @Override
        public void run() {
            // Only the first match of the search term is highlighted. clearSearchQuery is
            // called only when a match exists.
            CharSequence text = (CharSequence) adapter.items.get(pageIndex);

            // The search query is BookActivity state shared by all pages, so the first page loaded
            // that contains the term consumes it.
            if (BookActivity.hasSearchQuery()) {
                CharSequence searchTerm = BookActivity.getSearchQuery();
                int index = TextUtils.indexOf(text, searchTerm);
                if (index != -1) {
                    Spannable spannableText = new SpannableString(text);
                    // The span covers index up to index plus the term length, e.g. a 4-character
                    // term found at 10 highlights characters 10 to 13.
                    spannableText.setSpan(new BackgroundColorSpan(adapter.activity.getResources().getColor(R.color.accent)), index, index + searchTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    BookActivity.clearSearchQuery();
                    text = spannableText;
                }
            }

            // Writes the shared adapter typeface from this background thread; the UI updater
            // applies it later.
            adapter.typeface = adapter.fontManager.getTypeface();
            // Formatting runs here, off the UI thread, so only coloring and setText remain for the
            // UI thread.
            CharSequence formattedText = TextLayoutUtils.justifyLines(TextLayoutUtils.addHairSpaces(text));

            class TextUiUpdater implements Runnable {
                final PageLoaderRunnable loader;
                final CharSequence text;

                TextUiUpdater(PageLoaderRunnable loader, CharSequence text) {
                    this.loader = loader;
                    this.text = text;
                }

                @Override
                public void run() {
                    // Drops the result if the view now shows another page, e.g. a view tagged 7
                    // ignores a late result for page 3.
                    if (!Integer.valueOf(loader.pageIndex).equals(loader.textView.getTag()))
                        return;
                    // DEFAULT_COLOR is 1-based and defaults to 1, so the default maps to index 0
                    // of the color arrays.
                    int colorIndex = PrefsHelper.getInt("DEFAULT_COLOR", 1) - 1;
                    loader.textView.setBackgroundColor(loader.adapter.activity.getResources().getColor(loader.adapter.backgroundColors[colorIndex]));
                    loader.textView.setTextColor(loader.adapter.activity.getResources().getColor(loader.adapter.textColors[colorIndex]));
                    loader.textView.setText(TextLayoutUtils.wrapBidi(text));
                    loader.textView.setTypeface(loader.adapter.typeface);
                    // Clears the highlight 400 ms after the text is shown; with no highlight
                    // present the remover does nothing.
                    loader.adapter.scheduleHighlightClear(loader.textView);
                }
            }
            adapter.activity.runOnUiThread(new TextUiUpdater(this, formattedText));
        }
    }

    /**
     * Displays ad or placeholder content
     */
    private void showAdPlaceholder(RelativeLayout adLayout, ImageView adImage) {
        // With no native ad loaded, themes and shows the built-in placeholder with one of two
        // random images and an install button. Otherwise it hides the placeholder and moves the
        // shared native ad view into this page's frame.
        View nativeAdView = adManager.getAdView();
        ViewGroup adContainer = (FrameLayout) adLayout.findViewById(R.id.frame);
        RelativeLayout placeholderLayout = (RelativeLayout) adLayout.findViewById(R.id.placeholder_relative_layout);

        if (!adManager.isLoaded()) {
            int colorIndex = PrefsHelper.getInt("DEFAULT_COLOR", 1) - 1;
            TextView myAppTextView = (TextView) placeholderLayout.findViewById(R.id.app_name);
            TextView myPlayTextView = (TextView) placeholderLayout.findViewById(R.id.google_play_tv);
            ImageView getPlayImageView = (ImageView) placeholderLayout.findViewById(R.id.top_google_play_icon);
            Button getButton = (Button) placeholderLayout.findViewById(R.id.install_button);

            myAppTextView.setTextColor(activity.getResources().getColor(textColors[colorIndex]));
            myPlayTextView.setTextColor(activity.getResources().getColor(textColors[colorIndex]));
            for (Drawable drawable : myPlayTextView.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.setColorFilter(new PorterDuffColorFilter(activity.getResources().getColor(textColors[colorIndex]), PorterDuff.Mode.SRC_IN));
                }
            }
            getPlayImageView.setColorFilter(activity.getResources().getColor(accentColors[colorIndex]), PorterDuff.Mode.SRC_IN);
            getButton.setBackgroundColor(activity.getResources().getColor(accentColors[colorIndex]));
            placeholderLayout.setVisibility(View.VISIBLE);
            adImage.setImageBitmap(adBitmaps[random.nextInt(2)]);
            getButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Tries the store app's market URI first and falls back to the web URL
                        // when no activity can handle it.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.readerapp")));
                    } catch (ActivityNotFoundException exception) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.readerapp")));
                    }
                }
            });
            // Emptied so a native ad view from an earlier bind does not remain under the
            // placeholder.
            adContainer.removeAllViews();
        } else {
            adContainer.removeAllViews();
            placeholderLayout.setVisibility(View.GONE);
            // A single native ad view serves every ad page, and a view can have only one parent,
            // so it is detached from its previous page first; otherwise addView throws.
            if (nativeAdView.getParent() != null) {
                ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
            }
            nativeAdView.setVisibility(View.VISIBLE);
            adContainer.addView(nativeAdView);
        }
    }

    @Override
    public int getCount() {
        // Hides the loading panel as a side effect every time the list asks for the count.
        activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the page text.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0, in line with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageViewHolder viewHolder;
        View view;

        // Only a new view is inflated and has its children looked up; a recycled view brings its
        // holder in its tag.
        if (convertView == null) {
            viewHolder = new PageViewHolder();
            view = inflater.inflate(R.layout.fragment, parent, false);
            viewHolder.pageNumber = (TextView) view.findViewById(R.id.page_no);
            viewHolder.pageImage = (ImageView) view.findViewById(R.id.page_image);
            viewHolder.adPlaceholder = (ImageView) view.findViewById(R.id.ad_placeholder);
            viewHolder.chapterName = (TextView) view.findViewById(R.id.chapter_name);
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.layout);
            viewHolder.text = (TextView) view.findViewById(R.id.text);

            // Mode 2 gets no top padding; every other mode gets a top padding twice the left
            // padding, e.g. 16 px left gives 32 px top.
            if (PrefsHelper.getInt("BOOKANIMATION", 0) != 2) {
                viewHolder.text.setPadding(viewHolder.text.getPaddingLeft(), viewHolder.text.getPaddingLeft() * 2, viewHolder.text.getPaddingLeft(), 0);
            } else {
                viewHolder.text.setPadding(viewHolder.text.getPaddingLeft(), 0, viewHolder.text.getPaddingLeft(), 0);
            }

            // The extra line spacing equals the default text size, with a multiplier of 1.0.
            viewHolder.text.setLineSpacing(Constants.defaultTextSize, 1.0F);
            view.setTag(viewHolder);
        } else {
            viewHolder = (PageViewHolder) convertView.getTag();
            view = convertView;
        }

        int colorIndex = PrefsHelper.getInt("DEFAULT_COLOR", 1) - 1;
        view.setBackgroundColor(activity.getResources().getColor(backgroundColors[colorIndex]));

        // Handle ad page
        if (((CharSequence) items.get(position)).equals("ad")) {
            viewHolder.pageNumber.setVisibility(View.GONE);
            viewHolder.text.setVisibility(View.GONE);
            viewHolder.pageImage.setVisibility(View.GONE);
            viewHolder.chapterName.setVisibility(View.GONE);
            showAdPlaceholder(viewHolder.layout, viewHolder.adPlaceholder);
            viewHolder.layout.setVisibility(View.VISIBLE);
            return view;
        } else {
            // Hidden here because a recycled view may have shown an ad page before.
            viewHolder.layout.setVisibility(View.GONE);
        }

        // Handle page image
        Map pageImages = BookActivity.imageItems;
        if (pageImages != null) {
            // Images are keyed by page position as a string, e.g. "5" for position 5.
            if (pageImages.containsKey(position + "")) {
                ImageItem imageItem = (ImageItem) BookActivity.imageItems.get(position + "");
                viewHolder.pageImage.setImageBitmap(imageItem.bitmap);
                viewHolder.pageImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.pageImage.setVisibility(View.GONE);
            }
        } else {
            viewHolder.pageImage.setVisibility(View.GONE);
        }

        // Load page text
        loadPageTextAsync(viewHolder.text, position);
        // Made visible again because a recycled view may come from an ad page; the text itself
        // arrives later from the loader.
        viewHolder.text.setVisibility(View.VISIBLE);

        // Handle page number and chapter title
        if (PrefsHelper.getInt("BOOKANIMATION", 0) != 2) {
            // Page number and title are set only outside mode 2; in mode 2 their visibility stays
            // as the layout or an earlier bind left it.
            viewHolder.pageNumber.setTextColor(activity.getResources().getColor(textColors[colorIndex]));
            viewHolder.pageNumber.setVisibility(View.VISIBLE);
            setPageNumber(viewHolder.pageNumber, position);
            viewHolder.chapterName.setTextColor(activity.getResources().getColor(textColors[colorIndex]));
            viewHolder.chapterName.setVisibility(View.VISIBLE);
            setChapterTitle(viewHolder.chapterName, position);
        }

        // In mode 2 any tap toggles the bars. Other modes split the screen height, with the top
        // 20% going back, the bottom 20% going forward and the middle toggling the bars. For
        // example, on a 2000 px screen, y 300 goes back, y 1000 toggles and y 1700 goes forward.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PrefsHelper.getInt("BOOKANIMATION", 0) == 2) {
                    if (flipController.isVisible()) {
                        flipController.hideBars();
                    } else {
                        flipController.showBars();
                    }
                } else {
                    screenHeight = getScreenHeight();
                    double topBound = screenHeight * 0.2;
                    double bottomBound = screenHeight * 0.8;
                    if (touchY < topBound) {
                        pageListener.previousPage();
                    } else if (touchY < bottomBound) {
                        if (flipController.isVisible()) {
                            flipController.hideBars();
                        } else {
                            flipController.showBars();
                        }
                    } else {
                        pageListener.nextPage();
                    }
                }
            }
        });

        // Returning false lets the event go on to the click listener; this listener only records
        // the y position.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                touchY = (int) motionEvent.getY();
                return false;
            }
        });

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Refills the same list instance in place, notifies the views, then sets up the bar controller
     * again.
     */
    public void updateBook(BookData bookData) {
        items.clear();
        items.addAll(bookData.pageTexts);
        bookModel = bookData;
        notifyDataSetChanged();
        flipController.setup();
    }
}
