/*
 * Adapts a Group to the Rank.Entry interface: name, description and image URI are read from the
 * wrapped group on each call, while the rank number and post count are fixed when the entry is
 * built.
 */
package jp.belletro.ramendays.ranking;

import android.content.res.Resources;

import jp.belletro.ramendays.group.Group;

public class GroupRankEntry implements Rank.Entry {
    private final Group mGroup;
    private final int rankNumber;
    private final int count;

    public GroupRankEntry(Group group, int rankNumber, int count) {
        mGroup = group;
        this.rankNumber = rankNumber;
        this.count = count;
    }

    // ----- Rank.Entry
    @Override
    public String getName() {
        return mGroup.getName();
    }

    @Override
    public String getDescription(Resources resources) {
        // The Resources argument is unused; the group's own stored description is returned as is.
        return mGroup.getDescription();
    }

    @Override
    public String getImageUri() {
        return mGroup.getImageUri();
    }

    @Override
    public int getRankNumber() {
        return rankNumber;
    }

    @Override
    public int getCount() {
        return count;
    }

    // ----- Group

    public Group getGroup() {
        return mGroup;
    }
}
