/*
 * Robolectric tests drive the messaging screens against the in-process test backend and check what
 * they show against the backend's Store, which the tests also read and rewrite directly. A room is
 * reached in three hops: MainActivity's messages menu item, a user's row in
 * StartMessagingActivity, then MessagesActivity built from the intent that row queued. Started
 * activities are only recorded, so each hop is built by hand from getNextStartedActivity. Which
 * user acts is whatever signIn set last, and rows are found by their text through the shared row
 * helper.
 */
package jp.belletro.ramendays.messages;

import static jp.belletro.ramendays.group.GroupJobsTest.dialog;
import static jp.belletro.ramendays.group.GroupJobsTest.row;
import static jp.belletro.ramendays.TestBackend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.user.User;

import backend.Store;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Goes through TestBackend.start() on each call and returns that backend's Store, the same
     * lists the app's requests read and write.
     */
    private static Store store() {
        return TestBackend.start().getStore();
    }

    /** MainActivity menu -> the screen to choose whom to message. */
    private static StartMessagingActivity startMessaging() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem records the intent instead of launching the screen, which is why the next
        // line fetches it and builds the activity itself.
        shadowOf(main).clickMenuItem(R.id.action_messages);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StartMessagingActivity.class, intent).setup().get();
    }

    private static MessagesActivity openRoom(String name) {
        StartMessagingActivity start = startMessaging();
        // The row is found by the partner's name, and clicking it queues the intent that opens the
        // room with that user.
        row(start.findViewById(R.id.recyclerView), name).performClick();
        return Robolectric.buildActivity(MessagesActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    @Test
    public void sendMessageAndTheOtherUserSeesItInTheSameRoom() {
        signIn("taro", "taro1234");
        MessagesActivity taro = openRoom("hanako");
        EditText box = taro.findViewById(R.id.editText_message);
        // nanoTime makes the text unique to this run, so the row lookup and the last stored
        // message both match this send and not an earlier one.
        String text = "こんにちは " + System.nanoTime();
        box.setText(text);
        // Send is clicked only after the app reports an active room id; until the room load lands
        // there is no room for the message to go to.
        TestBackend.waitUntil(() -> RamenDays.getInstance().getActiveMessageRoomId() != null);
        taro.findViewById(R.id.button_send).performClick();
        View mine = row(taro.findViewById(R.id.recyclerView), text);
        // The sender's own row hides the avatar, while the partner sees it on the same message
        // further down.
        assertEquals(View.GONE, mine.findViewById(R.id.imageView_user).getVisibility());
        assertEquals("", box.getText().toString());
        // The newest message is the last one in the Store's list; u1 is the sender id that the
        // signed-in taro gets.
        Store.Message stored = store().messages.get(store().messages.size() - 1);
        assertEquals(text, stored.text);
        assertEquals("u1", stored.senderId);

        signIn("hanako", "hanako1234");
        RecyclerView list = openRoom("taro").findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, row(list, text).findViewById(R.id.imageView_user).getVisibility());
        // the whole room is loaded, and the older-page row is gone
        long inRoom = store().messages.stream().filter(m -> m.roomId.equals(stored.roomId)).count();
        // The room is counted straight from the Store, so the adapter only reaches that count once
        // every message of the room is loaded and no extra paging row remains.
        TestBackend.waitUntil(() -> row(list, text) != null && list.getAdapter().getItemCount() == inRoom);
    }

    @Test
    public void olderPagesLoadAtTheTopUntilTheRoomBegins() {
        signIn("taro", "taro1234");
        // The intent is made while taro is signed in, so its "user" extra is taro; signing in as
        // jiro next means jiro opens a room with taro (u1).
        Intent intent = new Intent(RamenDays.getInstance(), MessagesActivity.class).putExtra("user", User.getCurrentUser());
        signIn("jiro", "jiro1234");
        String[] room = {null};
        // loadRoom resolves the room id for the current user and u1; the callback only fills the
        // one-slot array that waitUntil polls.
        Message.loadRoom("u1", new Message.RoomCallback() {
            public void onSuccess(String roomId) {
                room[0] = roomId;
            }

            public void onFailure(Exception e) {
            }
        });
        TestBackend.waitUntil(() -> room[0] != null);
        // The room is emptied and refilled with 35 messages one minute apart, from メモ0 at 35
        // minutes ago to メモ34 at one minute ago, so the result does not depend on earlier tests.
        store().messages.removeIf(m -> m.roomId.equals(room[0]));
        for (int i = 0; i < 35; i++) {
            Store.Message m = new Store.Message();
            m.objectId = "paging" + i;
            m.roomId = room[0];
            m.senderId = "u1";
            m.text = "メモ" + i;
            m.createDate = new Date(System.currentTimeMillis() - (35 - i) * 60000L);
            store().messages.add(m);
        }
        RecyclerView list = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get().findViewById(R.id.recyclerView);
        row(list, "メモ34");
        // With older messages still left, the first load shows 31 items; scrolling to the top must
        // then bring it to all 35.
        assertEquals(31, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        TestBackend.waitUntil(() -> row(list, "メモ34") != null && list.getAdapter().getItemCount() == 35);
        // The oldest row only gets bound after a second scroll to the top, once the older page has
        // landed.
        list.scrollToPosition(0);
        row(list, "メモ0");
    }

    @Test
    public void searchFindsUsersAndAUserWithoutMessagingIsRefused() {
        signIn("taro", "taro1234");
        Store.User jiro = store().users.get("u3");
        // u3 is jiro in the seed data; the Store object is shared by every test in the class, so
        // the finally block turns messaging back on even when an assertion fails.
        jiro.messagingAvailable = false;
        try {
            StartMessagingActivity start = startMessaging();
            RecyclerView list = start.findViewById(R.id.recyclerView);
            row(list, "hanako");
            Toolbar toolbar = start.findViewById(R.id.toolbar);
            ((SearchView) toolbar.getMenu().findItem(R.id.searchView).getActionView()).setQuery("jir", true);
            row(list, start.getString(R.string.results_of__text__, "jir"));
            row(list, "jiro").performClick();
            // Refusing means no activity is started and a dialog shows the unavailable text.
            assertNull(shadowOf(start).getNextStartedActivity());
            assertEquals(start.getString(R.string.messaging_unavailable_desc),
                    ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            jiro.messagingAvailable = true;
        }
    }
}
