/*
 * Fetches one page of a ranking from the server and turns it into numbered Entry objects. Each of
 * the six public loaders fixes a target and a period and calls load. load sends GET
 * rankings/{target} with the period, the prefecture and the offset. It numbers the returned items,
 * wraps each as a UserRankEntry or a RestaurantRankEntry, and hands the list and the aggregation
 * date to the LoadCallback. Errors reach the callback as the exception only.
 */
package jp.belletro.ramendays.ranking;

import android.content.res.Resources;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.api.APICallback;
import jp.belletro.ramendays.api.APIError;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.user.User;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Post-count rankings of users and restaurants, aggregated by the server per period (weekly,
 * monthly, total) and prefecture (0 = whole country). Pages are fetched by offset; rank numbers are
 * given here, so that entries with the same count share a rank, also across pages (lastEntry).
 */
public class Rank {

    /**
     * The common view of a ranked user or restaurant. getDescription takes Resources because a
     * restaurant's description is its address, built from resources.
     */
    public interface Entry {
        String getName();
        String getDescription(Resources resources);
        String getImageUri();
        int getRankNumber();
        int getCount();
    }

    /**
     * Reports one page, or the failure of its request.
     */
    public interface LoadCallback {
        void onSuccess(EntriesData data);
        void onFailure(Exception e);
    }

    /**
     * The page as load built it: entries in server order, with their rank numbers, plus the
     * server's aggregation date, which may be null.
     */
    public static class EntriesData {
        private final ArrayList<Entry> entries;
        private final Date aggregatedTargetDate;

        /**
         * Package-private: built only by load.
         */
        EntriesData(ArrayList<Entry> entries, Date aggregatedTargetDate) {
            this.entries = entries;
            this.aggregatedTargetDate = aggregatedTargetDate;
        }

        public ArrayList<Entry> getEntries() {
            return entries;
        }

        public Date getAggregatedTargetDate() {
            return aggregatedTargetDate;
        }
    }

    /** One ranked item as the server sends it: the user or the restaurant, with its post count. */
    static class RankItem {
        /**
         * Only one of user and restaurant is read, chosen by the target that was requested.
         */
        @Expose
        User user;
        @Expose
        Restaurant restaurant;
        @Expose
        int count;
    }

    /**
     * Body of the rankings call. A missing entries list is treated as an empty page.
     */
    static class RankResponse {
        @Expose
        Date aggregatedTargetDate;
        @Expose
        ArrayList<RankItem> entries;
    }

    /**
     * Retrofit interface. For example, target "users", period "weekly", pref 0 and offset 20
     * request rankings/users with period=weekly, pref=0 and offset=20 as query parameters.
     */
    interface RankApiService {
        @GET("rankings/{target}")
        Call<RankResponse> getRanking(@Path("target") String target, @Query("period") String period,
                                      @Query("pref") int pref, @Query("offset") int offset);
    }

    /**
     * Path segments for the target; the three period strings below are sent as the period query.
     */
    private static final String TARGET_USERS = "users";
    private static final String TARGET_RESTAURANTS = "restaurants";
    private static final String PERIOD_WEEKLY = "weekly";
    private static final String PERIOD_MONTHLY = "monthly";
    private static final String PERIOD_TOTAL = "total";

    /**
     * offset is the number of entries already shown, and lastEntry is the last of them, or null
     * for the first page. Both are needed so that ties carry over between pages.
     */
    public static void loadWeeklyUserRank(int pref, int offset, Entry lastEntry, LoadCallback callback) {
        load(TARGET_USERS, PERIOD_WEEKLY, pref, offset, lastEntry, callback);
    }

    public static void loadMonthlyUserRank(int pref, int offset, Entry lastEntry, LoadCallback callback) {
        load(TARGET_USERS, PERIOD_MONTHLY, pref, offset, lastEntry, callback);
    }

    public static void loadTotalUserRank(int pref, int offset, Entry lastEntry, LoadCallback callback) {
        load(TARGET_USERS, PERIOD_TOTAL, pref, offset, lastEntry, callback);
    }

    public static void loadWeeklyRestaurantRank(int pref, int offset, Entry lastEntry, LoadCallback callback) {
        load(TARGET_RESTAURANTS, PERIOD_WEEKLY, pref, offset, lastEntry, callback);
    }

    public static void loadMonthlyRestaurantRank(int pref, int offset, Entry lastEntry, LoadCallback callback) {
        load(TARGET_RESTAURANTS, PERIOD_MONTHLY, pref, offset, lastEntry, callback);
    }

    public static void loadTotalRestaurantRank(int pref, int offset, Entry lastEntry, LoadCallback callback) {
        load(TARGET_RESTAURANTS, PERIOD_TOTAL, pref, offset, lastEntry, callback);
    }

    private static void load(final String target, String period, int pref, final int offset, final Entry lastEntry,
                             final LoadCallback callback) {
        // A service is created from the app-wide Retrofit instance on each call; the request runs
        // asynchronously.
        RamenDays.getInstance().retrofit.create(RankApiService.class)
                .getRanking(target, period, pref, offset)
                .enqueue(new APICallback<RankResponse>() {
                    @Override
                    public void onSuccess(RankResponse response) {
                        ArrayList<Entry> entries = new ArrayList<>();
                        // 同数は同順位 (1, 2, 2, 4): the rank continues from the last entry of the
                        // previous page.
                        int prevRank = (lastEntry != null) ? lastEntry.getRankNumber() : 0;
                        // The starting count of -1 is not expected to equal a real count, so the
                        // first item of a first page takes its own position, offset + 1.
                        int prevCount = (lastEntry != null) ? lastEntry.getCount() : -1;
                        if (response.entries != null) {
                            for (int i = 0; i < response.entries.size(); i++) {
                                RankItem item = response.entries.get(i);
                                // A tie takes the previous rank; otherwise the rank is the
                                // absolute position. Counts 10, 8, 8, 5 at offset 0 give ranks 1,
                                // 2, 2, 4. For the next page at offset 4, with lastEntry at rank 4
                                // and count 5: a first count of 5 gives rank 4, and a following
                                // count of 3 gives 4 + 1 + 1 = 6.
                                int rank = (item.count == prevCount) ? prevRank : offset + i + 1;
                                // Any target other than "users" is wrapped as a restaurant.
                                if (TARGET_USERS.equals(target)) {
                                    entries.add(new UserRankEntry(item.user, rank, item.count));
                                } else {
                                    entries.add(new RestaurantRankEntry(item.restaurant, rank, item.count));
                                }
                                prevRank = rank;
                                prevCount = item.count;
                            }
                        }
                        // An absent entries list still reports success, with an empty list.
                        callback.onSuccess(new EntriesData(entries, response.aggregatedTargetDate));
                    }

                    @Override
                    public void onFailure(Exception exception, APIError apiError) {
                        // The APIError detail is dropped; callers get only the exception.
                        callback.onFailure(exception);
                    }
                });
    }
}
