package jp.belletro.ramendays.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.search.SearchActivity;
import jp.belletro.ramendays.timeline.TimelineGroupActivity;
import jp.belletro.ramendays.user.User;

import backend.Store;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    private static Store store() {
        return TestBackend.start().getStore();
    }

    public static void signIn(String name, String password) {
        final boolean[] done = {false};
        User.signIn(name, password, new User.SignInCallback() {
            @Override
            public void onSuccess(User user) {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception e) {
                fail(e.toString());
            }
        });
        TestBackend.waitUntil(() -> done[0]);
    }

    /** Lays the list out until a row showing text appears, and returns that row. */
    public static View row(RecyclerView list, String text) {
        View[] found = {null};
        TestBackend.waitUntil(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                if (has(list.getChildAt(i), text)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean has(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Store.Group storedGroup(String name) {
        for (Store.Group g : store().groups.values()) if (g.name.equals(name)) return g;
        return null;
    }

    /** Creates a group of the signed-in user through the create screen and opens it. */
    private static GroupActivity createGroup(String name) {
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.editText_groupName)).setText(name);
        ((EditText) create.findViewById(R.id.editText_description)).setText("テスト用");
        create.findViewById(R.id.save_button).performClick();
        TestBackend.waitUntil(create::isFinishing);
        return next(create, GroupActivity.class);
    }

    @Test
    public void findGroupBySearchThenJoinAndLeave() {
        signIn("jiro", "jiro1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = next(main, SearchActivity.class);
        search.findViewById(R.id.tab_group).performClick();
        ShadowLooper.idleMainLooper();
        search.getMSearchView().setQuery("東京", true);
        RecyclerView results = search.findViewById(R.id.container).findViewById(R.id.recyclerView);
        row(results, "東京ラーメン部").performClick();

        GroupActivity group = next(search, GroupActivity.class);
        Button join = group.findViewById(R.id.button_join);
        View post = group.findViewById(R.id.button_post);
        assertEquals("東京ラーメン部", ((TextView) group.findViewById(R.id.textView_groupName)).getText());
        row(group.findViewById(R.id.recyclerView), "今週末、太陽に行きませんか？");
        assertEquals(group.getString(R.string.join_group), join.getText());
        assertEquals(View.GONE, post.getVisibility());

        join.performClick();
        TestBackend.waitUntil(() -> post.getVisibility() == View.VISIBLE);
        assertTrue(store().groups.get("g1").memberIds.contains("u3"));
        assertEquals(group.getString(R.string.leave_group), join.getText());

        join.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(() -> post.getVisibility() == View.GONE);
        assertFalse(store().groups.get("g1").memberIds.contains("u3"));
    }

    @Test
    public void createGroupOpensItForItsOwnerAsMember() {
        signIn("taro", "taro1234");
        String name = "作成テスト" + System.nanoTime();
        GroupActivity group = createGroup(name);
        Store.Group stored = storedGroup(name);
        assertEquals("u1", stored.ownerId);
        assertTrue(stored.memberIds.contains("u1"));
        assertEquals(name, ((TextView) group.findViewById(R.id.textView_groupName)).getText());
        TestBackend.waitUntil(() -> group.findViewById(R.id.button_post).getVisibility() == View.VISIBLE);
        TestBackend.waitUntil(() -> group.getString(R.string.group_member_count, 1)
                .equals(((TextView) group.findViewById(R.id.textView_memberCount)).getText().toString()));
    }

    @Test
    public void postWithPhotoShowsInGroupAndGroupTimelineThenLikeAndComment() throws Exception {
        signIn("taro", "taro1234");
        String name = "投稿テスト" + System.nanoTime();
        GroupActivity group = createGroup(name);
        TestBackend.waitUntil(() -> group.findViewById(R.id.button_post).getVisibility() == View.VISIBLE);
        group.findViewById(R.id.button_post).performClick();
        Intent toPost = shadowOf(group).getNextStartedActivity();
        PostToGroupActivity compose = Robolectric.buildActivity(PostToGroupActivity.class, toPost).setup().get();

        // choose a photo from the library
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        compose.findViewById(R.id.button_photo).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, compose.findViewById(R.id.layout_group_post_image).getVisibility());

        String text = "写真付き投稿 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.editText_compose_group)).setText(text);
        shadowOf(compose).clickMenuItem(R.id.sendPost);
        TestBackend.waitUntil(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        Store.GroupPost stored = null;
        for (Store.GroupPost p : store().groupPosts.values()) if (text.equals(p.text)) stored = p;
        assertEquals(storedGroup(name).objectId, stored.groupId);
        assertNotNull(stored.imageUrl);

        // back in the group, the list is loaded again with the new post
        shadowOf(group).receiveResult(toPost, Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        View groupRow = row(group.findViewById(R.id.recyclerView), text);
        assertEquals(View.VISIBLE, groupRow.findViewById(R.id.imageView).getVisibility());

        // the group timeline (timeline toolbar -> group) shows it with its group
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.group, 0);
        TimelineGroupActivity timeline = next(main, TimelineGroupActivity.class);
        View timelineRow = row(timeline.findViewById(R.id.recyclerView), text);
        assertEquals(name, ((TextView) timelineRow.findViewById(R.id.textView_groupName)).getText());

        // own post: options -> single post screen, nicerar it, then comment on it
        timelineRow.findViewById(R.id.button_edit).performClick();
        SingleGroupPostActivity single = next(timeline, SingleGroupPostActivity.class);
        View singleRow = row(single.findViewById(R.id.recyclerView), text);
        View nicerar = singleRow.findViewById(R.id.imageButton_nicerar);
        TestBackend.waitUntil(nicerar::isEnabled);
        assertFalse(nicerar.isSelected());
        nicerar.performClick();
        TestBackend.waitUntil(() -> nicerar.isEnabled() && nicerar.isSelected());
        assertEquals("1", ((TextView) singleRow.findViewById(R.id.textView_nicerarCount)).getText());
        final String postId = stored.objectId;
        assertTrue(store().groupPostNicerars.stream().anyMatch(n -> postId.equals(n.parentId) && "u1".equals(n.fromUserId)));

        singleRow.findViewById(R.id.layout_comment).performClick();
        Intent toComments = shadowOf(single).getNextStartedActivity();
        assertEquals(3, toComments.getIntExtra("type", 0));
        ReactionsActivity comments = Robolectric.buildActivity(ReactionsActivity.class, toComments).setup().get();
        ((EditText) comments.findViewById(R.id.editText_comment)).setText("いいですね");
        comments.findViewById(R.id.button_send_comment).performClick();
        row(comments.findViewById(R.id.recyclerView), "いいですね");
        assertTrue(store().groupPostComments.stream().anyMatch(c -> postId.equals(c.parentId) && "いいですね".equals(c.text)));
    }

    @Test
    public void emptyInputIsRefusedAndServerRefusalIsShown() {
        signIn("taro", "taro1234");
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        int groups = store().groups.size();
        create.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNotNull(((EditText) create.findViewById(R.id.editText_groupName)).getError());
        assertFalse(create.isFinishing());
        assertEquals(groups, store().groups.size());

        GroupActivity group = createGroup("拒否テスト" + System.nanoTime());
        TestBackend.waitUntil(() -> group.findViewById(R.id.button_post).getVisibility() == View.VISIBLE);
        group.findViewById(R.id.button_post).performClick();
        PostToGroupActivity compose = next(group, PostToGroupActivity.class);
        EditText text = compose.findViewById(R.id.editText_compose_group);
        shadowOf(compose).clickMenuItem(R.id.sendPost);
        assertNotNull(text.getError());

        // the user has left the group meanwhile: the server refuses and the screen says so
        storedGroup(((TextView) group.findViewById(R.id.textView_groupName)).getText().toString()).memberIds.clear();
        text.setText("届かない投稿");
        shadowOf(compose).clickMenuItem(R.id.sendPost);
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals("グループのメンバーではありません",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(compose.isFinishing());
    }
}
