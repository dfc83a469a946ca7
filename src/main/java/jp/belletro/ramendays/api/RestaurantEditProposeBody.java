package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

import jp.belletro.ramendays.restaurant.Restaurant;

/**
 * Body of an edit proposal: {"proposal": {...}} holding only the fields the user changed (Gson
 * leaves the null ones out).
 */
public class RestaurantEditProposeBody {
    @Expose
    private final Restaurant.EditProposalData proposal;

    public RestaurantEditProposeBody(Restaurant.EditProposalData proposal) {
        this.proposal = proposal;
    }
}
