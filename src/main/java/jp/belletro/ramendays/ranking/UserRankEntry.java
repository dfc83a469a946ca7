/*
 * Wraps a User for the ranking list. The user name and image pass straight through, the profile
 * text serves as the description, and the rank and count never change after construction.
 */
package jp.belletro.ramendays.ranking;

import android.content.res.Resources;

import jp.belletro.ramendays.user.User;

/**
 * Adapts a User to Rank.Entry, keeping the rank position and post count it was built with.
 */
public class UserRankEntry implements Rank.Entry {
    private final User mUser;
    private final int rankNumber;
    private final int count;

    public UserRankEntry(User user, int rankNumber, int count) {
        mUser = user;
        this.rankNumber = rankNumber;
        this.count = count;
    }

    // ----- Rank.Entry
    @Override
    public String getName() {
        return mUser.getUserName();
    }

    @Override
    public String getDescription(Resources resources) {
        // The profile needs no Resources; the parameter exists only to fit Rank.Entry.
        return mUser.getProfile();
    }

    @Override
    public String getImageUri() {
        return mUser.getImageUri();
    }

    @Override
    public int getRankNumber() {
        return rankNumber;
    }

    @Override
    public int getCount() {
        return count;
    }

    // ----- User

    public User getUser() {
        return mUser;
    }
}
