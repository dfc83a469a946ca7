package jp.belletro.ramendays.restaurant;

import android.content.res.Resources;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * One opening-hour frame of a restaurant: the days it applies to and one open-close time span.
 * Day numbers follow java.util.Calendar (1 = Sunday ... 7 = Saturday), the same numbering as
 * R.array.day_of_weeks.
 */
public class HourFrame implements Serializable {

    @Expose
    private ArrayList<Integer> dayOfWeeks;
    @Expose
    private int openHour;
    @Expose
    private int openMinute;
    @Expose
    private int closeHour;
    @Expose
    private int closeMinute;

    public interface LoadCallback {
        void onSuccess(ArrayList<HourFrame> frames);
        void onFailure(Exception error);
    }

    interface HourFrameApiService {
        @GET("restaurants/{restaurantId}/hour_frames")
        Call<ArrayList<HourFrame>> getHourFrames(@Path("restaurantId") String restaurantId);
    }

    public HourFrame(ArrayList<Integer> dayOfWeeks, int openHour, int openMinute, int closeHour, int closeMinute) {
        this.dayOfWeeks = dayOfWeeks;
        this.openHour = openHour;
        this.openMinute = openMinute;
        this.closeHour = closeHour;
        this.closeMinute = closeMinute;
    }

    /**
     * Never null; a frame without days gives an empty list.
     */
    public List<Integer> getDayOfWeeks() {
        if (dayOfWeeks == null) {
            return new ArrayList<>();
        }
        return dayOfWeeks;
    }

    /**
     * The time span, for example "11:00〜15:00".
     */
    public String getString(Resources resources) {
        return resources.getString(R.string.hour_frame_format, openHour, openMinute, closeHour, closeMinute);
    }

    /**
     * A key that is equal for frames with the same days (in any order) and the same times, for
     * example "1,2,3 11:00-15:00".
     */
    public String getUniqueString() {
        ArrayList<Integer> days = new ArrayList<>(getDayOfWeeks());
        Collections.sort(days);
        StringBuilder builder = new StringBuilder();
        for (Integer day : days) {
            if (builder.length() > 0) builder.append(",");
            builder.append(day);
        }
        builder.append(String.format(java.util.Locale.US, " %02d:%02d-%02d:%02d", openHour, openMinute, closeHour, closeMinute));
        return builder.toString();
    }

    public static void loadHourFrames(Restaurant restaurant, final LoadCallback callback) {
        RamenDays.getInstance().retrofit.create(HourFrameApiService.class)
                .getHourFrames(restaurant.getObjectId())
                .enqueue(new APICallback<ArrayList<HourFrame>>() {
                    @Override
                    public void onSuccess(ArrayList<HourFrame> result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    public void onFailure(Exception e, APIError error) {
                        callback.onFailure(e);
                    }
                });
    }
}
