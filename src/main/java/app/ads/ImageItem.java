/*
 * Mutable holder for a bitmap, its sample size and a label.
 */
package app.ads;

import android.graphics.Bitmap;

public class ImageItem {
    public Bitmap bitmap;
    public int sampleSize = 1;
    public String label = "";
 }
