// Stand-in for Mobile Ads' MediaContent.
package com.google.android.gms.ads;

public interface MediaContent {
}
