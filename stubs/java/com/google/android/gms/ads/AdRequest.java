// Stand-in for the Google Mobile Ads SDK: an ad request (keywords and extras are kept, nothing
// is sent anywhere).
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private final List<String> keywords;
    private final Bundle extras;

    protected AdRequest(Builder builder) {
        this.keywords = Collections.unmodifiableList(new ArrayList<>(builder.keywords));
        this.extras = new Bundle(builder.extras);
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public Bundle getCustomTargeting() {
        return extras;
    }

    public static class Builder {
        protected final List<String> keywords = new ArrayList<>();
        protected final Bundle extras = new Bundle();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
