// Stand-in for the Google Mobile Ads SDK mediation API: the base of an adapter's native ad
// mapper. It keeps the assets the adapter sets; click/impression hooks are for subclasses.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.List;

/**
 * Holds the assets an adapter sets, through setters with no checks; extras start as an empty
 * Bundle and recordImpression does nothing.
 */
public class UnifiedNativeAdMapper {
    private String headline;
    private String body;
    private String callToAction;
    private String advertiser;
    private String store;
    private String price;
    private Double starRating;
    private NativeAd.Image icon;
    private List<NativeAd.Image> images;
    private Bundle extras = new Bundle();

    public String getHeadline() { return headline; }
    public void setHeadline(String headline) { this.headline = headline; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getCallToAction() { return callToAction; }
    public void setCallToAction(String callToAction) { this.callToAction = callToAction; }
    public String getAdvertiser() { return advertiser; }
    public void setAdvertiser(String advertiser) { this.advertiser = advertiser; }
    public String getStore() { return store; }
    public void setStore(String store) { this.store = store; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public Double getStarRating() { return starRating; }
    public void setStarRating(Double starRating) { this.starRating = starRating; }
    public NativeAd.Image getIcon() { return icon; }
    public void setIcon(NativeAd.Image icon) { this.icon = icon; }
    public List<NativeAd.Image> getImages() { return images; }
    public void setImages(List<NativeAd.Image> images) { this.images = images; }
    public Bundle getExtras() { return extras; }
    public void setExtras(Bundle extras) { this.extras = extras; }

    public void recordImpression() {}
}
