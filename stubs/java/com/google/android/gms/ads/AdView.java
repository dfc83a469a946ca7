// Stand-in for the Google Mobile Ads SDK: a banner view. loadAd() needs an ad unit id and a size
// (as the SDK does); it then shows, on the main thread, a plain placeholder of that size (an empty
// ad unit id shows none).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) {
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        }
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        if (this.adSize != null) {
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        }
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        MobileAdsInternal.post(new Runnable() {
            @Override
            public void run() {
                // When the ad unit id is blank or the width is not above zero, nothing is shown
                // and no failure is reported, and the request is ignored; the real AdView reports
                // a failed load to its AdListener, which this stub has no setter for.
                if (MobileAdsInternal.isValidAdUnitId(adUnitId) && adSize.getWidth() > 0) {
                    showPlaceholder();
                }
            }
        });
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("広告");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.rgb(224, 224, 224));
        placeholder.setContentDescription("ad placeholder " + adUnitId);
        int w = adSize.getWidth() == AdSize.FULL_WIDTH ? ViewGroup.LayoutParams.MATCH_PARENT : adSize.getWidthInPixels(getContext());
        addView(placeholder, new LayoutParams(w, adSize.getHeightInPixels(getContext()), Gravity.CENTER));
    }
}
