/*
 * Wraps a Restaurant for the ranking list. Its name and image pass straight through, its address
 * serves as the description, and the rank and count never change after construction.
 */
package jp.belletro.ramendays.ranking;

import android.content.res.Resources;

import jp.belletro.ramendays.restaurant.Restaurant;

/**
 * Adapts a Restaurant to Rank.Entry, keeping the rank position and post count it was built with.
 */
public class RestaurantRankEntry implements Rank.Entry {
    private final Restaurant mRestaurant;
    private final int rankNumber;
    private final int count;

    public RestaurantRankEntry(Restaurant restaurant, int rankNumber, int count) {
        mRestaurant = restaurant;
        this.rankNumber = rankNumber;
        this.count = count;
    }

    // ----- Rank.Entry
    @Override
    public String getName() {
        return mRestaurant.getName();
    }

    @Override
    public String getDescription(Resources resources) {
        // The address is built from Resources, which is why Rank.Entry.getDescription takes them.
        return mRestaurant.getAddress(resources);
    }

    @Override
    public String getImageUri() {
        return mRestaurant.getImageUri();
    }

    @Override
    public int getRankNumber() {
        return rankNumber;
    }

    @Override
    public int getCount() {
        return count;
    }

    // ----- Restaurant

    public Restaurant getRestaurant() {
        // Gives the wrapped Restaurant itself, for uses beyond the Entry view.
        return mRestaurant;
    }
}
