// Stand-in for Mobile Ads' AdSize.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    /**
     * These fields have no public getters here, unlike Mobile Ads' AdSize, which offers getWidth
     * and getHeight.
     */
    final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
