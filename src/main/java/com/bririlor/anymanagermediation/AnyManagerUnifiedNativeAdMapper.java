/*
 * Copies the text, image, rating, store, price and extras assets of a loaded Ad Manager native ad
 * into this mapper in its constructor, so the mediation SDK reads them from the mapper.
 */
package com.bririlor.anymanagermediation;

import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Hands the assets of an Ad Manager native ad to the mediation SDK.
 */
public class AnyManagerUnifiedNativeAdMapper extends UnifiedNativeAdMapper {

    /**
     * Each value is passed on exactly as the native ad returns it, null included; nothing here
     * checks or converts it.
     */
    public AnyManagerUnifiedNativeAdMapper(NativeAd nativeAd) {
        setHeadline(nativeAd.getHeadline());
        setBody(nativeAd.getBody());
        setCallToAction(nativeAd.getCallToAction());
        setAdvertiser(nativeAd.getAdvertiser());
        setIcon(nativeAd.getIcon());
        setImages(nativeAd.getImages());
        setStarRating(nativeAd.getStarRating());
        setStore(nativeAd.getStore());
        setPrice(nativeAd.getPrice());
        setExtras(nativeAd.getExtras());
    }
}
