/*
 * Holds a partial edit of a post as boxed fields that start as null and become non-null only when
 * their setter runs. Gson then writes just the fields that were set, so the request lists exactly
 * the changes. No setter accepts null, so a field that has been set cannot return to the omitted
 * state on the same object.
 */
package jp.belletro.ramendays.api;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Body of a post edit. Every field is nullable and Gson leaves null ones out, so a field that is
 * not set (for example price) stays unchanged on the server.
 */
public class PostUpdateRequestBody {
    @Expose
    private String menuName;
    @Expose
    private Integer price;
    @Expose
    private String comment;
    @Expose
    private String privateComment;
    @Expose
    private Date eatenDate;
    @Expose
    private Boolean eatenDateEdited;
    @Expose
    private Integer rating;
    @Expose
    private Boolean isPrivatePlace;
    @Expose
    private String place;
    @Expose
    private String restaurantId;
    @Expose
    private String restaurantSourceId;
    @Expose
    private Double latitude;
    @Expose
    private Double longitude;

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    /**
     * The int is autoboxed, so setPrice(0) sends price 0 rather than leaving price unchanged.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPrivateComment(String privateComment) {
        this.privateComment = privateComment;
    }

    public void setEatenDate(Date eatenDate) {
        this.eatenDate = eatenDate;
    }

    public void setEatenDateEdited(boolean eatenDateEdited) {
        this.eatenDateEdited = eatenDateEdited;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * Sets the field whose JSON key is isPrivatePlace.
     */
    public void setPrivatePlace(boolean privatePlace) {
        isPrivatePlace = privatePlace;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setRestaurantId(String restaurantId) {
        this.restaurantId = restaurantId;
    }

    public void setRestaurantSourceId(String restaurantSourceId) {
        this.restaurantSourceId = restaurantSourceId;
    }

    /**
     * Takes a primitive, so coordinates can be sent but not set back to null here. Latitude and
     * longitude are each written on their own, and setting one does not set the other.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
