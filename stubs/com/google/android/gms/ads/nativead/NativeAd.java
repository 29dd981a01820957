// Stand-in for Mobile Ads' NativeAd: a placeholder ad with plain values.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        public Drawable getDrawable() {
            return new ColorDrawable(0xFF1E88E5);
        }
    }

    /**
     * Every getter returns a fixed value, whereas the real NativeAd returns the loaded ad's
     * assets, which may be null.
     */
    public String getHeadline() {
        return "Sample ad";
    }

    public String getBody() {
        return "Placeholder advertisement";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getPrice() {
        return "Free";
    }

    public String getStore() {
        return "Store";
    }

    public String getAdvertiser() {
        return "Advertiser";
    }

    public Double getStarRating() {
        return 4.0;
    }

    public MediaContent getMediaContent() {
        return new MediaContent() {
        };
    }

    public Image getIcon() {
        return new Image();
    }
}
