// Part of the stand-in backend (stubs/server): groups and their members, group posts with comments and
// nicerars, and messages per room (api/GroupApiService, api/GroupPostApiService, api/MessageApiService).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import backend.StubServer.ApiException;
import backend.StubServer.Req;

/**
 * Registers the group, group-post and message-room routes on the server, each reading and changing
 * the shared Store. The active list ranks groups by their posts in the last 30 days, then by
 * member count, and keeps the first 30. Creating a group post needs membership and calls st.notify
 * for each member. A new comment notifies the post's author and each earlier commenter once. A
 * room id is built from the two users' ids in sorted order, so both users get the same room;
 * reading or posting its messages needs the signed-in user to be one of its two users.
 */
final class GroupsApi {
    private GroupsApi() {
    }

    static final String DEFAULT_GROUP_IMAGE = "https://images.example/userimages/default.png";

    static void register(StubServer s, Store st) {
        s.on("GET", "group/active", r -> {
            long since = System.currentTimeMillis() - 30L * 86400000L;
            List<Store.Group> list = new ArrayList<>(st.groups.values());
            list.sort(Comparator.comparingInt((Store.Group g) -> -recentPosts(st, g, since)).thenComparingInt(g -> -g.memberIds.size()));
            return groups(st, list.subList(0, Math.min(30, list.size())));
        });
        s.on("GET", "group/search", r -> {
            String word = r.q("keyword") == null ? "" : r.q("keyword").toLowerCase(Locale.ROOT);
            List<Store.Group> list = new ArrayList<>();
            for (Store.Group g : st.groups.values()) {
                String text = (g.name + " " + (g.description == null ? "" : g.description)).toLowerCase(Locale.ROOT);
                if (text.contains(word)) list.add(g);
            }
            return groups(st, list);
        });
        s.on("POST", "group", r -> {
            Store.User u = r.needUser();
            String name = r.str("name");
            if (name == null || name.trim().isEmpty()) throw new ApiException(400, "グループ名を入力してください");
            Store.Group g = new Store.Group();
            g.objectId = st.newId("g");
            g.name = name.trim();
            g.description = r.str("description");
            g.imageUrl = r.str("imageUrl") != null ? r.str("imageUrl") : DEFAULT_GROUP_IMAGE;
            g.ownerId = u.objectId;
            g.createDate = new Date();
            g.memberIds.add(u.objectId);
            st.groups.put(g.objectId, g);
            return st.groupJson(g);
        });
        s.on("PUT", "group/{groupId}", r -> {
            Store.Group g = group(st, r);
            if (!r.needUser().objectId.equals(g.ownerId)) throw new ApiException(403, "グループの作成者ではありません");
            if (r.str("name") != null && !r.str("name").trim().isEmpty()) g.name = r.str("name").trim();
            if (r.body().has("description")) g.description = r.str("description");
            if (r.str("imageUrl") != null) g.imageUrl = r.str("imageUrl");
            return st.groupJson(g);
        });
        s.on("POST", "group/{groupId}/member", r -> {
            group(st, r).memberIds.add(r.needUser().objectId);
            return Store.obj("success", true);
        });
        s.on("DELETE", "group/{groupId}/member", r -> {
            group(st, r).memberIds.remove(r.needUser().objectId);
            return Store.obj("success", true);
        });
        s.on("GET", "group/{groupId}/member/check", r -> Store.obj("joined", r.user != null && group(st, r).memberIds.contains(r.user.objectId)));
        s.on("GET", "group/{groupId}/member/count", r -> Store.obj("count", group(st, r).memberIds.size()));
        s.on("GET", "group/{groupId}/posts", r -> {
            String id = group(st, r).objectId;
            return groupPosts(st, r.qLong("until"), p -> id.equals(p.groupId));
        });
        s.on("POST", "group/{groupId}/posts", r -> {
            Store.Group g = group(st, r);
            Store.User u = r.needUser();
            if (!g.memberIds.contains(u.objectId)) throw new ApiException(403, "グループのメンバーではありません");
            String text = r.str("text");
            if ((text == null || text.trim().isEmpty()) && r.str("imageUrl") == null) throw new ApiException(400, "本文を入力してください");
            Store.GroupPost p = new Store.GroupPost();
            p.objectId = st.newId("gp");
            p.groupId = g.objectId;
            p.userId = u.objectId;
            p.text = text;
            p.imageUrl = r.str("imageUrl");
            String rid = r.str("restaurantId");
            p.restaurantId = rid == null || rid.isEmpty() ? null : Store.must(st.restaurants.get(rid), "店舗").objectId;
            p.createDate = new Date();
            st.groupPosts.put(p.objectId, p);
            for (String member : g.memberIds) {
                Store.Notification n = st.notify(member, "GroupPost", u.objectId, null);
                if (n != null) { n.postId = p.objectId; n.groupId = g.objectId; n.groupName = g.name; }
            }
            return st.groupPostJson(p);
        });

        // group posts
        s.on("GET", "grouppost/timeline", r -> {
            if (r.user == null) return new JsonArray();
            String me = r.user.objectId;
            return groupPosts(st, r.qLong("until"), p -> st.groups.containsKey(p.groupId) && st.groups.get(p.groupId).memberIds.contains(me));
        });
        s.on("GET", "grouppost/{postId}", r -> st.groupPostJson(post(st, r)));
        s.on("PUT", "grouppost/{postId}", r -> {
            Store.GroupPost p = own(st, r);
            if (r.body().has("text")) p.text = r.str("text");
            if (r.body().has("restaurantId")) {
                String rid = r.str("restaurantId");
                p.restaurantId = rid == null || rid.isEmpty() ? null : Store.must(st.restaurants.get(rid), "店舗").objectId;
            }
            return st.groupPostJson(p);
        });
        s.on("DELETE", "grouppost/{postId}", r -> {
            Store.GroupPost p = own(st, r);
            st.groupPosts.remove(p.objectId);
            st.groupPostComments.removeIf(c -> c.parentId.equals(p.objectId));
            st.groupPostNicerars.removeIf(n -> n.parentId.equals(p.objectId));
            return Store.obj("deleted", true);
        });
        s.on("POST", "grouppost/{postId}/nicerar", r -> Reactions.nicerar(st.groupPostNicerars, post(st, r).objectId, r.needUser(), true));
        s.on("DELETE", "grouppost/{postId}/nicerar", r -> Reactions.nicerar(st.groupPostNicerars, post(st, r).objectId, r.needUser(), false));
        s.on("GET", "grouppost/{postId}/nicerar/check", r -> Store.obj("nicerared", Reactions.hasNicerared(st.groupPostNicerars, post(st, r).objectId, r.user)));
        s.on("GET", "grouppost/{postId}/nicerar/count", r -> Store.obj("count", Reactions.nicerars(st.groupPostNicerars, post(st, r).objectId).size()));
        s.on("GET", "grouppost/{postId}/nicerars", r -> Reactions.listNicerars(st, st.groupPostNicerars, post(st, r).objectId, "postId"));
        s.on("GET", "grouppost/{postId}/comment/count", r -> Store.obj("count", Reactions.comments(st.groupPostComments, post(st, r).objectId).size()));
        s.on("GET", "grouppost/{postId}/comments", r -> Reactions.listComments(st, st.groupPostComments, post(st, r).objectId, r.qLong("until"), 50));
        s.on("POST", "grouppost/{postId}/comments", r -> {
            Store.GroupPost p = post(st, r);
            Store.Comment c = Reactions.addComment(st, st.groupPostComments, p.objectId, r);
            Store.Group g = st.groups.get(p.groupId);
            Set<String> told = new HashSet<>();
            told.add(p.userId);
            for (Store.Comment earlier : Reactions.comments(st.groupPostComments, p.objectId)) {
                if (earlier.fromUserId == null || !told.add(earlier.fromUserId)) continue;
                commentNotice(st, earlier.fromUserId, c, p, g, false);
            }
            commentNotice(st, p.userId, c, p, g, true);
            return st.commentJson(c);
        });
        s.on("DELETE", "grouppost/comment/{commentId}", r -> {
            Store.Comment c = Reactions.comment(st.groupPostComments, r.p("commentId"));
            Store.GroupPost p = st.groupPosts.get(c.parentId);
            Reactions.deleteComment(st.groupPostComments, c, r.needUser(), p == null ? null : p.userId);
            return Store.obj("deleted", true);
        });

        // messages
        s.on("GET", "message/room", r -> {
            Store.User me = r.needUser();
            Store.User other = Store.must(st.users.get(r.q("userId")), "ユーザー");
            String[] pair = {me.objectId, other.objectId};
            Arrays.sort(pair);
            String roomId = "room_" + pair[0] + "_" + pair[1];
            st.rooms.putIfAbsent(roomId, Arrays.asList(pair));
            return Store.obj("roomId", roomId);
        });
        s.on("GET", "message/room/{roomId}/messages", r -> {
            String roomId = room(st, r);
            Long until = r.qLong("until"), since = r.qLong("since");
            List<Store.Message> list = new ArrayList<>();
            for (Store.Message m : st.messages) {
                if (!m.roomId.equals(roomId)) continue;
                if (until != null && Store.secs(m.createDate) >= until) continue;
                if (since != null && Store.secs(m.createDate) < since) continue;
                list.add(m);
            }
            list.sort(Comparator.comparing((Store.Message m) -> m.createDate).reversed());
            JsonArray a = new JsonArray();
            int limit = since != null && until == null ? list.size() : 30;
            for (Store.Message m : list.subList(0, Math.min(limit, list.size()))) a.add(st.messageJson(m));
            return a;
        });
        s.on("POST", "message/room/{roomId}/messages", r -> {
            String roomId = room(st, r);
            String text = r.str("text");
            if (text == null || text.trim().isEmpty()) throw new ApiException(400, "メッセージを入力してください");
            Store.Message m = new Store.Message();
            m.objectId = st.newId("m");
            m.roomId = roomId;
            m.senderId = r.user.objectId;
            m.text = text;
            m.createDate = new Date();
            st.messages.add(m);
            for (String member : st.rooms.get(roomId)) {
                Store.Notification n = st.notify(member, "Message", m.senderId, null);
                if (n != null) { n.messageRoomId = roomId; n.messageId = m.objectId; }
            }
            return st.messageJson(m);
        });
    }

    interface GroupPostFilter {
        boolean test(Store.GroupPost p);
    }

    private static Store.Group group(Store st, Req r) {
        return Store.must(st.groups.get(r.p("groupId")), "グループ");
    }

    private static Store.GroupPost post(Store st, Req r) {
        return Store.must(st.groupPosts.get(r.p("postId")), "投稿");
    }

    private static Store.GroupPost own(Store st, Req r) {
        Store.GroupPost p = post(st, r);
        if (!r.needUser().objectId.equals(p.userId)) throw new ApiException(403, "自分の投稿ではありません");
        return p;
    }

    /** The room id, when the signed-in user is one of its two users. */
    private static String room(Store st, Req r) {
        Store.User me = r.needUser();
        List<String> members = Store.must(st.rooms.get(r.p("roomId")), "ルーム");
        if (!members.contains(me.objectId)) throw new ApiException(403, "このルームのメンバーではありません");
        return r.p("roomId");
    }

    private static int recentPosts(Store st, Store.Group g, long since) {
        int n = 0;
        for (Store.GroupPost p : st.groupPosts.values()) if (p.groupId.equals(g.objectId) && p.createDate.getTime() >= since) n++;
        return n;
    }

    private static JsonArray groups(Store st, List<Store.Group> list) {
        JsonArray a = new JsonArray();
        for (Store.Group g : list) a.add(st.groupJson(g));
        return a;
    }

    /** Group posts created before `until` (epoch seconds; all when null), newest first, page of 20. */
    private static JsonArray groupPosts(Store st, Long until, GroupPostFilter filter) {
        List<Store.GroupPost> list = new ArrayList<>();
        for (Store.GroupPost p : st.groupPosts.values()) {
            if (filter.test(p) && st.groups.containsKey(p.groupId) && (until == null || Store.secs(p.createDate) < until)) list.add(p);
        }
        list.sort(Comparator.comparing((Store.GroupPost p) -> p.createDate).reversed());
        JsonArray a = new JsonArray();
        for (Store.GroupPost p : list.subList(0, Math.min(20, list.size()))) a.add(st.groupPostJson(p));
        return a;
    }

    private static void commentNotice(Store st, String to, Store.Comment c, Store.GroupPost p, Store.Group g, boolean mine) {
        Store.Notification n = st.notify(to, "GroupPostComment", c.fromUserId, null);
        if (n != null) {
            n.postId = p.objectId;
            n.commentId = c.objectId;
            n.groupId = p.groupId;
            n.groupName = g == null ? null : g.name;
            n.isCommentedToMyPost = mine;
        }
    }
}
