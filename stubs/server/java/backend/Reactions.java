// Part of the stand-in backend (stubs/server): comments and nicerars shared by posts, voices and group posts.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import backend.StubServer.ApiException;
import backend.StubServer.Req;

/**
 * Helpers for comments and nicerars, working on whichever list the caller passes and matching
 * entries to a parent by parentId on each call. Adding a nicerar does nothing when the user
 * already has one, removing drops all of theirs, and both listings are newest first.
 */
final class Reactions {
    private Reactions() {
    }

    static List<Store.Comment> comments(List<Store.Comment> all, String parentId) {
        List<Store.Comment> list = new ArrayList<>();
        for (Store.Comment c : all) if (c.parentId.equals(parentId)) list.add(c);
        return list;
    }

    /** Comments created before `before` (epoch seconds; all when null), newest first, at most limit. */
    static JsonArray listComments(Store st, List<Store.Comment> all, String parentId, Long before, Integer limit) {
        List<Store.Comment> list = comments(all, parentId);
        list.removeIf(c -> before != null && Store.secs(c.createDate) >= before);
        list.sort(Comparator.comparing((Store.Comment c) -> c.createDate).reversed());
        JsonArray a = new JsonArray();
        for (Store.Comment c : list.subList(0, limit == null ? list.size() : Math.min(Math.max(limit, 0), list.size()))) {
            a.add(st.commentJson(c));
        }
        return a;
    }

    static Store.Comment addComment(Store st, List<Store.Comment> all, String parentId, Req r) {
        Store.User u = r.needUser();
        String text = r.str("text");
        if (text == null || text.trim().isEmpty()) throw new ApiException(400, "コメントを入力してください");
        Store.Comment c = new Store.Comment();
        c.objectId = st.newId("c");
        c.parentId = parentId;
        c.fromUserId = u.objectId;
        c.text = text;
        c.createDate = c.updateDate = new Date();
        all.add(c);
        return c;
    }

    static Store.Comment comment(List<Store.Comment> all, String commentId) {
        if (commentId == null) throw new ApiException(400, "commentId がありません");
        for (Store.Comment c : all) if (c.objectId.equals(commentId)) return c;
        throw new ApiException(404, "コメントが見つかりません");
    }

    /** The comment's author, or the owner of what it is on (when ownerId is given), may delete it. */
    static void deleteComment(List<Store.Comment> all, Store.Comment c, Store.User u, String ownerId) {
        if (!u.objectId.equals(c.fromUserId) && !u.objectId.equals(ownerId)) throw new ApiException(403, "削除できません");
        all.remove(c);
    }

    static List<Store.Nicerar> nicerars(List<Store.Nicerar> all, String parentId) {
        List<Store.Nicerar> list = new ArrayList<>();
        for (Store.Nicerar n : all) if (n.parentId.equals(parentId)) list.add(n);
        return list;
    }

    static boolean hasNicerared(List<Store.Nicerar> all, String parentId, Store.User u) {
        if (u == null) return false;
        for (Store.Nicerar n : all) if (n.parentId.equals(parentId) && u.objectId.equals(n.fromUserId)) return true;
        return false;
    }

    /** Adds (idempotent) or removes the user's nicerar; answers {"success": true}. */
    static JsonObject nicerar(List<Store.Nicerar> all, String parentId, Store.User u, boolean add) {
        if (add && !hasNicerared(all, parentId, u)) {
            Store.Nicerar n = new Store.Nicerar();
            n.parentId = parentId;
            n.fromUserId = u.objectId;
            n.createDate = new Date();
            all.add(n);
        } else if (!add) {
            all.removeIf(n -> n.parentId.equals(parentId) && u.objectId.equals(n.fromUserId));
        }
        return Store.obj("success", true);
    }

    static JsonArray listNicerars(Store st, List<Store.Nicerar> all, String parentId, String idKey) {
        List<Store.Nicerar> list = nicerars(all, parentId);
        list.sort(Comparator.comparing((Store.Nicerar n) -> n.createDate).reversed());
        JsonArray a = new JsonArray();
        for (Store.Nicerar n : list) a.add(st.nicerarJson(n, idKey));
        return a;
    }
}
