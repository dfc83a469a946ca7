/*
 * Tests notifications from both ends. Backend side: requests are sent with the app's own Manager
 * as different signed-in users, and every notice made is compared as a string through made(). App
 * side: the tests check loading into RamenDays, the NotificationsActivity list, and what a tap
 * opens. The Store's notifications are cleared before each test, so list indices name only that
 * test's notices. storeOneOfEach seeds five notices for taro in a fixed order that several tests
 * index by.
 */
package jp.belletro.ramendays.notifications;

import static java.util.Arrays.asList;
import static jp.belletro.ramendays.TestBackend.signIn;
import static jp.belletro.ramendays.group.GroupJobsTest.dialog;
import static jp.belletro.ramendays.group.GroupJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.core.Manager;
import jp.belletro.ramendays.core.RamenDaysException;
import jp.belletro.ramendays.core.UserNotification;
import jp.belletro.ramendays.group.GroupPost;
import jp.belletro.ramendays.group.SingleGroupPostActivity;
import jp.belletro.ramendays.messages.MessagesActivity;
import jp.belletro.ramendays.post.ScrollPostDetailActivity;
import jp.belletro.ramendays.restaurant.SingleVoiceActivity;
import jp.belletro.ramendays.restaurant.Voice;
import jp.belletro.ramendays.user.User;

import backend.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static Store store() {
        return TestBackend.start().getStore();
    }

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    @Before
    public void clear() {
        // Without this, notices from earlier tests would shift the indices and the full lists the
        // assertions compare.
        store().notifications.clear();
    }

    /** A request of the signed-in user sent as the app sends them (Manager), answered before it returns. */
    private static JSONObject api(String method, String path, String body) {
        // The slot holds either the result or the error, so the wait ends on success or failure
        // alike.
        Object[] answer = {null};
        // A non-null body is sent as {"text": body}, and a null one sends no JSON at all.
        Manager.sendAPIRequest(Manager.getAPIRequestBuilder(method, path, null, body == null ? null : new JSONObject(Collections.singletonMap("text", body))),
                new Manager.APICallback() {
                    public void onSuccess(JSONObject result) {
                        answer[0] = result;
                    }

                    public void onFailure(RamenDaysException error) {
                        answer[0] = error;
                    }
                });
        TestBackend.waitUntil(() -> answer[0] != null);
        // On failure the assertion message is the error's text, which makes a refused request show
        // why.
        assertTrue(String.valueOf(answer[0]), answer[0] instanceof JSONObject);
        return (JSONObject) answer[0];
    }

    /** Each notice the backend made: to, type, from (user or shop), on my post. */
    private static List<String> made() {
        // Each notice becomes one line, such as "u1 PostComment u2 true". A shop sender stands in
        // when there is no user sender, and an unset isCommentedToMyPost prints as "null".
        return store().notifications.stream().map(n -> n.toUserId + " " + n.type + " "
                + (n.fromUserId != null ? n.fromUserId : n.fromRestaurantId) + " " + n.isCommentedToMyPost).collect(Collectors.toList());
    }

    /** taro's notifications of each type about seed items; the message's room is hanako's and taro's. */
    private static void storeOneOfEach() {
        Store st = store();
        // notify(to, type, fromUser, fromShop) returns the stored notice so its ids can be filled
        // in. The store order is PostComment, VoiceComment, GroupPost, GroupPostComment, Message;
        // the Message one at index 4 is the one other tests change.
        Store.Notification n = st.notify("u1", "PostComment", "u2", null);
        n.postId = "p1";
        n.commentId = "c1";
        n.isCommentedToMyPost = true;
        n = st.notify("u1", "VoiceComment", null, "r1");
        n.postId = "v1";
        n.commentId = "c9";
        n = st.notify("u1", "GroupPost", "u2", null);
        n.postId = "gp1";
        n.groupId = "g1";
        n.groupName = "東京ラーメン部";
        n = st.notify("u1", "GroupPostComment", "u2", null);
        n.postId = "gp1";
        n.groupId = "g1";
        n.groupName = "東京ラーメン部";
        n.commentId = "c8";
        n.isCommentedToMyPost = false;
        n = st.notify("u1", "Message", "u2", null);
        n.messageRoomId = "room_u1_u2";
        n.messageId = "m1";
    }

    private static NotificationsActivity openFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_notifications));
        return Robolectric.buildActivity(NotificationsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void commentsAndMessagesNotifyEachUserConcernedButNeverTheSender() {
        // A post of taro (u1) is put into the Store directly, with a unique id so the comments
        // below hit only it.
        Store.Post p = new Store.Post();
        p.objectId = "np" + System.nanoTime();
        p.userId = "u1";
        p.createDate = new Date();
        store().posts.put(p.objectId, p);
        signIn("hanako", "hanako1234");
        api("POST", "posts/" + p.objectId + "/comments", "うまそう");
        signIn("jiro", "jiro1234");
        api("POST", "posts/" + p.objectId + "/comments", "行きたい");
        String room = api("GET", "message/room?userId=u1", null).optString("roomId");
        api("POST", "message/room/" + room + "/messages", "こんにちは");
        signIn("taro", "taro1234");
        api("POST", "posts/" + p.objectId + "/comments", "ありがとう");
        // hanako's comment tells the owner (true). jiro's comment tells the owner plus the earlier
        // commenter hanako (false). jiro's message gives "Message … null". taro's own comment
        // tells both commenters, never taro.
        assertEquals(asList("u1 PostComment u2 true", "u2 PostComment u3 false", "u1 PostComment u3 true",
                "u1 Message u3 null", "u2 PostComment u1 false", "u3 PostComment u1 false"), made());
        // Index 3 is jiro's message notice, fourth in the list above.
        Store.Notification message = store().notifications.get(3);
        assertEquals(room, message.messageRoomId);
        assertTrue(message.imageUrl.endsWith(".jpg") && message.notificationMessage.startsWith("jiro"));
    }

    @Test
    public void voicesAndGroupsNotifyCommentersAndMembersAndAShopCommentToo() {
        Store.Voice v = new Store.Voice();
        v.objectId = "nv" + System.nanoTime();
        v.restaurantId = "r2";
        v.createDate = new Date();
        store().voices.put(v.objectId, v);
        Store.Group g = new Store.Group();
        g.objectId = "ng" + System.nanoTime();
        g.name = "麺の会";
        g.ownerId = "u2";
        g.memberIds.addAll(asList("u1", "u2"));
        g.createDate = new Date();
        store().groups.put(g.objectId, g);
        signIn("jiro", "jiro1234");
        // jiro's comment makes no notice, since no one had commented before and the voice has only
        // a shop.
        api("POST", "voices/" + v.objectId + "/comments", "美味しかった");
        signIn("hanako", "hanako1234");
        api("POST", "voices/" + v.objectId + "/comments", "私も");
        Store.Comment shop = new Store.Comment(); // the shop's comment, stored by its owners' app
        shop.objectId = "shop" + System.nanoTime();
        shop.parentId = v.objectId;
        shop.fromRestaurantId = "r2";
        store().voiceComments.add(shop);
        // The shop's comment does not come through the API here, so the test stores it and calls
        // the notice step itself. Both earlier commenters are then told, with r2 as the sender.
        store().voiceCommentNotices(shop);
        String post = api("POST", "group/" + g.objectId + "/posts", "集合！").optString("objectId");
        signIn("taro", "taro1234");
        api("POST", "grouppost/" + post + "/comments", "行きます");
        signIn("jiro", "jiro1234");
        api("POST", "grouppost/" + post + "/comments", "私も");
        // hanako's group post tells the other member, taro. taro's comment tells the poster hanako
        // (true). jiro, not a member, commenting tells taro (false) and hanako (true).
        assertEquals(asList("u3 VoiceComment u2 null", "u3 VoiceComment r2 null", "u2 VoiceComment r2 null",
                "u1 GroupPost u2 null", "u2 GroupPostComment u1 true", "u1 GroupPostComment u3 false",
                "u2 GroupPostComment u3 true"), made());
        Store.Notification group = store().notifications.get(3);
        assertEquals(asList(post, g.objectId, "麺の会"), asList(group.postId, group.groupId, group.groupName));
        // Index 1 is the shop's notice to jiro; its postId is the voice and its commentId is the
        // shop's comment.
        assertEquals(asList(v.objectId, shop.objectId), asList(store().notifications.get(1).postId, store().notifications.get(1).commentId));
    }

    @Test
    public void startLoadsTheTypedNotificationsAndLeavesOutOneLackingItsIds() {
        storeOneOfEach();
        // This notice lacks a room id and must be left out. The next one is for hanako and must
        // not reach taro.
        store().notify("u1", "Message", "u3", null); // no room
        store().notify("u2", "Message", "u3", null).messageRoomId = "room_u2_u3";
        signIn("taro", "taro1234");
        boolean[] told = {false};
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RamenDays.getInstance()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, Intent i) {
                        told[0] = true;
                    }
                }, new android.content.IntentFilter(RamenDays.BROADCAST_CHANGED_NOTIFICATIONS));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for both the change broadcast and a non-empty list, since the load is
        // asynchronous.
        TestBackend.waitUntil(() -> told[0] && !RamenDays.getInstance().getNotifications().isEmpty());
        List<String> types = RamenDays.getInstance().getNotifications().stream()
                .map(n -> n.getType() + " " + n.getNotificationMessage()).collect(Collectors.toList());
        // Newest first, so the five seeded notices come in reverse store order, and the message
        // without a room is absent.
        assertEquals(asList("Message hanakoさんからメッセージが届きました",
                "GroupPostComment hanakoさんもグループ「東京ラーメン部」の投稿にコメントしました",
                "GroupPost hanakoさんがグループ「東京ラーメン部」に投稿しました",
                "VoiceComment らーめん太陽さんがお店の声にコメントしました",
                "PostComment hanakoさんがあなたの記録にコメントしました"), types);
    }

    @Test
    public void theScreenListsNewestFirstSetsUnreadApartAndRedrawsOnTheBroadcast() {
        storeOneOfEach();
        // Marks the Message notice read, so the newest row has no unread background while the
        // oldest one keeps it.
        store().notifications.get(4).isUnread = false;
        signIn("taro", "taro1234");
        NotificationsActivity screen = openFromMenu();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        View first = row(list, "hanakoさんからメッセージが届きました");
        assertEquals(0, list.getChildAdapterPosition(first));
        // The date must have the form 2024/01/31 09:05, that is year/month/day then hour:minute.
        assertTrue(((TextView) first.findViewById(R.id.textView_date)).getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        View unread = row(list, "hanakoさんがあなたの記録にコメントしました");
        assertEquals(4, list.getChildAdapterPosition(unread));
        assertEquals(screen.getColor(R.color.notification_unread_background), ((ColorDrawable) unread.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) first.getBackground()).getColor());

        // The main screen's load and the list's own may both still be on their way: let them land first.
        TestBackend.waitUntil(() -> TestBackend.running("notifications") == 0);
        ShadowLooper.idleMainLooper();
        ArrayList<UserNotification> kept = RamenDays.getInstance().getNotifications();
        // Replaces the app's list with its 4th and 5th entries; the screen has to follow the
        // change announcement down to 2 rows.
        RamenDays.getInstance().setNotifications(new ArrayList<>(kept.subList(3, 5)));
        TestBackend.waitUntil(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void signedOutTheScreenSaysSoAndThereAreNone() {
        storeOneOfEach();
        signIn("taro", "taro1234");
        // Logs out after signIn, so the screen opens with the seeded notices present but no user.
        User.logout();
        NotificationsActivity screen = openFromMenu();
        assertEquals(screen.getString(R.string.not_logged_in), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        TestBackend.waitUntil(() -> RamenDays.getInstance().getNotifications().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aTapMarksItReadAndOpensWhatItIsAbout() {
        storeOneOfEach();
        signIn("taro", "taro1234");
        NotificationsActivity screen = openFromMenu();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // One text fragment per seeded type, in store order, so opened.get(i) matches the i-th
        // type.
        String[] rows = {"あなたの記録", "お店の声", "に投稿しました", "の投稿にコメント", "メッセージが届きました"};
        List<Intent> opened = new ArrayList<>();
        for (String text : rows) {
            row(list, text).performClick();
            // Each poll takes at most one started intent and ends once there is one intent per row
            // tapped so far.
            TestBackend.waitUntil(() -> {
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) opened.add(next);
                return opened.size() == asList(rows).indexOf(text) + 1;
            });
        }
        // Every tap marks its notice read in the Store, which may land after the screen has
        // opened.
        TestBackend.waitUntil(() -> store().notifications.stream().noneMatch(n -> n.isUnread));
        assertEquals(ScrollPostDetailActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertTrue(opened.get(0).getBooleanExtra(ScrollPostDetailActivity.INTENT_EXTRA_SHOW_COMMENTS, false));
        Voice voice = (Voice) opened.get(1).getSerializableExtra(SingleVoiceActivity.INTENT_EXTRA_VOICE);
        assertEquals("v1", voice.getObjectId());
        assertTrue(opened.get(1).getBooleanExtra(SingleVoiceActivity.INTENT_EXTRA_SHOW_COMMENTS, false));
        for (int i = 2; i <= 3; i++) {
            assertEquals("gp1", ((GroupPost) opened.get(i).getSerializableExtra(SingleGroupPostActivity.INTENT_EXTRA_POST)).getObjectId());
            // Only the comment notice (index 3) asks the group post screen to show comments; the
            // plain post notice (index 2) does not.
            assertEquals(i == 3, opened.get(i).getBooleanExtra(SingleGroupPostActivity.INTENT_EXTRA_SHOW_COMMENTS, false));
        }
        assertEquals("u2", ((User) opened.get(4).getSerializableExtra(MessagesActivity.INTENT_EXTRA_USER)).getObjectId());
    }

    @Test
    public void aNotificationAboutAPostThatIsGoneAnswersWithAnError() {
        Store.Notification n = store().notify("u1", "PostComment", "u2", null);
        n.postId = "gone";
        n.commentId = "c1";
        // false gives the "hanakoさんもコメントしました" text used to find the row below; the post id "gone"
        // is in no seed data.
        n.isCommentedToMyPost = false;
        signIn("taro", "taro1234");
        NotificationsActivity screen = openFromMenu();
        row(screen.findViewById(R.id.recyclerView), "hanakoさんもコメントしました").performClick();
        TestBackend.waitUntil(() -> dialog() != null && dialog().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The notice is still marked read even though opening its post failed.
        assertFalse(n.isUnread);
    }
}
