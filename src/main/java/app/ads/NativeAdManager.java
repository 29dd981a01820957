/*
 * Loads one native ad through the Google Mobile Ads AdLoader and renders it into an inflated
 * NativeAdView. A caller takes the shared instance from getInstance, then calls init (ad unit id
 * from resources) or initWithId, each of which clears loaded and starts loadAd. When an ad
 * arrives, the callback sets loaded, inflates the ad layout, and populateViews copies the assets
 * into a NativeAdInfo, fills the views and binds the ad. The activity, context and loaded flag are
 * static, so each init call overwrites them. getAdView stays null until the first load succeeds.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.zenlator.kitabi.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class NativeAdManager {
    private String adId;
    private NativeAdInfo adData;
    /**
     * Kept so the load callback can inflate the ad layout; overwritten by every init or initWithId
     * call.
     */
    private static Activity activity;
    private static Context appContext;
    private NativeAdView adView;
    private static NativeAdManager instance;

    /**
     * Set true only in the load callback and reset to false by init and initWithId; calling loadAd
     * directly does not reset it.
     */
    private static boolean loaded;

    /**
     * Checks instance outside the lock for the common case, then again inside it so that two
     * threads passing the first check together still create only one manager.
     */
    public static NativeAdManager getInstance() {
        if (instance == null) {
            synchronized (NativeAdManager.class) {
                if (instance == null) {
                    instance = new NativeAdManager();
                }
            }
        }
        return instance;
    }

    public static void setLoaded(boolean l) {
        loaded = l;
    }

    /**
     * Null until the first ad loads, then replaced by a freshly inflated view on each successful
     * load.
     */
    public NativeAdView getAdView() {
        return adView;
    }

    public void init(Activity context) {
        appContext = context;
        activity = context;
        // Reads the ad unit id from the R.string.AdID resource.
        adId = context.getResources().getString(R.string.AdID);
        // Reset before the request starts so isLoaded reports false until the new ad arrives.
        setLoaded(false);
        loadAd();
    }

    /**
     * Same sequence as init, but the caller supplies the ad unit id.
     */
    public void initWithId(Activity context, String adId) {
        appContext = context;
        activity = context;
        this.adId = adId;
        setLoaded(false);
        loadAd();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Needs appContext and adId, so init or initWithId must run first. On failure nothing is
     * done, so loaded stays false and adView keeps its previous value.
     */
    public void loadAd() {
        new AdLoader.Builder(appContext, this.adId)
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        setLoaded(true);
                        // Inflated with no parent, so the caller has to attach getAdView to a
                        // container to show it.
                        adView = (NativeAdView) activity.getLayoutInflater()
                                .inflate(R.layout.ad_content, null);
                        populateViews(nativeAd, adView);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                    }
                })
                .withNativeAdOptions(
                        new NativeAdOptions.Builder()
                                .setMediaAspectRatio(2)
                                .setVideoOptions(
                                        new VideoOptions.Builder().setStartMuted(true)
                                                .build())
                                .build())
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Copies each non-null asset into a new NativeAdInfo, then fills the layout views and
     * registers them. adView.setNativeAd goes last so every asset view is registered when the ad
     * is bound.
     */
    public void populateViews(NativeAd nativeAd, NativeAdView adView) {
        // A new NativeAdInfo is made for each ad, so no asset from a previous ad carries over.
        adData = new NativeAdInfo();
        adData.setNativeAd(nativeAd);

        if (nativeAd.getHeadline() != null) {
            adData.setHeadline(nativeAd.getHeadline());
        }

        if (nativeAd.getBody() != null) {
            adData.setBody(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() != null) {
            adData.setCallToAction(nativeAd.getCallToAction());
        }

        if (nativeAd.getPrice() != null) {
            adData.setPrice(nativeAd.getPrice());
        }

        if (nativeAd.getStore() != null) {
            adData.setStore(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() != null) {
            // The rating arrives as a Double and is narrowed to float here.
            adData.setStarRating(nativeAd.getStarRating().floatValue());
        }

        if (nativeAd.getAdvertiser() != null) {
            adData.setAdvertiser(nativeAd.getAdvertiser());
        }

        if (nativeAd.getMediaContent() != null) {
            adData.setMediaContent(nativeAd.getMediaContent());
        }

        if (nativeAd.getIcon() != null) {
            adData.setIcon(nativeAd.getIcon());
        }

        TextView headlineView = adView.findViewById(R.id.ad_headline);
        TextView bodyView = adView.findViewById(R.id.ad_body);
        TextView ctaView = adView.findViewById(R.id.ad_call_to_action);
        ImageView iconView = adView.findViewById(R.id.ad_app_icon);
        TextView advertiserView = adView.findViewById(R.id.ad_advertiser);
        RatingBar starsView = adView.findViewById(R.id.ad_stars);
        TextView priceView = adView.findViewById(R.id.ad_price);
        TextView storeView = adView.findViewById(R.id.ad_store);
        MediaView mediaView = adView.findViewById(R.id.ad_media);

        // Text views receive whatever adData holds, including values that were never set because
        // the asset was missing.
        headlineView.setText(this.adData.getHeadline());
        bodyView.setText(this.adData.getBody());
        ctaView.setText(this.adData.getCallToAction());
        // The icon is the only view that is hidden when its asset is missing: VISIBLE with the
        // drawable, GONE otherwise.
        if (this.adData.getIcon() != null) {
            iconView.setImageDrawable(this.adData.getIcon().getDrawable());
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        advertiserView.setText(this.adData.getAdvertiser());
        starsView.setRating(this.adData.getStarRating());
        priceView.setText(this.adData.getPrice());
        storeView.setText(this.adData.getStore());
        // The cast shows that NativeAdInfo.getMediaContent is declared with a wider type than
        // MediaContent.
        mediaView.setMediaContent((MediaContent) this.adData.getMediaContent());

        // Registration tells the ad view which child shows each asset.
        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(ctaView);
        adView.setIconView(iconView);
        adView.setAdvertiserView(advertiserView);
        adView.setStarRatingView(starsView);
        adView.setPriceView(priceView);
        adView.setStoreView(storeView);
        adView.setMediaView(mediaView);
        adView.setNativeAd(nativeAd);
    }
}
