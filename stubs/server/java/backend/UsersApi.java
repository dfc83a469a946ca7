// Part of the stand-in backend (stubs/server): sign-in/sign-up with tokens, user search and followings,
// notifications, ad settings and counters (core.AdClient), and image upload (core.ImageUploader, multipart).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.StubServer.ApiException;
import backend.StubServer.Req;

final class UsersApi {
    private UsersApi() {
    }

    static void register(StubServer s, Store st) {
        s.on("POST", "users/signIn", r -> {
            Store.User u = findByName(st, r.str("userName"));
            if (u == null || u.password == null || !u.password.equals(r.str("password"))) {
                throw new ApiException(401, "ユーザー名またはパスワードが違います");
            }
            return signedIn(st, u);
        });
        s.on("POST", "users/signUp", r -> {
            String name = r.str("userName"), password = r.str("password");
            if (name == null || name.trim().isEmpty() || password == null || password.isEmpty()) {
                throw new ApiException(400, "ユーザー名とパスワードを入力してください");
            }
            if (findByName(st, name) != null) throw new ApiException(400, "このユーザー名は使われています");
            Store.User u = new Store.User();
            u.objectId = st.newId("u");
            u.userName = name.trim();
            u.password = password;
            u.createDate = new Date();
            st.users.put(u.objectId, u);
            return signedIn(st, u);
        });
        s.on("GET", "users/search", r -> {
            String word = r.q("word") == null ? "" : r.q("word").toLowerCase(Locale.ROOT);
            JsonArray a = new JsonArray();
            for (Store.User u : st.users.values()) {
                if (u.userName != null && u.userName.toLowerCase(Locale.ROOT).contains(word) && a.size() < 50) a.add(st.userJson(u));
            }
            return a;
        });
        s.on("GET", "users/{userId}/followings", r -> {
            Store.User u = Store.must(st.users.get(r.p("userId")), "ユーザー");
            List<JsonElement> list = new ArrayList<>();
            for (String id : u.followingUserIds) if (st.users.containsKey(id)) list.add(st.userJson(id));
            return Store.array(Store.page(list, r.qInt("skip", 0), r.qInt("limit", 100)));
        });

        s.on("GET", "notifications", r -> {
            List<JsonElement> list = new ArrayList<>();
            if (r.user != null) {
                for (int i = st.notifications.size() - 1; i >= 0; i--) {
                    Store.Notification n = st.notifications.get(i);
                    if (r.user.objectId.equals(n.toUserId)) list.add(st.notificationJson(n));
                }
            }
            return Store.obj("notifications", Store.array(list));
        });
        s.on("POST", "notifications/{notificationId}/read", r -> {
            String me = r.needUser().objectId;
            for (Store.Notification n : st.notifications) {
                if (n.objectId.equals(r.p("notificationId")) && me.equals(n.toUserId)) n.isUnread = false;
            }
            return Store.obj("success", true);
        });

        s.on("GET", "ads/definition", r -> {
            JsonObject o = st.adsDefinition.deepCopy();
            for (String k : new String[]{"androidRectangleUnitIds", "androidInlineAdaptiveBannerUnitIds"}) {
                if (!o.has(k)) o.add(k, new JsonArray());
            }
            return o;
        });
        s.on("POST", "ads/views", r -> {
            JsonObject b = r.body();
            count(st, "timelinePostViews", b.has("timelinePostIds") ? b.getAsJsonArray("timelinePostIds").size() : 0);
            count(st, "detailPostViews", b.has("detailPostIds") ? b.getAsJsonArray("detailPostIds").size() : 0);
            count(st, "nativeAdImpressions", b.has("nativeAdImpressions") ? b.get("nativeAdImpressions").getAsInt() : 0);
            count(st, "nativeAdClicks", b.has("nativeAdClicks") ? b.get("nativeAdClicks").getAsInt() : 0);
            return new JsonObject();
        });
        s.on("POST", "ads/launch", r -> {
            count(st, "launches", 1);
            return new JsonObject();
        });

        for (String kind : new String[]{"post", "user", "group"}) {
            s.on("POST", "image/" + kind, r -> upload(st, r));
        }
    }

    private static Store.User findByName(Store st, String name) {
        for (Store.User u : st.users.values()) if (u.userName != null && u.userName.equals(name)) return u;
        return null;
    }

    private static JsonObject signedIn(Store st, Store.User u) {
        String[] tokens = st.issueTokens(u);
        JsonObject o = st.userJson(u);
        o.addProperty("accessToken", tokens[0]);
        o.addProperty("sessionToken", tokens[1]);
        return o;
    }

    private static void count(Store st, String key, int n) {
        st.adCounters.merge(key, n, Integer::sum);
    }

    /** Keeps the "imageFile" part of the multipart body and answers the URL it is served at. */
    private static JsonObject upload(Store st, Req r) {
        r.needUser();
        String type = r.headers.getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new ApiException(400, "multipart/form-data ではありません");
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.raw;
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            if (headers.contains("name=\"imageFile\"")) {
                byte[] image = Arrays.copyOfRange(body, headersEnd + 4, next);
                if (image.length == 0) throw new ApiException(400, "画像が空です");
                String name = st.newId("img") + ".jpg";
                st.images.put(name, image);
                return Store.obj("imageURL", r.origin + "images/" + name);
            }
            pos = next + 2;
        }
        throw new ApiException(400, "imageFile がありません");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
