package jp.belletro.ramendays.messages;

import static jp.belletro.ramendays.group.GroupJobsTest.dialog;
import static jp.belletro.ramendays.group.GroupJobsTest.row;
import static jp.belletro.ramendays.group.GroupJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static Store store() {
        return TestBackend.start().getStore();
    }

    /** MainActivity menu -> the choose-who screen, then the room of the user shown as name. */
    private static MessagesActivity openRoomFromMain(String name) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_messages);
        Intent intent = shadowOf(main).getNextStartedActivity();
        StartMessagingActivity start = Robolectric.buildActivity(StartMessagingActivity.class, intent).setup().get();
        row(start.findViewById(R.id.recyclerView), name).performClick();
        return Robolectric.buildActivity(MessagesActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static int storedInRoom(String userA, String userB) {
        return (int) store().messages.stream().filter(m -> m.roomId.contains(userA) && m.roomId.contains(userB)).count();
    }

    @Test
    public void sendMessageAndTheOtherUserSeesItInTheSameRoom() {
        signIn("taro", "taro1234");
        MessagesActivity taro = openRoomFromMain("hanako");
        RecyclerView list = taro.findViewById(R.id.recyclerView);
        String text = "こんにちは " + System.nanoTime();
        ((EditText) taro.findViewById(R.id.editText_message)).setText(text);
        TestBackend.waitUntil(() -> RamenDays.getInstance().getActiveMessageRoomId() != null);
        taro.findViewById(R.id.button_send).performClick();
        View mine = row(list, text);
        assertEquals(View.GONE, mine.findViewById(R.id.imageView_user).getVisibility());
        assertEquals("", ((EditText) taro.findViewById(R.id.editText_message)).getText().toString());
        Store.Message stored = store().messages.get(store().messages.size() - 1);
        assertEquals(text, stored.text);
        assertEquals("u1", stored.senderId);

        signIn("hanako", "hanako1234");
        MessagesActivity hanako = openRoomFromMain("taro");
        RecyclerView hanakoList = hanako.findViewById(R.id.recyclerView);
        View theirs = row(hanakoList, text);
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.imageView_user).getVisibility());
        // all of the room is loaded, and the older-page row is gone
        TestBackend.waitUntil(() -> {
            row(hanakoList, text);
            return hanakoList.getAdapter().getItemCount() == storedInRoom("u1", "u2");
        });
    }

    @Test
    public void olderPagesLoadAtTheTopUntilTheRoomBegins() {
        signIn("taro", "taro1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)
                .putExtra("user", User.getCurrentUser());
        User.signUp("paging" + System.nanoTime(), "pw123456", new User.SignInCallback() {
            public void onSuccess(User user) {
            }

            public void onFailure(Exception e) {
            }
        });
        TestBackend.waitUntil(() -> !"u1".equals(User.getCurrentUser().getObjectId()));
        String me = User.getCurrentUser().getObjectId();
        for (int i = 0; i < 35; i++) {
            Store.Message m = new Store.Message();
            m.objectId = me + "m" + i;
            m.roomId = "room_u1_" + me;
            m.senderId = "u1";
            m.text = "メモ" + i;
            m.createDate = new Date(System.currentTimeMillis() - (35 - i) * 60000L);
            store().messages.add(m);
        }
        store().rooms.put("room_u1_" + me, java.util.Arrays.asList("u1", me));
        RecyclerView list = Robolectric.buildActivity(MessagesActivity.class, intent).setup().get().findViewById(R.id.recyclerView);
        row(list, "メモ34");
        assertEquals(31, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        TestBackend.waitUntil(() -> {
            row(list, "メモ34");
            return list.getAdapter().getItemCount() == 35;
        });
        list.scrollToPosition(0);
        row(list, "メモ0");
    }

    @Test
    public void searchFindsUsersAndAUserWithoutMessagingIsRefused() {
        signIn("taro", "taro1234");
        for (Store.User u : store().users.values()) if (u.userName.equals("jiro")) u.messagingAvailable = false;
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.action_messages);
            Intent intent = shadowOf(main).getNextStartedActivity();
            StartMessagingActivity start = Robolectric.buildActivity(StartMessagingActivity.class, intent).setup().get();
            row(start.findViewById(R.id.recyclerView), "hanako");
            Toolbar toolbar = start.findViewById(R.id.toolbar);
            SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.searchView).getActionView();
            search.setQuery("jir", true);
            RecyclerView list = start.findViewById(R.id.recyclerView);
            row(list, start.getString(R.string.results_of__text__, "jir"));
            row(list, "jiro").performClick();
            assertNull(shadowOf(start).getNextStartedActivity());
            assertEquals(start.getString(R.string.messaging_unavailable_desc),
                    ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            for (Store.User u : store().users.values()) if (u.userName.equals("jiro")) u.messagingAvailable = true;
        }
    }
}
