package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.restaurant.Restaurant;

/**
 * One group of a user's posts: the restaurant they were eaten at (null for posts without a linked
 * restaurant), the place name for the unlinked ones, and the posts, newest first.
 */
public class RestaurantPosts implements Serializable {
    @Expose
    private Restaurant restaurant;
    @Expose
    private String place;
    @Expose
    private ArrayList<Post> posts;

    public Restaurant getRestaurant() {
        return restaurant;
    }

    /** The restaurant's name, else the place name. */
    public String getName() {
        if (restaurant != null) {
            return restaurant.getName();
        }
        return place;
    }

    public ArrayList<Post> getPosts() {
        return (posts != null) ? posts : new ArrayList<Post>();
    }
}
