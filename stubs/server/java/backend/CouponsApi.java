// Part of the stand-in backend (stubs/server): shop coupons (availability by shop ids, new coupons,
// the features, feature coupons, one coupon, monthly-limited use) for coupon/Coupon.kt.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import backend.StubServer.ApiException;

final class CouponsApi {
    private CouponsApi() {
    }

    static void register(StubServer s, Store st) {
        s.on("GET", "coupon/availabilities", r -> {
            JsonObject o = new JsonObject();
            for (String id : (r.q("restaurantIds") == null ? "" : r.q("restaurantIds")).split(",")) {
                if (id.trim().isEmpty()) continue;
                boolean available = false;
                for (Store.Coupon c : st.coupons.values()) available |= c.restaurantId.equals(id.trim()) && Store.couponValidNow(c);
                o.addProperty(id.trim(), available);
            }
            return o;
        });
        s.on("GET", "coupon/new", r -> {
            boolean smartpass = !Boolean.FALSE.equals(r.qBool("containSmartpass"));
            Boolean hasExpired = r.qBool("hasExpired");
            List<Store.Coupon> list = new ArrayList<>();
            for (Store.Coupon c : st.coupons.values()) {
                if (!smartpass && c.onlySmartpass) continue;
                if (hasExpired != null && hasExpired != Store.couponExpired(c)) continue;
                list.add(c);
            }
            Comparator<Store.Coupon> oldest = Comparator.comparing((Store.Coupon c) -> c.startDate == null ? "" : c.startDate)
                    .thenComparing(c -> c.createDate == null ? new Date(0) : c.createDate);
            list.sort(r.qInt("order", 1) == 1 ? oldest.reversed() : oldest);
            int skip = Math.max(r.qInt("skip", 0), 0), limit = Math.max(r.qInt("limit", 50), 0);
            JsonArray a = new JsonArray();
            for (Store.Coupon c : list.subList(Math.min(skip, list.size()), Math.min(list.size(), skip + limit))) a.add(st.couponJson(c, r.q("userId")));
            return a;
        });
        s.on("GET", "coupon/features", r -> new ArrayList<>(st.features.values()));
        s.on("GET", "coupon/feature/{featureId}", r -> {
            int featureId = Integer.parseInt(r.p("featureId"));
            JsonArray a = new JsonArray();
            for (Store.Coupon c : st.coupons.values()) {
                if (c.featureId != null && c.featureId == featureId) a.add(st.couponJson(c, r.q("userId")));
            }
            return a;
        });
        s.on("GET", "coupon/{couponId}", r -> st.couponJson(Store.must(st.coupons.get(r.p("couponId")), "クーポン"), r.q("userId")));
        s.on("POST", "coupon/{couponId}/use", r -> {
            Store.Coupon c = Store.must(st.coupons.get(r.p("couponId")), "クーポン");
            String userId = r.q("userId");
            if (userId == null || !st.users.containsKey(userId)) throw new ApiException(400, "ユーザーが指定されていません");
            if (!Store.couponValidNow(c)) throw new ApiException(400, "このクーポンは現在使えません");
            boolean unlimited = c.limitPerMonth == null || c.limitPerMonth == 0;
            int used = st.couponJson(c, userId).get("currentMonthUsageCount").getAsInt();
            if (!unlimited && used >= c.limitPerMonth) throw new ApiException(400, "今月の使用回数の上限に達しています");
            Store.CouponUse u = new Store.CouponUse();
            u.couponId = c.couponId;
            u.userId = userId;
            u.date = new Date();
            st.couponUses.add(u);
            return Store.obj("restCount", unlimited ? 0 : c.limitPerMonth - used - 1, "isUnlimited", unlimited);
        });
    }
}
