// Part of the stand-in backend (stubs/server): the in-memory data (users, tokens, shops, posts, voices,
// groups, messages, coupons, follows, notifications, images), the seed loading and the JSON views that
// match the app's Gson models.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class Store {

    // ---- entities (field names are the JSON names where they are sent as they are) ----

    public static class User {
        public String objectId, userName, password, imageUrl, profile;
        public Boolean messagingAvailable = true;
        public List<String> followingUserIds = new ArrayList<>();
        public Date createDate;
    }

    public static class Restaurant {
        public String objectId, name, address, building, phone;
        public int prefecture;
        public String imageUrl, profile, parking, web, blog, twitter, facebook, line;
        public Double latitude, longitude;
        public String sourceId, chainId;
        public Boolean joined = false;
        public int openStatus;
        public Date createDate, startDate;
        public JsonArray openingHourFrames = new JsonArray();
        public String openingHourDescription, createdUserId;
        public JsonArray menus = new JsonArray();
    }

    public static class Post {
        public String objectId, userId, restaurantId, place;
        public boolean isPrivatePlace;
        public String menuName;
        public int price;
        public String comment, privateComment;
        public int rating;
        public String imageUrl;
        public Double latitude, longitude;
        public Date eatenDate;
        public boolean eatenDateEdited;
        public Date createDate, updateDate;
        public String restaurantSourceId;
    }

    /** A comment on a post, a voice or a group post (parentId). */
    public static class Comment {
        public String objectId, parentId, fromUserId, fromRestaurantId, text;
        public Date createDate, updateDate;
    }

    /** A nicerar (like) on a post, a voice or a group post (parentId). */
    public static class Nicerar {
        public String parentId, fromUserId, fromRestaurantId;
        public Date createDate;
    }

    public static class Voice {
        public String objectId, restaurantId, text;
        public JsonArray images = new JsonArray();
        public Date createDate;
    }

    public static class Group {
        public String objectId, name, description, imageUrl, ownerId;
        public Date createDate;
        public LinkedHashSet<String> memberIds = new LinkedHashSet<>();
    }

    public static class GroupPost {
        public String objectId, groupId, userId, text, imageUrl, restaurantId;
        public Date createDate;
    }

    public static class Message {
        public String objectId, roomId, senderId, text;
        public Date createDate;
    }

    public static class Coupon {
        public String couponId, restaurantId;
        public Integer type;
        public boolean onlySmartpass;
        public Integer limitPerMonth;
        public String name, description, notes;
        public Integer regularPrice;
        public Boolean regularPriceTaxIncluded;
        public Integer specialPrice;
        public Boolean specialPriceTaxIncluded;
        public Integer featureId;
        public String startDate, endDate;
        public List<Integer> availableDays = new ArrayList<>();
        public String availableTimeStart, availableTimeEnd, imageURL;
        public Date createDate;
    }

    public static class Feature {
        public int featureId;
        public String title, startDate, endDate;
    }

    public static class CouponUse {
        public String couponId, userId;
        public Date date;
    }

    public static class Notification {
        public String objectId, toUserId, type;
        public Date date;
        public String notificationMessage, fromUserId, fromRestaurantId, imageUrl;
        public boolean isUnread = true;
        public String postId, commentId;
        public Boolean isCommentedToMyPost;
        public String groupId, groupName, messageRoomId, messageId;
    }

    /** What the seed file holds. */
    static class Seed {
        List<User> users = new ArrayList<>();
        List<Restaurant> restaurants = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Comment> postComments = new ArrayList<>();
        List<Nicerar> postNicerars = new ArrayList<>();
        List<Voice> voices = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<GroupPost> groupPosts = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
        List<Feature> features = new ArrayList<>();
        Map<String, List<String>> restaurantFollowers = new HashMap<>();
        JsonObject ads;
    }

    // ---- data ----

    public final Map<String, User> users = new LinkedHashMap<>();
    /** access token -> user id, access token -> session token. */
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> sessionTokens = new HashMap<>();
    public final Map<String, Restaurant> restaurants = new LinkedHashMap<>();
    public final Map<String, Post> posts = new LinkedHashMap<>();
    public final List<Comment> postComments = new ArrayList<>();
    public final List<Nicerar> postNicerars = new ArrayList<>();
    public final Map<String, Voice> voices = new LinkedHashMap<>();
    public final List<Comment> voiceComments = new ArrayList<>();
    public final List<Nicerar> voiceNicerars = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, GroupPost> groupPosts = new LinkedHashMap<>();
    public final List<Comment> groupPostComments = new ArrayList<>();
    public final List<Nicerar> groupPostNicerars = new ArrayList<>();
    /** room id -> its two user ids. */
    public final Map<String, List<String>> rooms = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, Coupon> coupons = new LinkedHashMap<>();
    public final Map<Integer, Feature> features = new LinkedHashMap<>();
    public final List<CouponUse> couponUses = new ArrayList<>();
    /** restaurant id -> (follower user id -> date). */
    public final Map<String, LinkedHashMap<String, Date>> restaurantFollowers = new HashMap<>();
    public final List<Notification> notifications = new ArrayList<>();
    public final List<JsonObject> proposals = new ArrayList<>();
    public JsonObject adsDefinition = new JsonObject();
    public final Map<String, Integer> adCounters = new HashMap<>();
    /** image file name -> JPEG bytes, served at origin + "images/" + name. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<>();

    public final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
    private long seq = 0;

    Store(String origin) {
        loadSeed(origin);
    }

    // ---- helpers ----

    public String newId(String prefix) {
        return prefix + "_" + (++seq);
    }

    public static long secs(Date d) {
        return d.getTime() / 1000;
    }

    public static <T> T must(T value, String what) {
        if (value == null) throw new StubServer.ApiException(404, what + "が見つかりません");
        return value;
    }

    public static List<JsonElement> page(List<JsonElement> list, int skip, int limit) {
        int from = Math.min(Math.max(skip, 0), list.size());
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(limit, 0))));
    }

    public static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static boolean hasLocation(Double lat, Double lng) {
        return lat != null && lng != null && !(lat == 0 && lng == 0);
    }

    /** The post's own location, else its restaurant's; null when neither. */
    public double[] postLocation(Post p) {
        if (hasLocation(p.latitude, p.longitude)) return new double[]{p.latitude, p.longitude};
        Restaurant r = p.restaurantId == null ? null : restaurants.get(p.restaurantId);
        return (r != null && hasLocation(r.latitude, r.longitude)) ? new double[]{r.latitude, r.longitude} : null;
    }

    /** Today as "yyyy/MM/dd" in Japan time (coupon dates are in that form). */
    public static String today() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(new Date());
    }

    public static String thisMonth() {
        return today().substring(0, 7);
    }

    public static boolean couponValidNow(Coupon c) {
        String t = today();
        return (c.startDate == null || c.startDate.compareTo(t) <= 0) && (c.endDate == null || c.endDate.compareTo(t) >= 0);
    }

    public static boolean couponExpired(Coupon c) {
        return c.endDate != null && c.endDate.compareTo(today()) < 0;
    }

    public int postsCount(String restaurantId) {
        int n = 0;
        for (Post p : posts.values()) if (restaurantId.equals(p.restaurantId)) n++;
        return n;
    }

    // ---- tokens ----

    /** Issues new tokens for the user; returns {accessToken, sessionToken}. */
    public String[] issueTokens(User u) {
        String access = "at-" + UUID.randomUUID(), session = "st-" + UUID.randomUUID();
        accessTokens.put(access, u.objectId);
        sessionTokens.put(access, session);
        return new String[]{access, session};
    }

    /** The user of an access token; a session token, when sent, must be the one issued with it. */
    synchronized User userForToken(String accessToken, String sessionToken) {
        String userId = accessTokens.get(accessToken);
        if (userId == null || (sessionToken != null && !sessionToken.equals(sessionTokens.get(accessToken)))) return null;
        return users.get(userId);
    }

    // ---- notifications ----

    /** A notification for toUserId from a user or a shop; none to the sender. */
    public Notification notify(String toUserId, String type, String fromUserId, String fromRestaurantId) {
        if (toUserId == null || toUserId.equals(fromUserId)) return null;
        Notification n = new Notification();
        n.objectId = newId("n");
        n.toUserId = toUserId;
        n.type = type;
        n.date = new Date();
        n.fromUserId = fromUserId;
        n.fromRestaurantId = fromRestaurantId;
        User from = fromUserId == null ? null : users.get(fromUserId);
        Restaurant shop = fromRestaurantId == null ? null : restaurants.get(fromRestaurantId);
        n.imageUrl = from != null ? from.imageUrl : shop != null ? shop.imageUrl : null;
        String name = from != null ? from.userName : shop != null ? shop.name : "";
        switch (type) {
            case "PostComment": n.notificationMessage = name + "さんがコメントしました"; break;
            case "VoiceComment": n.notificationMessage = name + "さんがボイスにコメントしました"; break;
            case "GroupPost": n.notificationMessage = name + "さんがグループに投稿しました"; break;
            case "GroupPostComment": n.notificationMessage = name + "さんがグループの投稿にコメントしました"; break;
            default: n.notificationMessage = name + "さんからメッセージが届きました"; break;
        }
        notifications.add(n);
        return n;
    }

    /**
     * Tells each user who commented on the voice of its new comment c, from a user or from the shop (whose
     * comments its owners' app stores).
     */
    public void voiceCommentNotices(Comment c) {
        Set<String> told = new HashSet<>();
        for (Comment earlier : voiceComments) {
            if (!earlier.parentId.equals(c.parentId) || earlier.fromUserId == null || !told.add(earlier.fromUserId)) continue;
            Notification n = notify(earlier.fromUserId, "VoiceComment", c.fromUserId, c.fromRestaurantId);
            if (n != null) { n.postId = c.parentId; n.commentId = c.objectId; }
        }
    }

    // ---- JSON views ----

    public JsonObject userJson(User u) {
        if (u == null) return null;
        return obj("objectId", u.objectId, "userName", u.userName, "imageUrl", u.imageUrl, "profile", u.profile,
                "messagingAvailable", u.messagingAvailable == null || u.messagingAvailable);
    }

    public JsonObject userJson(String userId) {
        return userId == null ? null : userJson(users.get(userId));
    }

    public JsonObject restaurantJson(Restaurant r, boolean withPosts) {
        if (r == null) return null;
        JsonObject o = gson.toJsonTree(r).getAsJsonObject();
        o.remove("menus");
        if (r.joined == null) o.addProperty("joined", false);
        o.addProperty("postsCount", postsCount(r.objectId));
        if (withPosts) {
            List<Post> list = new ArrayList<>();
            for (Post p : posts.values()) if (r.objectId.equals(p.restaurantId)) list.add(p);
            list.sort(Comparator.comparing((Post p) -> p.createDate).reversed());
            JsonArray a = new JsonArray();
            for (Post p : list.subList(0, Math.min(10, list.size()))) a.add(postJson(p, null));
            o.add("posts", a);
        }
        return o;
    }

    public JsonObject restaurantJson(String restaurantId) {
        return restaurantId == null ? null : restaurantJson(restaurants.get(restaurantId), false);
    }

    public JsonObject postJson(Post p, User viewer) {
        JsonObject o = gson.toJsonTree(p).getAsJsonObject();
        o.remove("userId");
        o.remove("restaurantId");
        if (viewer == null || !viewer.objectId.equals(p.userId)) o.remove("privateComment");
        Restaurant r = p.restaurantId == null ? null : restaurants.get(p.restaurantId);
        o.add("user", userJson(p.userId));
        o.add("restaurant", restaurantJson(r, false));
        String name = p.place != null && !p.place.isEmpty() ? p.place : (r != null ? r.name : p.place);
        if (name != null) {
            o.addProperty("place", name);
            o.addProperty("restaurantName", name);
        }
        o.addProperty("restaurantSourceType", p.isPrivatePlace ? 0 : (r != null ? 2 : 1));
        return o;
    }

    public JsonObject commentJson(Comment c) {
        return obj("objectId", c.objectId, "text", c.text, "fromUser", userJson(c.fromUserId),
                "fromRestaurant", restaurantJson(c.fromRestaurantId),
                "createDate", gson.toJsonTree(c.createDate), "updateDate", gson.toJsonTree(c.updateDate));
    }

    public JsonObject nicerarJson(Nicerar n, String idKey) {
        return obj(idKey, n.parentId, "fromUser", userJson(n.fromUserId), "fromRestaurant", restaurantJson(n.fromRestaurantId),
                "createDate", gson.toJsonTree(n.createDate), "updateDate", gson.toJsonTree(n.createDate));
    }

    public JsonObject voiceJson(Voice v) {
        return obj("objectId", v.objectId, "restaurant", restaurantJson(v.restaurantId), "text", v.text,
                "images", v.images == null ? new JsonArray() : v.images, "createDate", gson.toJsonTree(v.createDate));
    }

    public JsonObject groupJson(Group g) {
        return obj("objectId", g.objectId, "name", g.name, "description", g.description, "imageUrl", g.imageUrl,
                "owner", userJson(g.ownerId), "createDate", gson.toJsonTree(g.createDate));
    }

    public JsonObject groupPostJson(GroupPost p) {
        return obj("objectId", p.objectId, "group", groupJson(groups.get(p.groupId)), "user", userJson(p.userId),
                "text", p.text, "imageUrl", p.imageUrl, "restaurant", restaurantJson(p.restaurantId),
                "createDate", gson.toJsonTree(p.createDate));
    }

    public JsonObject messageJson(Message m) {
        return obj("objectId", m.objectId, "roomId", m.roomId, "sender", userJson(m.senderId), "text", m.text,
                "createDate", gson.toJsonTree(m.createDate));
    }

    public JsonObject couponJson(Coupon c, String userId) {
        JsonObject o = gson.toJsonTree(c).getAsJsonObject();
        o.remove("createDate");
        int used = 0;
        String month = thisMonth();
        for (CouponUse u : couponUses) {
            if (u.couponId.equals(c.couponId) && u.userId.equals(userId) && useMonth(u).equals(month)) used++;
        }
        o.addProperty("currentMonthUsageCount", used);
        Feature f = c.featureId == null ? null : features.get(c.featureId);
        if (f != null) o.add("feature", gson.toJsonTree(f));
        Restaurant r = restaurants.get(c.restaurantId);
        if (r != null) {
            o.addProperty("restaurantName", r.name);
            o.addProperty("restaurantImageURL", r.imageUrl);
            o.addProperty("restaurantPrefectureId", r.prefecture);
        }
        return o;
    }

    static String useMonth(CouponUse u) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.format(u.date);
    }

    public JsonObject notificationJson(Notification n) {
        JsonObject o = gson.toJsonTree(n).getAsJsonObject();
        o.remove("toUserId");
        o.remove("fromUserId");
        o.remove("fromRestaurantId");
        o.add("fromUser", userJson(n.fromUserId));
        o.add("fromRestaurant", restaurantJson(n.fromRestaurantId));
        return o;
    }

    // ---- seed ----

    private void loadSeed(String origin) {
        File file = findSeed();
        if (file == null) {
            System.err.println("stub server: no seed.json found; starting empty");
            return;
        }
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // "@img/NAME.jpg" -> a served placeholder image of this server
            Matcher m = Pattern.compile("@img/([A-Za-z0-9_.-]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                images.put(m.group(1), placeholderJpeg(m.group(1)));
                m.appendReplacement(sb, Matcher.quoteReplacement(origin + "images/" + m.group(1)));
            }
            m.appendTail(sb);
            JsonElement root = JsonParser.parseString(sb.toString());
            relativeDates(root, System.currentTimeMillis());
            Seed seed = gson.fromJson(root, Seed.class);
            for (User u : seed.users) users.put(u.objectId, u);
            for (Restaurant r : seed.restaurants) restaurants.put(r.objectId, r);
            for (Post p : seed.posts) {
                if (p.eatenDate == null) p.eatenDate = p.createDate;
                if (p.updateDate == null) p.updateDate = p.createDate;
                posts.put(p.objectId, p);
            }
            postComments.addAll(seed.postComments);
            postNicerars.addAll(seed.postNicerars);
            for (Voice v : seed.voices) voices.put(v.objectId, v);
            for (Group g : seed.groups) groups.put(g.objectId, g);
            for (GroupPost p : seed.groupPosts) groupPosts.put(p.objectId, p);
            for (Coupon c : seed.coupons) coupons.put(c.couponId, c);
            for (Feature f : seed.features) features.put(f.featureId, f);
            seed.restaurantFollowers.forEach((rid, uids) -> {
                LinkedHashMap<String, Date> map = restaurantFollowers.computeIfAbsent(rid, k -> new LinkedHashMap<>());
                for (String uid : uids) map.put(uid, new Date());
            });
            if (seed.ads != null) adsDefinition = seed.ads;
        } catch (IOException e) {
            throw new IllegalStateException("stub server: cannot read " + file, e);
        }
    }

    /** System property ramendays.stub.seed, else stubs/server/seed.json above the working directory or this class. */
    private static File findSeed() {
        String prop = System.getProperty("ramendays.stub.seed");
        if (prop != null) return new File(prop);
        List<File> starts = new ArrayList<>();
        starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            starts.add(new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (File dir : starts) {
            for (File d = dir; d != null; d = d.getParentFile()) {
                File f = new File(d, "stubs/server/seed.json");
                if (f.isFile()) return f;
            }
        }
        return null;
    }

    /** Replaces every "xxxDaysAgo": n by "xxxDate": now - n days, so the seed stays recent. */
    private void relativeDates(JsonElement e, long now) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) relativeDates(c, now);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String key : new ArrayList<>(o.keySet())) {
                if (key.endsWith("DaysAgo") && o.get(key).isJsonPrimitive()) {
                    double days = o.get(key).getAsDouble();
                    o.remove(key);
                    o.add(key.substring(0, key.length() - "DaysAgo".length()) + "Date",
                            gson.toJsonTree(new Date(now - (long) (days * 86400000L))));
                } else {
                    relativeDates(o.get(key), now);
                }
            }
        }
    }

    /** A small solid-colour JPEG whose colour follows the name. */
    static byte[] placeholderJpeg(String name) {
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.5f, 0.85f);
            for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) img.setRGB(x, y, c.getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dates as api/DateTypeAdapter writes and reads them. */
    static final class DateAdapter extends TypeAdapter<Date> {
        static SimpleDateFormat format(String pattern) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) out.nullValue();
            else out.value(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(value));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            try {
                return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(text);
            } catch (ParseException e) {
                try {
                    return format("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(text);
                } catch (ParseException e2) {
                    throw new JsonParseException("Unparseable date: " + text, e2);
                }
            }
        }
    }
}
