// Stand-in for the AppLovin SDK: its settings (kept in memory).
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    private boolean muted;
    private boolean verboseLogging;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean enabled) {
        this.verboseLogging = enabled;
    }
}
