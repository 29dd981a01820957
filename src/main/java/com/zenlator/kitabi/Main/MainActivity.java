/*
 * Runs the app's main screen: a toolbar with title, search and layout toggle, a two-tab pager for
 * the local shelf and the online store, a banner slot, interstitial ads, a first-run instruction
 * overlay and handling of a book opened by the BOOK_UID intent extra. onCreate wires all of these
 * in order. It starts the ad SDK and the banner, scans and loads local books, builds the pager and
 * toolbar widgets, sets up onboarding, answers the deep link, then asks for a review and sets up
 * remote config. PagesAdapter writes the static storeFragment and currentFragment fields, and
 * search, category filtering, publisher lookup, unpublished books and refreshBooks all reach the
 * store through storeFragment. Interstitials are gated by the shared
 * BookActivity.interstitialShowing flag and the LAST_SHOWN time kept through PrefsHelper.
 */
package com.zenlator.kitabi.Main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.zenlator.kitabi.R;
import com.zenlator.kitabi.BookModule.BookActivity;
import com.zenlator.kitabi.BookModule.BookSettingsDialog;
import com.zenlator.kitabi.StoreModule.BookDownloader;
import com.zenlator.kitabi.StoreModule.BookInfo;
import com.zenlator.kitabi.StoreModule.CategoryAdapter;
import com.zenlator.kitabi.StoreModule.StoreAdapter;
import com.zenlator.kitabi.StoreModule.StoreFragment;

import app.ads.AnimationUtil;
import app.ads.PrefsHelper;
import app.font.FontManager;
import app.pager.TabFragmentAdapter;
import app.shelf.BookLoader;
import app.shelf.BookRepository;
import app.shelf.ShelfFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Acts as the listener for store sign-in, category picks, the settings dialog and download clicks;
 * the settings-dialog callbacks further down do nothing here.
 */
public class MainActivity extends AppCompatActivity
        implements StoreFragment.LoginHandler, CategoryAdapter.CategoryViewHolder.OnCategorySelectedListener,
        BookSettingsDialog.BookSettingsListener, StoreAdapter.DownloadClickListener {

    /**
     * Holds one child at a time: the AdView once a banner has loaded, otherwise the inflated
     * placeholder; updateBannerView swaps between them.
     */
    LinearLayout bannerContainer;

    private BookSettingsDialog settingsFragment;

    /**
     * Static so the static refreshBooks can reach it; it stays null until
     * PagesAdapter.createFragment builds page 1.
     */
    private static StoreFragment storeFragment;
    /**
     * The fragment most recently built by createFragment, which need not be the page on screen;
     * onConfigurationChanged forwards only when it is a ShelfFragment.
     */
    private static Fragment currentFragment;
    private ViewPager pager;
    private PagesAdapter pagerAdapter;
    private View toolbarView;
    private SlidingTabLayout tabLayout;

    private FrameLayout container;

    private TextView titleText;
    private EditText searchBar;
    private ImageButton searchButton;
    private ToggleButton listToggle;

    private Menu optionsMenu;
    /**
     * Stays false until the banner listener's onAdLoaded fires, so the first updateBannerView call
     * from loadBannerAd shows the placeholder.
     */
    private boolean adLoaded = false;
    private AdView bannerAd;
    private int touchSlop;
    /**
     * Set when an interstitial loads; cleared again on dismissal, on a failure to show and on a
     * load failure.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;

    private FontManager fontManager;
    private BookLoader bookObserver;

    private com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;

    private ProgressBar loadingProgress;

    /**
     * Inflated once in onCreate with no parent and put back into bannerContainer each time
     * updateBannerView gets false.
     */
    View bannerPlaceholder;

    /**
     * Asks the Play review API for a ReviewInfo; the answer arrives asynchronously in
     * onReviewFlowRequested. onCreate calls this, so each creation of the activity makes a
     * request.
     */
    private void requestReview(){
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(
                task -> onReviewFlowRequested(reviewManager, task));
    }

    private void onReviewFlowRequested(ReviewManager reviewManager, Task<ReviewInfo> task) {
        // The flow is launched only when the request succeeded; on failure nothing further
        // happens.
        if(task.isSuccessful()){
            reviewManager.launchReviewFlow(this, task.getResult()).addOnCompleteListener(
                    this::onTaskComplete);
        }
    }

    private void onTaskComplete(Task<?> task) {
    }

    /**
     * Feeds the first-run instruction pager with one image per page.
     */
    private class InstructionPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        Activity context;

        /**
         * The array order is the page order, and getCount returns its length, five pages.
         */
        int[] instructionImages = new int[]{R.drawable.instruction_0, R.drawable.instruction_1, R.drawable.instruction_2,
                R.drawable.instruction_3, R.drawable.instruction_4};

        public InstructionPagerAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return instructionImages.length;
        }

        /**
         * Pages are keyed by their own view, because instantiateItem returns the layout it adds to the
         * container.
         */
        @Override
        public boolean isViewFromObject(@androidx.annotation.NonNull View
                                     view, @androidx.annotation.NonNull Object object) {
            return view == object;
        }

        @androidx.annotation.NonNull
        @Override
        public Object instantiateItem(@androidx.annotation.NonNull ViewGroup
                                       container, int position) {
            // Each page wraps its image in a centered LinearLayout, and that same layout object is
            // the page key used by isViewFromObject and destroyItem.
            LinearLayout layout = new LinearLayout(this.context);
            ImageView imageView = new ImageView(this.context);
            imageView.setImageResource(0);
            imageView.setImageResource(instructionImages[position]);
            layout.setGravity(Gravity.CENTER);
            layout.addView(imageView);
            // The page must be added to the container before it is returned, or the ViewPager
            // would have a key with no view on screen.
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(@androidx.annotation.NonNull
                                       ViewGroup container, int position, @androidx.annotation.NonNull Object object) {
            // The object is the LinearLayout returned by instantiateItem for this position.
            container.removeView((LinearLayout) object);
        }
    }

    /**
     * Supplies the two main tabs: titles fixes both the tab count and their order, with page 0 the
     * shelf and page 1 the store.
     */
    private static class PagesAdapter extends TabFragmentAdapter {

        private static final String[] titles = {
                "My Books", "Download"};

        public PagesAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @NonNull
        @Override
        protected Fragment createFragment(int position) {
            // Each call builds a new fragment and overwrites the static currentFragment; any
            // position other than 0 or 1 also gets a shelf.
            switch (position) {
                case 0:
                    currentFragment = new ShelfFragment();
                    break;
                case 1:
                    // This is the only place in the activity that sets storeFragment, so store
                    // features need page 1 to have been built first.
                    storeFragment = new StoreFragment();
                    currentFragment = storeFragment;
                    break;
                default:
                    currentFragment = new ShelfFragment();
            }
            return currentFragment;
        }
    }

    private void showUnpublishedBooksOrError() {
        // Shows unpublished books only when both the store page exists and a Firebase user is
        // signed in; signed out gives the firebase_error toast, and signed in without a store page
        // does nothing.
        if (storeFragment != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            storeFragment.showUnpublishedBooks();
        } else if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast toast = Toast.makeText(this,
                    getResources().getString(R.string.firebase_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional leading minus, digits and an optional fraction part: "0.5" and "-1"
        // match, while ".5", "1." and "" do not.
        return str.matches("-?\\d+(\\.\\d+)?") || str.matches("-?\\d+\\.\\d+");
    }

    private void openPlayStore() {
        // Tries the Play Store app through the market: scheme first; ActivityNotFoundException
        // means no app handles it, so the same listing is opened as a web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.zenlator.QuranMajeed")));
        } catch (ActivityNotFoundException anfe) {
            // Open the app's page on the Google Play website
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + "com.zenlator.QuranMajeed")));
        }
    }

    private void showSettingsDialog() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If a dialog with this tag is already attached, nothing is opened, which keeps repeated
        // taps from stacking settings dialogs.
        android.app.Fragment fragment = fm.findFragmentByTag("fragment_settings");
        if (fragment != null)
            return;

        // The transaction goes on the back stack before show commits it, so Back pops the dialog.
        ft.addToBackStack(null);
        settingsFragment = BookSettingsDialog.newInstance(4);
        settingsFragment.show(ft, "fragment_settings");
        // The listener is attached after show, so the dialog reports back to this activity, whose
        // settings callbacks do nothing.
        settingsFragment.attachListener(this);
    }

    private void performSearch() {
        // Runs a store search only when the store page exists, the text is non-empty and a user is
        // signed in. Empty text gives its toast before sign-in is checked, and non-empty text
        // while signed in but with no store page does nothing.
        if (storeFragment != null && !searchBar.getText().toString().equals("")
                && FirebaseAuth.getInstance().getCurrentUser() != null) {
            storeFragment.searchForBooks(searchBar.getText().toString());
        } else if (searchBar.getText().toString().equals("")) {
            Toast toast = Toast.makeText(this,
                    getResources().getString(R.string.search_empty_error), Toast.LENGTH_SHORT);
            toast.show();
        } else if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            Toast toast = Toast.makeText(this,
                    getResources().getString(R.string.firebase_error), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void updateBannerView(Boolean loaded) {
        // The container is made visible in both branches, so it shows the placeholder while no
        // banner has loaded.
        bannerContainer.setVisibility(View.VISIBLE);
        if (loaded) {
            // Remote volume settings are applied again each time a banner becomes ready.
            updateAdsVolume();
            // Old children are removed before adding, because a view that already has a parent
            // cannot be added again.
            bannerContainer.removeAllViews();
            // The banner starts fully transparent and fades in over 1000 ms.
            bannerAd.setAlpha(0f);
            bannerContainer.addView(bannerAd);
            bannerAd.animate().alpha(1f).setDuration(1000);
        } else {
            // The placeholder's button leads to the download dialog; the listener is set again on
            // each call, replacing the earlier one.
            Button btnDownload = bannerPlaceholder.findViewById(R.id.btnDownloadPlaceholder);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDownloadDialog();
                }
            });
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerPlaceholder);
        }

    }

    private void shareApp() {
        // Shares a plain-text message with the app name as subject and the store link appended to
        // the body; any exception is swallowed, so a failure leaves the screen as it was.
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getResources().getString(R.string.app_name);
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    getResources().getString(R.string.share_message) +
                            "\n\nhttps://play.google.com/store/apps/details?" +
                            "id=com.zenlator.kitabi");
            startActivity(Intent.createChooser(sharingIntent,
                    getResources().getString(R.string.share_kitabi)));
        } catch (Exception e) {
        }
    }

    private void showAboutDialog() {
        // The dialog's content comes from the about layout; the title feature is requested before
        // show, since window features must be set before content is installed.
        final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).setView(R.layout.about).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        // Looked up only after show, because an AlertDialog installs its view when it is shown;
        // the image acts as the close button.
        ImageView close = dialog.findViewById(R.id.imageView4);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    private void loadBannerAd() {
        // Unit id and size are set before loadAd, as the banner SDK needs both before a request.
        String unitId = getResources().getString(R.string.ADID_BANNER);
        bannerAd.setAdUnitId(unitId);
        bannerAd.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        // Shows the placeholder at once while the request is pending; if the load fails the
        // placeholder simply stays.
        updateBannerView(adLoaded);

        bannerAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The flag is set before the view update so any later updateBannerView call keeps
                // showing the ad.
                adLoaded = true;
                updateBannerView(adLoaded);

            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdImpression() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
            }

            @Override
            public void onAdOpened() {
            }
        });
        // loadBannerAd is started from the MobileAds initialization callback, so this request is
        // made only after the SDK is ready.
        com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
        bannerAd.loadAd(builder.build());
    }

    public void updateAdsVolume() {
        // Reads "ads_volume" from remote config. "default" leaves the SDK untouched and "muted"
        // mutes the app's ads. A number in -1..1 sets the volume to its absolute value, so "-0.3"
        // gives 0.3 and "0.7" gives 0.7. "2" or text such as "loud" changes nothing.
        String volume = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString("ads_volume");
        if (!volume.equals("default")) {
            if (volume.equals("muted")) {
                MobileAds.setAppMuted(true);
            } else if (isNumeric(volume) && !volume.equals("")) {
                    float vol = Float.parseFloat(volume);
                    if (vol < 0 && Math.abs(vol) <= 1 && Math.abs(vol) >= 0) {
                        MobileAds.setAppVolume(Math.abs(vol));
                    } else if (vol <= 1 && vol >= 0) {
                        MobileAds.setAppVolume(vol);
                    }

                } else {
                    return;
            }
        }
    }


    private void applyShelfLayout() {
        // Reaches the shelf views by child index: the pager's first child holds a frame whose
        // child 0 is the shelf grid's container and child 1 is the list RecyclerView, so changing
        // that layout breaks these casts. The null check covers calls made before the pager has
        // any children.
        ViewGroup group = ((ViewGroup) pager.getChildAt(0));
        if (group != null) {
           ViewGroup frame = ((ViewGroup) group.getChildAt(0));
            // The shelf view is passed first and the list second; applyListLayout passes them in
            // the reverse order.
            AnimationUtil.crossSlide(frame.getChildAt(0), frame.getChildAt(1));
            // The shelf RecyclerView sits one level deeper, as child 0 of this container; its data
            // is refreshed and its layout animation replayed.
            ViewGroup bookShelf = ((ViewGroup) frame.getChildAt(0));
            ((RecyclerView) bookShelf.getChildAt(0)).getAdapter().notifyDataSetChanged();
            ((RecyclerView) bookShelf.getChildAt(0)).scheduleLayoutAnimation();
        }
    }

    private void applyListLayout() {
        ViewGroup group = ((ViewGroup) pager.getChildAt(0));
        if (group != null) {
           ViewGroup frame = ((ViewGroup) group.getChildAt(0));
            // In the list branch frame child 1 is itself the RecyclerView, with no wrapper in
            // between.
            AnimationUtil.crossSlide(frame.getChildAt(1), frame.getChildAt(0));
            ((RecyclerView) frame.getChildAt(1)).getAdapter().notifyDataSetChanged();
            ((RecyclerView) frame.getChildAt(1)).scheduleLayoutAnimation();
        }
    }

    @Override
    public void onBackPressed() {
        // finish does not stop this method, so the repository state is still saved after it.
        super.onBackPressed();
        this.finish();
        BookRepository.getInstance().saveState();
    }

    @Override
    public void onCategorySelected(String category) {
        try {
            // A NullPointerException here, whether storeFragment is null or one is thrown inside
            // the filter, is reported as a category with no books.
            storeFragment.filterListByCategory(category);
        } catch (NullPointerException exception) {
            Toast.makeText(this, "This category has no books", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOrientationChanged(float fontSize, int textDirection) {

    }

    @Override
    public void onFontOffsetChanged(float value) {

    }

    @Override
    public void setTypeface(Typeface typeface) {

    }

    @Override
    public void applyColorMode(int val) {

    }

    @Override
    public void onAnimationChanged() {

    }

    @Override
    public void saveReadingState() {

    }

    @Override
    public void setDefaultColor(int bg) {

    }

    @Override
    public void setFontOffset(float value) {

    }

    @Override
    public void reloadTypeface() {

    }

    @Override
    public void redrawPage() {

    }

    @Override
    public boolean hasFolderAccess() {
        // Always reports no folder access to the settings dialog.
        return false;
    }

    /**
     * Reads the action bar size from the current theme
     *
     * @return The action bar height in pixels, or -1 if it is not set
     */
    protected int getActionBarHeight() {
        final TypedValue value = new TypedValue();
        final int[] attr = new int[]{R.attr.actionBarSize};
        final TypedArray array = obtainStyledAttributes(value.data, attr);

        // -1 is returned when the attribute is not set, which would shrink the pager padding in
        // onCreate by one pixel.
        final int result = array.getDimensionPixelSize(0, -1);
        // The value is read before recycle, which returns the array to the system for reuse.
        array.recycle();
        return result;
    }

    public String getPublisher(String publisherId) {
        // Returns the publisher name stored under this id in the store fragment's publishers map,
        // or an empty string while no store page exists.
        if (storeFragment != null)
            return (String) storeFragment.publishers.get(publisherId);
        else
            return "";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Uses exact class equality, so only a plain ShelfFragment gets the new configuration and
        // subclasses would not.
        if (currentFragment != null && currentFragment.getClass() == ShelfFragment.class)
            currentFragment.onConfigurationChanged(newConfig);
    }

    public void onLayoutToggled() {
        // Does nothing until the toggle has been found in onCreate. Checked stores true under
        // SHELFLAYOUT and shows the shelf; unchecked stores false and shows the list.
        if (listToggle != null) {
            if (listToggle.isChecked()) {
                PrefsHelper.putBoolean("SHELFLAYOUT", listToggle.isChecked());
                applyShelfLayout();
            } else {
                PrefsHelper.putBoolean("SHELFLAYOUT", listToggle.isChecked());
                applyListLayout();
            }
        }
    }

    private void scheduleOnboarding(final SharedPreferences
                                            sharedPref) {
        // After 250 ms, switches to the store tab with animation when there are no local books and
        // onboarding has already been finished; called from onCreate and from the instruction
        // finish button.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (BookRepository.getInstance().books.size() == 0 &&
                        sharedPref.getBoolean("Onboarding_Instructions", false)) {
                    pager.setCurrentItem(1, true);
                }
            }
        }, 250);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        // The AdView is built in code and only joins bannerContainer once a banner has loaded.
        bannerAd = new AdView(this);
        bannerContainer = findViewById(R.id.bannerAdLayout);
        bannerPlaceholder = getLayoutInflater().inflate(R.layout.banner_ad_placeholder, null);

        loadingProgress = findViewById(R.id.bookLoading);

        loadingProgress.setVisibility(View.GONE);
        // The loading spinner starts hidden and is tinted with the primary color; showLoading and
        // hideLoading toggle it later.
        loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);

        // Once the ad SDK is ready, an interstitial is requested if the gap since LAST_SHOWN
        // allows and none is pending, and only then does the banner start loading.
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                if (shouldShowInterstitial() && !BookActivity.interstitialShowing) {
                    showInterstitialAd();
                }
                loadBannerAd();
            }

        });
        updateAdsVolume();

        // The toolbar becomes the action bar with its home icon and title hidden; the custom view
        // inflated next shows the app name instead.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        View customNav = LayoutInflater.from(this).inflate(R.layout.custom_action_bar, null);
        TextView title = customNav.findViewById(R.id.title_text);
        title.setText(R.string.app_name);

        getSupportActionBar().setCustomView(customNav);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.primary));

        // AnimationUtil receives this activity in a static field before copyBooks runs.
        AnimationUtil.activity = this;
        AnimationUtil.copyBooks();

        bookObserver = new BookLoader();
        // Books live under "books" in the app's internal files folder; the folder is scanned
        // before the repository loads books and categories, and the loader is then registered to
        // hear about downloads.
        String folder = getFilesDir().getAbsolutePath() + "/books";
        BookLoader.scanBooks(folder);
        BookRepository.getInstance().loadBooks();
        BookRepository.getInstance().loadCategories();

        BookDownloader.addToObserverList(bookObserver);
        ViewCompat.setElevation(findViewById(R.id.header), getResources().getDimension(R.dimen.toolbar_elevation));
        toolbarView = (View) findViewById(R.id.toolbar);

        pagerAdapter = new PagesAdapter(getSupportFragmentManager());
        pager = ((ViewPager) findViewById(R.id.pager));
        pager.setAdapter(pagerAdapter);

        // While the pages slide, the search widgets slide in from the right and the toggle and
        // title slide out to the left.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          @androidx.annotation.Px int positionOffsetPixels) {
                // Made visible on every scroll callback, even one with offset 0 where nothing else
                // moves.
                searchBar.setVisibility(View.VISIBLE);
                // positionOffset runs from 0 to 1 while moving from the shelf to the store. With a
                // 200 px search bar at offset 0.5, the bar goes to x = 200 * 0.5 * 1.5 = 150 and
                // the button to 150 + 200 + 16 = 366. With a 100 px title the toggle goes to -75
                // and the title to -75 plus the toggle width.
                if (positionOffset != 0) {
                    searchButton.setVisibility(View.VISIBLE);
                    searchBar.setVisibility(View.VISIBLE);
                    searchBar.setX((searchBar.getWidth()) * (1 - positionOffset) * 1.5f);
                    searchButton.setX((searchBar.getWidth() * (1 - positionOffset) * 1.5f + searchBar.getWidth()) + 16f);
                    listToggle.setX(-titleText.getWidth() * positionOffset * 1.5f);
                    titleText.setX(-titleText.getWidth() * positionOffset * 1.5f + listToggle.getWidth());

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu on every page change so the unpublished item follows
                // the current page. Before the menu exists, optionsMenu is null and
                // onPrepareOptionsMenu skips the rebuild.
                onPrepareOptionsMenu(optionsMenu);
            }
        });

        // The pager wrapper is padded by the action bar height plus the tab height so pages start
        // below the header and tabs.
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
        // Initialize our tab layout
        findViewById(R.id.pager_wrapper).setPadding(0, getActionBarHeight() + tabHeight, 0, 0);
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        // The tab indicator color is transparent, and the tabs share the width evenly once bound
        // to the pager.
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.transparent));
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(pager);

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        container = (FrameLayout) findViewById(R.id.container);

        listToggle = (ToggleButton) findViewById(R.id.list_toggle);
        // The toggle is disabled while the layout is applied and enabled again 400 ms later, so
        // further taps inside that window are ignored.
        listToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listToggle.setEnabled(false);
                onLayoutToggled();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listToggle.setEnabled(true);
                    }
                }, 400);
            }
        });



        // Restores the stored SHELFLAYOUT choice, falling back to the current state; if it
        // differs, the listener above runs at once and the null check in the layout methods covers
        // a pager with no children yet.
        listToggle.setChecked(PrefsHelper.getBoolean("SHELFLAYOUT", listToggle.isChecked()));

        titleText = (TextView) findViewById(R.id.title_text);
        searchBar = (EditText) findViewById(R.id.search_bar);
        searchButton = (ImageButton) findViewById(R.id.search_button);

        // Before the first layout pass getWidth returns 0, so both start at x 0 and stay hidden
        // until a page scroll places them.
        searchBar.setX(searchBar.getWidth() * 1.5f);
        searchButton.setX(searchBar.getWidth() * 1.5f);

        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performSearch();
            }
        });

        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled and consumed; any other action
                // returns false and falls through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    if (textView != null) {
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The window's soft keyboard is hidden first, then an implicit show is
                        // requested for the same text view.
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                        imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                    }
                    return true;
                }
                return false;
            }
        });

        // The "Onboarding_Instructions" flag in the default shared preferences stays false until
        // the finish button is pressed, and it decides whether the overlay appears.
        final SharedPreferences sharedPref = PreferenceManager.
                getDefaultSharedPreferences(this);
        final Button finish = (Button) findViewById(R.id.finish);
        final ViewPager instruction = (ViewPager) findViewById(R.id.instructions);
        final View layer = findViewById(R.id.layer);
        final InstructionPagerAdapter instructionPagerAdapter =
                new InstructionPagerAdapter(this);
        instruction.setAdapter(instructionPagerAdapter);
        instruction.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                          @androidx.annotation.Px int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows the finish button only on the last instruction page, index 4 of 5, and
                // only while the instruction pager is visible.
                if (position == instructionPagerAdapter.getCount() - 1) {
                    if (instruction.getVisibility() == View.VISIBLE) {
                        finish.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        finish.getBackground().setColorFilter(getResources().getColor(R.color.primary),
                PorterDuff.Mode.MULTIPLY);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the overlay brings back the header, hides the dim layer and slides the
                // instructions away before saving the flag.
                findViewById(R.id.header).setVisibility(View.VISIBLE);
                layer.setVisibility(View.GONE);
                AnimationUtil.slideOutToBottom(instruction);
                finish.setVisibility(View.GONE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("Onboarding_Instructions", true);
                // commit writes synchronously, so the flag is saved before scheduleOnboarding
                // reads it 250 ms later.
                editor.commit();
                scheduleOnboarding(sharedPref);
            }

        });
        // The overlay runs on first launch only; since onCreate is on the UI thread, runOnUiThread
        // runs the block at once.
        if (!sharedPref.getBoolean("Onboarding_Instructions", false)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    instruction.startAnimation(fadeIn);
                    findViewById(R.id.header).setVisibility(View.GONE);
                    layer.setVisibility(View.VISIBLE);
                    instruction.setVisibility(View.VISIBLE);
                }
            });
        }

        // A BOOK_UID extra names a store book to open. The static flag in StoreFragment makes
        // keepSynced on books and categories happen once per process.
        String uid = getIntent().getStringExtra("BOOK_UID");
        if (uid != null) {
            if (StoreFragment.getPersistenceSet() == false) {
                com.google.firebase.database.FirebaseDatabase database = com.google.firebase.database.FirebaseDatabase.getInstance();
                database.getReference("books").keepSynced(true);
                database.getReference("categories").keepSynced(true);
                StoreFragment.setPersistenceSet(true);
            }
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                // A single read of the books node filtered on key equal to the uid, so at most one
                // child comes back; signed-out users get the firebase_error toast instead.
                com.google.firebase.database.FirebaseDatabase.getInstance().getReference("books").orderByKey().equalTo(uid).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull com.google.firebase.database.DataSnapshot dataSnapshot) {
                        for (com.google.firebase.database.DataSnapshot booksSnapshot : dataSnapshot.getChildren()) {
                            BookInfo bookInfo = booksSnapshot.getValue(BookInfo.class);
                            // A book counts as owned when the repository holds the key author +
                            // title, for example "A" and "B" give "AB". Owned books are opened
                            // after download behind a spinner that is cancelled after 5000 ms;
                            // others start a fresh download.
                            if (BookRepository.getInstance().containsBook(
                                    bookInfo.author + bookInfo.title)) {
                                final ProgressDialog progress = new ProgressDialog(MainActivity.this);
                                progress.setTitle(R.string.loading_dlg_text);
                                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progress.show();
                                BookDownloader downloader = new BookDownloader(MainActivity.this);
                                downloader.openBookAfterDownload(booksSnapshot.getKey());
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.cancel();
                                    }
                                }, 5000);
                            } else
                                new BookDownloader(booksSnapshot.getKey(), bookInfo.getUrl(), MainActivity.this, true);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull com.google.firebase.database.DatabaseError databaseError) {
                    }
                });
            } else {
                Toast.makeText(this, getString(R.string.firebase_error), Toast.LENGTH_SHORT).show();
            }
        }

        // Applies the stored shelf or list layout again 100 ms after creation.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLayoutToggled();
            }
        }, 100);
        // A returning user with onboarding done and an empty shelf lands on the store tab.
        scheduleOnboarding(sharedPref);
        requestReview();

        fontManager = FontManager.getInstance();
        fontManager.init(this);
        remoteConfig = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        // Remote config is fetched at most once per 3600 seconds, and its defaults come from the
        // bundled XML.
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(3600).build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Runs both on first creation and from onPrepareOptionsMenu after a clear, so every
        // visibility here is worked out again each time.
        menu.findItem(R.id.settings).getIcon().
                setTint(getResources().getColor(R.color.primary));
        // Sign-out is visible only while Google Sign-In has a last signed-in account.
        if (com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this) == null) {
            menu.findItem(R.id.action_sign_out).setVisible(false);
        } else {
            menu.findItem(R.id.action_sign_out).setVisible(true);
        }
        menu.findItem(R.id.overflow).getIcon().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // The unpublished item is hidden on the shelf tab, page 0, and left visible on the store
        // tab.
        if (pager.getCurrentItem() == 0) {
            menu.findItem(R.id.unpublished).setVisible(false);
        }
        // Kept for signIn, signOut and the pager's onPageSelected, which all need the current
        // menu.
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_sign_out:
                storeFragment.signOut();
                break;
            case R.id.settings:
                showSettingsDialog();
                break;
            case R.id.unpublished:
                showUnpublishedBooksOrError();
                break;
            case R.id.action_about:
                showAboutDialog();
                break;
            case R.id.action_share:
                shareApp();
                break;
        }
        // Every item is still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clears and re-inflates the menu each time it is prepared, so the tab and sign-in state
        // at that moment decide what is shown; a null menu is left alone.
        if (menu != null) {
            menu.clear();
            onCreateOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Startup can reach this check and the one in the ad SDK callback. Because showInterstitialAd
     * sets interstitialShowing first, a second request is blocked while one is pending.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen may show an interstitial if the gap since LAST_SHOWN allows
        // and none is pending.
        if (shouldShowInterstitial() && !BookActivity.interstitialShowing) {
            showInterstitialAd();
        }
    }

    public void showDownloadDialog() {
        // Reached from the placeholder's button; Yes opens the store listing through openPlayStore
        // and No only closes the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Download");

        alertDialogBuilder
                .setMessage("Would you like to visit Play Store to download Quran Majeed App?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openPlayStore();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    // True once more than a minute has passed since the stored "LAST_SHOWN" time
    public boolean shouldShowInterstitial() {
        // The gap is measured in minutes, so 1 means 60,000 ms.
        long adsVisibilityDuration = 1;
        long now = System.currentTimeMillis();
        long elapsed = 0;
        try {
            // With no stored time, now is saved and elapsed stays 0, so the very first check
            // returns false. With a saved 1,000,000 and now 1,070,000, elapsed is 70,000, above
            // 60,000, so it returns true. abs counts a clock set backwards as elapsed time, and an
            // unparsable value leaves elapsed at 0.
            String savedTS = PrefsHelper.getString("LAST_SHOWN", "");
            if (!TextUtils.isEmpty(savedTS)) {
                elapsed = Math.abs(now - Long.parseLong(savedTS));
            } else {
                PrefsHelper.putString("LAST_SHOWN", String.valueOf(now));
            }
        } catch (NumberFormatException nfe) {
        }
        if (elapsed > 1000 * 60 * adsVisibilityDuration) {
            return true;
        }
        return false;
    }

    /**
     * interstitialShowing is set before loading and cleared on dismissal, on a failure to show, or on a load
     * failure. LAST_SHOWN is updated only on dismissal or a failure to show, so after a load
     * failure the next trigger may request again at once.
     */
    public void showInterstitialAd() {
        try {
            updateAdsVolume();
        } catch (Exception e) {
        }
        // Set before the asynchronous load, so the startup callback, onResume and download clicks
        // skip their own requests while this one is pending.
        BookActivity.interstitialShowing = true;
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, getResources().getString(R.string.InterstitialID), adRequest,
                new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@androidx.annotation.NonNull com.google.android.gms.ads.interstitial.InterstitialAd inInterstitialAd) {
                        interstitialAd = inInterstitialAd;
                        if (interstitialAd != null) {
                            interstitialAd.show(MainActivity.this);
                        }
                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Dismissal records the time through PrefsHelper, which
                                        // starts the next one-minute gap, and then frees the flag.
                                        interstitialAd = null;
                                        PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis()));
                                        BookActivity.interstitialShowing = false;
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
                                        // A failure to show is handled the same way as a
                                        // dismissal, so the ad does not retry before the next gap
                                        // has passed.
                                        interstitialAd = null;
                                        PrefsHelper.putString("LAST_SHOWN", String.valueOf(System.currentTimeMillis()));
                                        BookActivity.interstitialShowing = false;
                                    }

                                    @Override
                                    public void onAdClicked() {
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
                    public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                        BookActivity.interstitialShowing = false;
                    }

                });
    }

    public void showLoading() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingProgress.setVisibility(View.GONE);
    }

    public static void refreshBooks() {
        // The store page must have been created first, since this uses the static storeFragment
        // directly.
        storeFragment.refreshRecyclerView();
    }

    @Override
    public void onDownloadClicked() {
        // A download click uses the same time gap and pending-flag gate as startup and resume.
        if (shouldShowInterstitial() && !BookActivity.interstitialShowing) {
            showInterstitialAd();
        }
    }

    @Override
    public void signIn() {
        // Shows or hides the sign-out item at once; before the menu exists this does nothing, and
        // the next menu rebuild resets it from the Google Sign-In account.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_sign_out).setVisible(true);
        }
    }

    @Override
    public void signOut() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_sign_out).setVisible(false);
        }
    }
}
