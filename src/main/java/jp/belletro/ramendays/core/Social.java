package jp.belletro.ramendays.core;

import com.twitter.sdk.android.core.TwitterAuthConfig;

/**
 * Keys of the social network SDKs.
 */
public class Social {
    private static final String TWITTER_CONSUMER_KEY = "RamenDaysTwitterConsumerKey";
    private static final String TWITTER_CONSUMER_SECRET = "RamenDaysTwitterConsumerSecret";

    /** Called from RamenDays.onCreate before getInstance() is set, so it needs no context. */
    public static TwitterAuthConfig getTwitterAuthConfig() {
        return new TwitterAuthConfig(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
    }
}
