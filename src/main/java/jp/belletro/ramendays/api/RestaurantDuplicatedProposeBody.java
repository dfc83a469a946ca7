/*
 * Wraps one restaurant id as the JSON body that restaurantDuplicatedPropose posts alongside the
 * restaurant id in its path.
 */
package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

/** Body of a duplicate report: {"duplicatedRestaurantId": "..."}. */
public class RestaurantDuplicatedProposeBody {
    @Expose
    private final String duplicatedRestaurantId;

    public RestaurantDuplicatedProposeBody(String duplicatedRestaurantId) {
        this.duplicatedRestaurantId = duplicatedRestaurantId;
    }
}
