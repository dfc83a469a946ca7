package jp.belletro.ramendays.restaurant;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * One dish on a restaurant's menu. A limited menu is offered only for a period (startDate to
 * endDate); a normal menu is always offered.
 */
public class Menu implements Serializable {

    @Expose
    private String objectId;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private Integer price;
    @Expose
    private String imageUrl;
    @Expose
    private boolean limited;
    @Expose
    private Date startDate;
    @Expose
    private Date endDate;

    public interface MenuLoadCallback {
        void onSuccess(ArrayList<Menu> limitedMenus, ArrayList<Menu> normalMenus);
        void onFailure(Exception e);
    }

    interface MenuApiService {
        @GET("restaurants/{restaurantId}/menus")
        Call<ArrayList<Menu>> getMenus(@Path("restaurantId") String restaurantId);
    }

    public String getName() {
        return (name != null) ? name : "";
    }

    public String getDescription() {
        return description;
    }

    /**
     * For example "800円"; "" when the price is not set.
     */
    public String getPrice(Resources resources) {
        if (price == null) {
            return "";
        }
        return resources.getString(R.string.menu_price, price);
    }

    /**
     * The offering period, for example "2024/01/10〜2024/01/31". A missing end gives
     * "2024/01/10〜", a missing start gives "〜2024/01/31", and no dates give null.
     */
    public String getDateString(Context context) {
        if (startDate == null && endDate == null) {
            return null;
        }
        String start = (startDate != null) ? DateFormat.format("yyyy/MM/dd", startDate).toString() : "";
        String end = (endDate != null) ? DateFormat.format("yyyy/MM/dd", endDate).toString() : "";
        return context.getString(R.string.menu_period, start, end);
    }

    public String getImageUri() {
        return imageUrl;
    }

    /**
     * Loads the restaurant's menus and splits them into limited and normal ones, each in server
     * order.
     */
    public static void load(Restaurant restaurant, final MenuLoadCallback callback) {
        RamenDays.getInstance().retrofit.create(MenuApiService.class)
                .getMenus(restaurant.getObjectId())
                .enqueue(new APICallback<ArrayList<Menu>>() {
                    @Override
                    public void onSuccess(ArrayList<Menu> result) {
                        ArrayList<Menu> limitedMenus = new ArrayList<>();
                        ArrayList<Menu> normalMenus = new ArrayList<>();
                        for (Menu menu : result) {
                            if (menu.limited) {
                                limitedMenus.add(menu);
                            } else {
                                normalMenus.add(menu);
                            }
                        }
                        callback.onSuccess(limitedMenus, normalMenus);
                    }

                    @Override
                    public void onFailure(Exception e, APIError error) {
                        callback.onFailure(e);
                    }
                });
    }
}
