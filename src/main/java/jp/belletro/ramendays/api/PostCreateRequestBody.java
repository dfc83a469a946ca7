/*
 * Collects the fields of a new post through setters alone, with no getters, so that Gson can write
 * the object as the request body. Reference-typed fields stay null until they are set and are then
 * left out of the JSON. The int and boolean fields always appear, as 0 or false when their setter
 * was never called.
 */
package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Body of a new post. Field names are the JSON keys; null fields are left out.
 */
public class PostCreateRequestBody {
    @Expose
    private String userId;
    @Expose
    private String imageUrl;
    @Expose
    private String menuName;
    /**
     * Likewise, price 0 is sent when setPrice was never called, so an int has no value that means
     * a missing price.
     */
    @Expose
    private int price;
    @Expose
    private String comment;
    @Expose
    private String privateComment;
    /**
     * Rating has no unset state either: a body built without setRating sends rating 0.
     */
    @Expose
    private int rating;
    @Expose
    private Date eatenDate;
    @Expose
    private boolean eatenDateEdited;
    @Expose
    private String restaurantId;
    @Expose
    private String place;
    @Expose
    private String restaurantSourceId;
    /**
     * The JSON key is isPrivatePlace, the field name, even though the setter is named
     * setPrivatePlace.
     */
    @Expose
    private boolean isPrivatePlace;
    /**
     * Boxed so that a post without coordinates sends neither key, instead of 0.0 and 0.0.
     */
    @Expose
    private Double latitude;
    @Expose
    private Double longitude;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setEatenDate(Date eatenDate) {
        this.eatenDate = eatenDate;
    }

    public void setEatenDateEdited(boolean eatenDateEdited) {
        this.eatenDateEdited = eatenDateEdited;
    }

    public void setRestaurantId(String restaurantId) {
        this.restaurantId = restaurantId;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setRestaurantSourceId(String restaurantSourceId) {
        this.restaurantSourceId = restaurantSourceId;
    }

    public void setPrivatePlace(boolean privatePlace) {
        isPrivatePlace = privatePlace;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
