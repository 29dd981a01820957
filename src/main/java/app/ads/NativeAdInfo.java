/*
 * Mutable holder for the pieces of a native ad from the Google Mobile Ads SDK, filled through
 * setters and read back through getters. The media content and the ad object are typed as Object,
 * so callers cast them back. Fields stay null, or 0 for the rating, until set.
 */
package app.ads;

import com.google.android.gms.ads.nativead.NativeAd;

public class NativeAdInfo
{
	private String headline;
	private String body;
	private Object mediaContent;
	private String advertiser;
	/**
	 * A rating of 0.0 cannot be told apart from a rating that was never set.
	 */
	private float starRating;
	private String store;
	private NativeAd.Image icon;
	private String callToAction;
	private String price;
	/**
	 * Is stored by setNativeAd; this class has no getter for it.
	 */
	private Object nativeAd;

	public String getPrice()
	{
		return this.price;
	}

	public NativeAd.Image getIcon()
	{
		return this.icon;
	}

	public String getBody()
	{
		return this.body;
	}

	public String getCallToAction()
	{
		return this.callToAction;
	}

	public Object getMediaContent()
	{
		return this.mediaContent;
	}

	public String getAdvertiser()
	{
		return this.advertiser;
	}

	public float getStarRating()
	{
		return this.starRating;
	}

	public String getStore()
	{
		return this.store;
	}

	public String getHeadline()
	{
		return this.headline;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public void setIcon(NativeAd.Image icon)
	{
		this.icon = icon;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public void setCallToAction(String callToAction)
	{
		this.callToAction = callToAction;
	}

	public void setMediaContent(Object mediaContent)
	{
		this.mediaContent = mediaContent;
	}

	public void setNativeAd(Object nativeAd)
	{
		this.nativeAd = nativeAd;
	}

	public void setAdvertiser(String advertiser)
	{
		this.advertiser = advertiser;
	}

	public void setStarRating(float starRating)
	{
		this.starRating = starRating;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public void setHeadline(String headline)
	{
		this.headline = headline;
	}
}
