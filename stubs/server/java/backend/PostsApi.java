// Part of the stand-in backend (stubs/server): posts (timeline with distance/following filters, user and
// restaurant lists paged by date, create/edit/delete), their comments and nicerars, and the rankings
// counted from the stored posts (api/PostApiService, ranking/Rank).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

import backend.StubServer.ApiException;
import backend.StubServer.Req;

/**
 * Registers the post, comment, nicerar and ranking routes on the shared Store. The timeline skips
 * posts at or after the reach cursor and can keep only posts near a point. With followingUserId it
 * keeps only posts by that user or anyone they follow, or at restaurants they follow; it sorts
 * newest created first and returns 20. User and restaurant lists page by an (eaten, created)
 * cursor in seconds, 30 at a time, while restaurantPosts groups a user's posts by linked
 * restaurant or by place text. apply changes only the fields present in the body, and deleting a
 * post also drops its comments and nicerars.
 */
final class PostsApi {
    private PostsApi() {
    }

    static final Comparator<Store.Post> NEWEST_CREATED = Comparator.comparing((Store.Post p) -> p.createDate).reversed();
    /** eatenDate desc, then createDate desc (the order of user and restaurant post lists). */
    static final Comparator<Store.Post> NEWEST_EATEN = Comparator.comparing((Store.Post p) -> eaten(p))
            .thenComparing(p -> p.createDate).reversed();

    static Date eaten(Store.Post p) {
        return p.eatenDate != null ? p.eatenDate : p.createDate;
    }

    static void register(StubServer s, Store st) {
        s.on("GET", "posts/{postId}", r -> st.postJson(post(st, r), r.user));

        s.on("GET", "posts/timeline", r -> {
            Long reach = r.qLong("reach");
            Double lat = r.qDouble("latitude"), lng = r.qDouble("longitude");
            int distance = r.qInt("distance", 0);
            String followingUserId = r.q("followingUserId");
            Set<String> authors = null, shops = null;
            if (followingUserId != null) {
                Store.User f = Store.must(st.users.get(followingUserId), "ユーザー");
                authors = new HashSet<>(f.followingUserIds);
                authors.add(f.objectId);
                shops = new HashSet<>();
                for (Map.Entry<String, LinkedHashMap<String, Date>> e : st.restaurantFollowers.entrySet()) {
                    if (e.getValue().containsKey(followingUserId)) shops.add(e.getKey());
                }
            }
            List<Store.Post> list = new ArrayList<>();
            for (Store.Post p : st.posts.values()) {
                if (reach != null && Store.secs(p.createDate) >= reach) continue;
                if (authors != null && !authors.contains(p.userId) && !shops.contains(p.restaurantId)) continue;
                if (distance > 0 && lat != null && lng != null) {
                    double[] loc = st.postLocation(p);
                    if (loc == null || Store.distanceKm(lat, lng, loc[0], loc[1]) > distance) continue;
                }
                list.add(p);
            }
            list.sort(NEWEST_CREATED);
            return views(st, list, 20, r.user);
        });

        s.on("GET", "users/{userId}/posts", r -> {
            String userId = Store.must(st.users.get(r.p("userId")), "ユーザー").objectId;
            return byEatenDate(st, r, p -> userId.equals(p.userId));
        });
        s.on("GET", "restaurants/{restaurantId}/posts", r -> {
            String restaurantId = Store.must(st.restaurants.get(r.p("restaurantId")), "店舗").objectId;
            return byEatenDate(st, r, p -> restaurantId.equals(p.restaurantId));
        });
        s.on("GET", "users/{userId}/restaurantPosts", r -> {
            String userId = Store.must(st.users.get(r.p("userId")), "ユーザー").objectId;
            List<Store.Post> mine = new ArrayList<>();
            for (Store.Post p : st.posts.values()) if (userId.equals(p.userId)) mine.add(p);
            mine.sort(NEWEST_EATEN);
            Map<String, JsonArray> groups = new LinkedHashMap<>();
            Map<String, Store.Post> firsts = new HashMap<>();
            for (Store.Post p : mine) {
                boolean linked = p.restaurantId != null && st.restaurants.containsKey(p.restaurantId);
                String key = linked ? "r:" + p.restaurantId : "p:" + p.place;
                groups.computeIfAbsent(key, k -> new JsonArray()).add(st.postJson(p, r.user));
                firsts.putIfAbsent(key, p);
            }
            JsonArray a = new JsonArray();
            groups.forEach((key, postsOfGroup) -> {
                Store.Post first = firsts.get(key);
                JsonObject o = new JsonObject();
                if (key.startsWith("r:")) o.add("restaurant", st.restaurantJson(first.restaurantId));
                o.addProperty("place", key.startsWith("r:") ? st.restaurants.get(first.restaurantId).name : first.place);
                o.add("posts", postsOfGroup);
                a.add(o);
            });
            return a;
        });

        s.on("POST", "posts", r -> {
            Store.User u = r.needUser();
            JsonObject b = r.body();
            if (r.str("imageUrl") == null || r.str("imageUrl").isEmpty()) throw new ApiException(400, "画像がありません");
            Store.Post p = new Store.Post();
            p.objectId = st.newId("p");
            p.userId = u.objectId;
            p.imageUrl = r.str("imageUrl");
            p.createDate = p.updateDate = new Date();
            p.eatenDate = p.createDate;
            apply(st, p, b);
            if (p.eatenDate == null) p.eatenDate = p.createDate;
            st.posts.put(p.objectId, p);
            return st.postJson(p, u);
        });
        s.on("PUT", "posts/{postId}", r -> {
            Store.Post p = own(st, r);
            apply(st, p, r.body());
            p.updateDate = new Date();
            return st.postJson(p, r.user);
        });
        s.on("DELETE", "posts/{postId}", r -> {
            Store.Post p = own(st, r);
            st.posts.remove(p.objectId);
            st.postComments.removeIf(c -> c.parentId.equals(p.objectId));
            st.postNicerars.removeIf(n -> n.parentId.equals(p.objectId));
            return Store.obj("deleted", true);
        });

        // comments
        s.on("GET", "posts/{postId}/comments/count", r -> Store.obj("count", Reactions.comments(st.postComments, post(st, r).objectId).size()));
        s.on("GET", "posts/{postId}/comments", r -> Reactions.listComments(st, st.postComments, post(st, r).objectId, r.qLong("date"), r.qInt("limit", null)));
        s.on("POST", "posts/{postId}/comments", r -> {
            Store.Post p = post(st, r);
            Store.Comment c = Reactions.addComment(st, st.postComments, p.objectId, r);
            Set<String> told = new HashSet<>();
            for (Store.Comment earlier : Reactions.comments(st.postComments, p.objectId)) {
                String to = earlier.fromUserId;
                if (to == null || to.equals(p.userId) || !told.add(to)) continue;
                Store.Notification n = st.notify(to, "PostComment", c.fromUserId, null);
                if (n != null) { n.postId = p.objectId; n.commentId = c.objectId; n.isCommentedToMyPost = false; }
            }
            Store.Notification n = st.notify(p.userId, "PostComment", c.fromUserId, null);
            if (n != null) { n.postId = p.objectId; n.commentId = c.objectId; n.isCommentedToMyPost = true; }
            return st.commentJson(c);
        });
        s.on("POST", "posts/comments/delete", r -> {
            Store.Comment c = Reactions.comment(st.postComments, r.str("commentId"));
            Store.Post p = st.posts.get(c.parentId);
            Reactions.deleteComment(st.postComments, c, r.needUser(), p == null ? null : p.userId);
            return Store.obj("deleted", true);
        });

        // nicerars
        s.on("POST", "posts/{postId}/nicerars", r -> Reactions.nicerar(st.postNicerars, post(st, r).objectId, r.needUser(), true));
        s.on("DELETE", "posts/{postId}/nicerars", r -> Reactions.nicerar(st.postNicerars, post(st, r).objectId, r.needUser(), false));
        s.on("GET", "posts/{postId}/nicerars/me", r -> Store.obj("nicerared", Reactions.hasNicerared(st.postNicerars, post(st, r).objectId, r.user)));
        s.on("GET", "posts/{postId}/nicerars/count", r -> Store.obj("count", Reactions.nicerars(st.postNicerars, post(st, r).objectId).size()));
        s.on("GET", "posts/{postId}/nicerars", r -> Reactions.listNicerars(st, st.postNicerars, post(st, r).objectId, "postId"));

        // rankings
        s.on("GET", "rankings/{target}", r -> ranking(st, r));
    }

    interface PostFilter {
        boolean test(Store.Post p);
    }

    private static Store.Post post(Store st, Req r) {
        return Store.must(st.posts.get(r.p("postId")), "投稿");
    }

    private static Store.Post own(Store st, Req r) {
        Store.Post p = post(st, r);
        if (!r.needUser().objectId.equals(p.userId)) throw new ApiException(403, "自分の投稿ではありません");
        return p;
    }

    private static JsonArray views(Store st, List<Store.Post> list, int limit, Store.User viewer) {
        JsonArray a = new JsonArray();
        for (Store.Post p : list.subList(0, Math.min(limit, list.size()))) a.add(st.postJson(p, viewer));
        return a;
    }

    /** Posts after the (eatenDate, createDate) cursor in seconds, eaten newest first, page of 30. */
    private static JsonArray byEatenDate(Store st, Req r, PostFilter filter) {
        Long cursorCreate = r.qLong("createDate"), cursorEaten = r.qLong("eatenDate");
        if (cursorEaten == null) cursorEaten = cursorCreate;
        List<Store.Post> list = new ArrayList<>();
        for (Store.Post p : st.posts.values()) {
            if (!filter.test(p)) continue;
            if (cursorCreate != null) {
                long e = Store.secs(eaten(p)), c = Store.secs(p.createDate);
                if (e > cursorEaten || (e == cursorEaten && c >= cursorCreate)) continue;
            }
            list.add(p);
        }
        list.sort(NEWEST_EATEN);
        return views(st, list, 30, r.user);
    }

    /** Sets the post fields present in a create/update body; derives the place from a linked restaurant. */
    private static void apply(Store st, Store.Post p, JsonObject b) {
        if (b.has("menuName")) p.menuName = string(b, "menuName");
        if (b.has("price") && !b.get("price").isJsonNull()) p.price = b.get("price").getAsInt();
        if (b.has("comment")) p.comment = string(b, "comment");
        if (b.has("privateComment")) p.privateComment = string(b, "privateComment");
        if (b.has("rating") && !b.get("rating").isJsonNull()) p.rating = b.get("rating").getAsInt();
        if (b.has("eatenDate")) p.eatenDate = st.gson.fromJson(b.get("eatenDate"), Date.class);
        if (b.has("eatenDateEdited") && !b.get("eatenDateEdited").isJsonNull()) p.eatenDateEdited = b.get("eatenDateEdited").getAsBoolean();
        if (b.has("isPrivatePlace") && !b.get("isPrivatePlace").isJsonNull()) p.isPrivatePlace = b.get("isPrivatePlace").getAsBoolean();
        if (b.has("place")) p.place = string(b, "place");
        if (b.has("restaurantSourceId")) p.restaurantSourceId = string(b, "restaurantSourceId");
        if (b.has("latitude")) p.latitude = b.get("latitude").isJsonNull() ? null : b.get("latitude").getAsDouble();
        if (b.has("longitude")) p.longitude = b.get("longitude").isJsonNull() ? null : b.get("longitude").getAsDouble();
        if (b.has("restaurantId")) {
            String id = string(b, "restaurantId");
            if (id == null || id.isEmpty()) {
                p.restaurantId = null;
            } else {
                Store.Restaurant rest = Store.must(st.restaurants.get(id), "店舗");
                p.restaurantId = rest.objectId;
                if (p.place == null || p.place.isEmpty()) p.place = rest.name;
            }
        }
        if (p.isPrivatePlace) p.restaurantId = null;
    }

    private static String string(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** rankings/{users|restaurants}?period=weekly|monthly|total&pref=&offset= : post counts, page of 20. */
    private static JsonObject ranking(Store st, Req r) {
        String target = r.p("target"), period = r.q("period") == null ? "total" : r.q("period");
        if (!target.equals("users") && !target.equals("restaurants")) throw new ApiException(404, "ランキングが見つかりません");
        long now = System.currentTimeMillis();
        long since = period.equals("weekly") ? now - 7L * 86400000L : period.equals("monthly") ? now - 30L * 86400000L : Long.MIN_VALUE;
        if (!period.equals("weekly") && !period.equals("monthly") && !period.equals("total")) throw new ApiException(400, "period が不正です");
        int pref = r.qInt("pref", 0), offset = r.qInt("offset", 0);
        Map<String, Integer> counts = new HashMap<>();
        for (Store.Post p : st.posts.values()) {
            if (p.createDate.getTime() < since || p.createDate.getTime() > now) continue;
            Store.Restaurant rest = p.restaurantId == null ? null : st.restaurants.get(p.restaurantId);
            if (pref > 0 && (rest == null || rest.prefecture != pref)) continue;
            String key = target.equals("users") ? p.userId : (rest == null ? null : rest.objectId);
            if (key == null || (target.equals("users") && !st.users.containsKey(key))) continue;
            counts.merge(key, 1, Integer::sum);
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort(Comparator.comparing((String k) -> -counts.get(k)).thenComparing(k -> name(st, target, k)).thenComparing(k -> k));
        JsonArray entries = new JsonArray();
        for (int i = Math.max(offset, 0); i < Math.min(keys.size(), Math.max(offset, 0) + 20); i++) {
            String k = keys.get(i);
            JsonObject e = new JsonObject();
            if (target.equals("users")) e.add("user", st.userJson(k));
            else e.add("restaurant", st.restaurantJson(k));
            e.addProperty("count", counts.get(k));
            entries.add(e);
        }
        return Store.obj("aggregatedTargetDate", st.gson.toJsonTree(new Date(now)), "entries", entries);
    }

    private static String name(Store st, String target, String key) {
        String n = target.equals("users") ? st.users.get(key).userName : st.restaurants.get(key).name;
        return n == null ? "" : n;
    }
}
