// Part of the stand-in backend (stubs/server): restaurants (lookup, searches by words/place/box, coupon
// shops, registration, edit/duplicate/closed proposals, follows), their menus and opening hours, and voices
// with their comments and nicerars (api/RestaurantApiService, api/VoiceApiService, Menu, HourFrame).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.StubServer.ApiException;
import backend.StubServer.Req;

final class RestaurantsApi {
    private RestaurantsApi() {
    }

    static void register(StubServer s, Store st) {
        s.on("GET", "restaurants/{restaurantId}", r -> st.restaurantJson(restaurant(st, r), true));
        s.on("GET", "restaurants/joined", r -> {
            List<Store.Restaurant> list = new ArrayList<>();
            for (Store.Restaurant x : st.restaurants.values()) if (Boolean.TRUE.equals(x.joined)) list.add(x);
            return views(st, list);
        });
        s.on("GET", "restaurants/search", r -> {
            String words = r.q("words") == null ? "" : r.q("words").toLowerCase(Locale.ROOT);
            boolean joinedOnly = Boolean.TRUE.equals(r.qBool("joinedOnly")), couponOnly = Boolean.TRUE.equals(r.qBool("couponOnly"));
            Set<String> couponShops = couponShops(st);
            List<Store.Restaurant> list = new ArrayList<>();
            for (Store.Restaurant x : st.restaurants.values()) {
                String text = ((x.name == null ? "" : x.name) + " " + (x.address == null ? "" : x.address)).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words.split("[\\s\\u3000]+")) all &= text.contains(w);
                if (!all || (joinedOnly && !Boolean.TRUE.equals(x.joined)) || (couponOnly && !couponShops.contains(x.objectId))) continue;
                list.add(x);
            }
            Double lat = r.qDouble("latitude"), lng = r.qDouble("longitude");
            if (lat != null && lng != null) list.sort(Comparator.comparingDouble(x -> distanceOrFar(x, lat, lng)));
            int page = r.qInt("page", 0);
            List<Store.Restaurant> slice = list.subList(Math.min(list.size(), page * 20), Math.min(list.size(), page * 20 + 20));
            return views(st, slice);
        });
        s.on("GET", "restaurants/near", r -> views(st, within(st, r, null)));
        s.on("GET", "restaurants/coupon", r -> views(st, within(st, r, couponShops(st))));
        s.on("GET", "restaurants/popular", r -> {
            double ne = r.qDouble("neLatitude"), ee = r.qDouble("neLongitude"), sw = r.qDouble("swLatitude"), ww = r.qDouble("swLongitude");
            List<Store.Restaurant> list = new ArrayList<>();
            for (Store.Restaurant x : st.restaurants.values()) {
                if (Store.hasLocation(x.latitude, x.longitude) && x.latitude <= ne && x.latitude >= sw && x.longitude <= ee && x.longitude >= ww) list.add(x);
            }
            list.sort(Comparator.comparingInt((Store.Restaurant x) -> -st.postsCount(x.objectId)));
            return views(st, list.subList(0, Math.min(5, list.size())));
        });
        s.on("GET", "restaurants", r -> {
            List<Store.Restaurant> list = new ArrayList<>();
            for (String id : (r.q("objectIds") == null ? "" : r.q("objectIds")).split(",")) {
                Store.Restaurant x = st.restaurants.get(id.trim());
                if (x != null) list.add(x);
            }
            return views(st, list);
        });
        s.on("POST", "restaurants", r -> {
            JsonObject b = r.body();
            String name = r.str("name");
            if (name == null || name.trim().isEmpty()) throw new ApiException(400, "店名を入力してください");
            Store.Restaurant x = new Store.Restaurant();
            x.objectId = st.newId("r");
            x.name = name.trim();
            x.prefecture = b.has("prefecture") ? b.get("prefecture").getAsInt() : 0;
            x.address = r.str("address");
            x.building = r.str("building");
            x.phone = r.str("phone");
            x.latitude = b.has("latitude") && !b.get("latitude").isJsonNull() ? b.get("latitude").getAsDouble() : null;
            x.longitude = b.has("longitude") && !b.get("longitude").isJsonNull() ? b.get("longitude").getAsDouble() : null;
            x.joined = false;
            x.createDate = new Date();
            x.createdUserId = r.user == null ? null : r.user.objectId;
            st.restaurants.put(x.objectId, x);
            return st.restaurantJson(x, false);
        });
        s.on("POST", "restaurants/{restaurantId}/proposals/edit", r -> {
            Store.Restaurant x = restaurant(st, r);
            JsonObject proposal = r.body().has("proposal") ? r.body().getAsJsonObject("proposal") : new JsonObject();
            // the stand-in applies a proposal at once, so the app shows the edited shop next time
            JsonObject merged = st.gson.toJsonTree(x).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : proposal.entrySet()) {
                if (!e.getValue().isJsonNull()) merged.add(e.getKey(), e.getValue());
            }
            Store.Restaurant edited = st.gson.fromJson(merged, Store.Restaurant.class);
            st.restaurants.put(x.objectId, edited);
            st.proposals.add(Store.obj("type", "edit", "restaurantId", x.objectId, "proposal", proposal));
            return new JsonObject();
        });
        s.on("POST", "restaurants/{restaurantId}/proposals/duplicated", r -> {
            st.proposals.add(Store.obj("type", "duplicated", "restaurantId", restaurant(st, r).objectId,
                    "duplicatedRestaurantId", r.str("duplicatedRestaurantId")));
            return new JsonObject();
        });
        s.on("POST", "restaurants/{restaurantId}/proposals/closed", r -> {
            st.proposals.add(Store.obj("type", "closed", "restaurantId", restaurant(st, r).objectId));
            return new JsonObject();
        });

        // follows
        s.on("GET", "restaurants/{restaurantId}/followers/count", r -> Store.obj("count", followers(st, restaurant(st, r).objectId).size()));
        s.on("GET", "restaurants/{restaurantId}/followers", r -> {
            List<String> ids = new ArrayList<>(followers(st, restaurant(st, r).objectId).keySet());
            List<JsonElement> list = new ArrayList<>();
            for (int i = ids.size() - 1; i >= 0; i--) {
                if (st.users.containsKey(ids.get(i))) list.add(st.userJson(ids.get(i)));
            }
            return Store.array(Store.page(list, r.qInt("skip", 0), r.qInt("limit", 100)));
        });
        s.on("GET", "users/{userId}/followingRestaurants", r -> {
            String userId = Store.must(st.users.get(r.p("userId")), "ユーザー").objectId;
            List<JsonElement> list = new ArrayList<>();
            for (Store.Restaurant x : st.restaurants.values()) {
                if (followers(st, x.objectId).containsKey(userId)) list.add(st.restaurantJson(x, false));
            }
            return Store.array(Store.page(list, r.qInt("skip", 0), r.qInt("limit", 100)));
        });
        s.on("GET", "restaurants/{restaurantId}/follow", r ->
                Store.obj("is_follow", r.user != null && followers(st, restaurant(st, r).objectId).containsKey(r.user.objectId)));
        s.on("POST", "restaurants/{restaurantId}/follow", r -> {
            Store.User u = r.needUser();
            followers(st, restaurant(st, r).objectId).putIfAbsent(u.objectId, new Date());
            return Store.obj("result", true);
        });
        s.on("DELETE", "restaurants/{restaurantId}/follow", r -> {
            Store.User u = r.needUser();
            followers(st, restaurant(st, r).objectId).remove(u.objectId);
            return Store.obj("result", true);
        });

        // menus and opening hours
        s.on("GET", "restaurants/{restaurantId}/menus", r -> {
            Date now = new Date();
            JsonArray a = new JsonArray();
            for (JsonElement m : restaurant(st, r).menus) {
                JsonObject o = m.getAsJsonObject();
                Date end = o.has("endDate") ? st.gson.fromJson(o.get("endDate"), Date.class) : null;
                if (end == null || !end.before(now)) a.add(o);
            }
            return a;
        });
        s.on("GET", "restaurants/{restaurantId}/hour_frames", r -> {
            JsonArray frames = restaurant(st, r).openingHourFrames;
            return frames == null ? new JsonArray() : frames;
        });

        // voices
        s.on("GET", "voices/{voiceId}", r -> st.voiceJson(voice(st, r)));
        s.on("GET", "restaurants/{restaurantId}/voices", r -> {
            String id = restaurant(st, r).objectId;
            return voices(st, r, v -> id.equals(v.restaurantId));
        });
        s.on("GET", "voices/timeline", r -> voices(st, r, v -> true));
        s.on("GET", "voices/{voiceId}/comments/count", r -> Store.obj("count", Reactions.comments(st.voiceComments, voice(st, r).objectId).size()));
        s.on("GET", "voices/{voiceId}/comments", r -> Reactions.listComments(st, st.voiceComments, voice(st, r).objectId, r.qLong("date"), r.qInt("limit", null)));
        s.on("POST", "voices/{voiceId}/comments", r -> {
            Store.Voice v = voice(st, r);
            Store.Comment c = Reactions.addComment(st, st.voiceComments, v.objectId, r);
            st.voiceCommentNotices(c);
            return st.commentJson(c);
        });
        s.on("POST", "voices/comments/delete", r -> {
            Store.Comment c = Reactions.comment(st.voiceComments, r.str("commentId"));
            Reactions.deleteComment(st.voiceComments, c, r.needUser(), null);
            return Store.obj("deleted", true);
        });
        s.on("POST", "voices/{voiceId}/nicerars", r -> Reactions.nicerar(st.voiceNicerars, voice(st, r).objectId, r.needUser(), true));
        s.on("DELETE", "voices/{voiceId}/nicerars", r -> Reactions.nicerar(st.voiceNicerars, voice(st, r).objectId, r.needUser(), false));
        s.on("GET", "voices/{voiceId}/nicerars/me", r -> Store.obj("nicerared", Reactions.hasNicerared(st.voiceNicerars, voice(st, r).objectId, r.user)));
        s.on("GET", "voices/{voiceId}/nicerars/count", r -> Store.obj("count", Reactions.nicerars(st.voiceNicerars, voice(st, r).objectId).size()));
        s.on("GET", "voices/{voiceId}/nicerars", r -> Reactions.listNicerars(st, st.voiceNicerars, voice(st, r).objectId, "voiceId"));
    }

    interface VoiceFilter {
        boolean test(Store.Voice v);
    }

    private static Store.Restaurant restaurant(Store st, Req r) {
        return Store.must(st.restaurants.get(r.p("restaurantId")), "店舗");
    }

    private static Store.Voice voice(Store st, Req r) {
        return Store.must(st.voices.get(r.p("voiceId")), "ボイス");
    }

    private static JsonArray views(Store st, List<Store.Restaurant> list) {
        JsonArray a = new JsonArray();
        for (Store.Restaurant x : list) a.add(st.restaurantJson(x, false));
        return a;
    }

    static LinkedHashMap<String, Date> followers(Store st, String restaurantId) {
        return st.restaurantFollowers.computeIfAbsent(restaurantId, k -> new LinkedHashMap<>());
    }

    /** Shops having a coupon that has not expired. */
    static Set<String> couponShops(Store st) {
        Set<String> ids = new HashSet<>();
        for (Store.Coupon c : st.coupons.values()) if (!Store.couponExpired(c)) ids.add(c.restaurantId);
        return ids;
    }

    private static double distanceOrFar(Store.Restaurant x, double lat, double lng) {
        return Store.hasLocation(x.latitude, x.longitude) ? Store.distanceKm(lat, lng, x.latitude, x.longitude) : Double.MAX_VALUE;
    }

    /** Restaurants within `radius` metres of latitude/longitude (among `only` when given), nearest first. */
    private static List<Store.Restaurant> within(Store st, Req r, Set<String> only) {
        double lat = r.qDouble("latitude"), lng = r.qDouble("longitude");
        Double radius = r.qDouble("radius");
        double km = (radius == null ? 5000 : radius) / 1000.0;
        List<Store.Restaurant> list = new ArrayList<>();
        for (Store.Restaurant x : st.restaurants.values()) {
            if ((only == null || only.contains(x.objectId)) && distanceOrFar(x, lat, lng) <= km) list.add(x);
        }
        list.sort(Comparator.comparingDouble(x -> distanceOrFar(x, lat, lng)));
        return list;
    }

    /** Voices older than `date` (epoch seconds), newest first, at most `limit` (20). */
    private static JsonArray voices(Store st, Req r, VoiceFilter filter) {
        Long date = r.qLong("date");
        List<Store.Voice> list = new ArrayList<>();
        for (Store.Voice v : st.voices.values()) {
            if (filter.test(v) && (date == null || Store.secs(v.createDate) < date)) list.add(v);
        }
        list.sort(Comparator.comparing((Store.Voice v) -> v.createDate).reversed());
        JsonArray a = new JsonArray();
        for (Store.Voice v : list.subList(0, Math.min(list.size(), r.qInt("limit", 20)))) a.add(st.voiceJson(v));
        return a;
    }
}
