// Stand-in for Twitter Kit: keeps the configuration given to initialize(); there is no
// Twitter service here (sharing goes through TweetComposer's ACTION_SEND intent).
package com.twitter.sdk.android.core;

public class Twitter {
    private static Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static synchronized void initialize(TwitterConfig config) {
        if (instance == null) {
            instance = new Twitter(config);
        }
    }
}
