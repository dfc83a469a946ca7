/*
 * Robolectric tests of groups against the shared test backend: finding, joining and leaving a
 * group, creating and renaming one, posting with a photo, liking and commenting, the group
 * timeline, screen state kept across recreation, and refused input. Helpers drive the screens the
 * way a user would. next() builds the activity the previous one started and checks its class,
 * save() fills in and submits the create screen, and pickPhoto() answers the photo dialog and the
 * document picker with a PNG written to the cache. Tests read the backend's store directly to
 * check what was saved. Group names get a nanoTime suffix so that lookups by name find only the
 * group the test made.
 */
package jp.belletro.ramendays.group;

import static jp.belletro.ramendays.TestBackend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.search.SearchActivity;
import jp.belletro.ramendays.timeline.TimelineGroupActivity;

import backend.Store;

import com.yalantis.ucrop.UCrop;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    @BeforeClass
    public static void backend() {
        TestBackend.start();
    }

    /**
     * Calls start again only to reach the store it returns.
     */
    private static Store store() {
        return TestBackend.start().getStore();
    }


    /** Lays the list out until a row showing text appears, and returns that row. */
    public static View row(RecyclerView list, String text) {
        // findViewsWithText fills the list with matching descendants, and the first entry is then
        // replaced by the row holding them, so callers get the whole row.
        ArrayList<View> found = new ArrayList<>();
        TestBackend.waitUntil(() -> {
            // Each poll idles the main looper for 50 ms to let posted binds run, then measures and
            // lays the list out at 1080 by 4000 pixels, so rows are laid out even when the
            // activity was never made visible.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            // The loop stops at the first child holding the text, so a later row with the same
            // text is never returned.
            for (int i = 0; i < list.getChildCount() && found.isEmpty(); i++) {
                list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) found.set(0, list.getChildAt(i));
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /**
     * Takes the next started activity, fails if there is none or if it names another class, and
     * builds that activity from the intent so its extras reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Casts the latest dialog; any other kind of latest dialog throws ClassCastException, which is
     * why the refusal test checks instanceof before calling this.
     */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Finds the group with findFirst().get(), so a missing name throws NoSuchElementException and,
     * of two groups with the same name, only one is returned.
     */
    private static Store.Group storedGroup(String name) {
        return store().groups.values().stream().filter(g -> g.name.equals(name)).findFirst().get();
    }

    /** Creates a group of the signed-in user through the create screen and opens it. */
    private static GroupActivity createGroup(String name) {
        // The post button becoming visible is the sign that the new group's screen has loaded for
        // a member.
        GroupActivity group = save(Robolectric.buildActivity(CreateGroupActivity.class).setup().get(), name, GroupActivity.class);
        TestBackend.waitUntil(() -> group.findViewById(R.id.button_post).getVisibility() == View.VISIBLE);
        return group;
    }

    /**
     * Sets the name, saves and waits until the create screen finishes. Given a class, it then
     * builds the screen the create screen started; given null, as for the rename, it only saves.
     */
    private static <T extends Activity> T save(CreateGroupActivity create, String name, Class<T> next) {
        ((EditText) create.findViewById(R.id.editText_groupName)).setText(name);
        create.findViewById(R.id.save_button).performClick();
        TestBackend.waitUntil(create::isFinishing);
        return next == null ? null : next(create, next);
    }

    /** Picks a picture from the library through the photo dialog; returns what the crop screen would. */
    private static Intent pickPhoto(Activity screen, int button) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the newer media permission and the older storage permission are granted, so either
        // check passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(button).performClick();
        // Item 1 of the photo dialog's list is the library choice, which must open the system
        // document picker.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // Writes a 40 by 30 PNG to the cache and hands its file URI back as the picker's result.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The returned intent carries the same file as UCrop's output URI; callers that reach the
        // crop step hand it back as the crop result.
        return new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(photo));
    }

    @Test
    public void findGroupBySearchThenJoinAndLeave() {
        signIn("jiro", "jiro1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = next(main, SearchActivity.class);
        // Switching to the group tab before the query makes the search run over groups.
        search.findViewById(R.id.tab_group).performClick();
        ShadowLooper.idleMainLooper();
        search.getMSearchView().setQuery("東京", true);
        RecyclerView results = search.findViewById(R.id.container).findViewById(R.id.recyclerView);
        // row() waits for the result row to appear before it is clicked.
        row(results, "東京ラーメン部").performClick();

        GroupActivity group = next(search, GroupActivity.class);
        Button join = group.findViewById(R.id.button_join);
        View post = group.findViewById(R.id.button_post);
        assertEquals("東京ラーメン部", ((TextView) group.findViewById(R.id.textView_groupName)).getText());
        row(group.findViewById(R.id.recyclerView), "今週末、太陽に行きませんか？");
        // A non-member sees the join label, no post button and no edit item in the toolbar.
        assertEquals(group.getString(R.string.join_group), join.getText());
        assertEquals(View.GONE, post.getVisibility());
        assertFalse(((Toolbar) group.findViewById(R.id.toolbar)).getMenu().findItem(R.id.edit_group).isVisible());

        join.performClick();
        TestBackend.waitUntil(() -> post.getVisibility() == View.VISIBLE);
        // Joining adds the signed-in user, u3, to g1's members in the store, and the button then
        // offers leaving.
        assertTrue(store().groups.get("g1").memberIds.contains("u3"));
        assertEquals(group.getString(R.string.leave_group), join.getText());

        // Leaving asks for confirmation first, and after it the post button hides and u3 is gone
        // from the members.
        join.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(() -> post.getVisibility() == View.GONE);
        assertFalse(store().groups.get("g1").memberIds.contains("u3"));
    }

    @Test
    public void createGroupWithIconThenTheOwnerRenamesIt() throws Exception {
        signIn("taro", "taro1234");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.tab_group).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(search).clickMenuItem(R.id.create_group);
        CreateGroupActivity create = next(search, CreateGroupActivity.class);
        // pickPhoto answers the picker; the crop screen it leads to is started next and is
        // answered with that same file as its output.
        Intent cropped = pickPhoto(create, R.id.button_change_icon);
        Intent crop = shadowOf(create).getNextStartedActivityForResult().intent;
        shadowOf(create).receiveResult(crop, Activity.RESULT_OK, cropped);
        String name = "作成テスト" + System.nanoTime();
        GroupActivity group = save(create, name, GroupActivity.class);
        Store.Group stored = storedGroup(name);
        assertEquals("u1", stored.ownerId);
        // The icon was uploaded, so the stored URL points under /images/.
        assertTrue(stored.imageUrl.contains("/images/"));
        // The member count must come to 1, the creator alone.
        TestBackend.waitUntil(() -> group.getString(R.string.group_member_count, 1)
                .equals(((TextView) group.findViewById(R.id.textView_memberCount)).getText().toString()));

        // The owner sees the edit item in the toolbar.
        assertTrue(((Toolbar) group.findViewById(R.id.toolbar)).getMenu().findItem(R.id.edit_group).isVisible());
        shadowOf(group).clickMenuItem(R.id.edit_group);
        Intent toEdit = shadowOf(group).getNextStartedActivity();
        // The edit screen is built from the intent the menu started, and its result intent is
        // handed back to the group screen, which must then show the new name.
        CreateGroupActivity edit = Robolectric.buildActivity(CreateGroupActivity.class, toEdit).setup().get();
        save(edit, name + "改", null);
        shadowOf(group).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(name + "改", ((TextView) group.findViewById(R.id.textView_groupName)).getText());
        // The record found under the new name must equal the one stored when the group was
        // created.
        assertEquals(stored, storedGroup(name + "改"));
    }

    /**
     * Native graphics mode makes bitmap encoding, decoding and scaling real, so the icon's pixel
     * width can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedIconAndADeletedPostPhotoStayAsTheyWereWhenTheScreenIsMadeAnew() throws Exception {
        signIn("taro", "taro1234");
        ActivityController<CreateGroupActivity> create = Robolectric.buildActivity(CreateGroupActivity.class).setup();
        Intent cropped = pickPhoto(create.get(), R.id.button_change_icon);
        // After pickPhoto, the file is overwritten with a 1280 by 960 picture before the crop
        // result arrives, so the screen receives a large image.
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"))) {
            Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(create.get()).receiveResult(shadowOf(create.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, cropped);
        // The saved state is written to a parcel, as the system would, and must stay under 500 KB.
        // A 1280 by 960 ARGB bitmap is 1280 × 960 × 4 = 4,915,200 bytes, so the state can't hold
        // the picture as raw pixels and pass.
        Bundle state = new Bundle();
        create.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state); // as the system keeps it: a binder transaction takes at most 1 MB
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 500 * 1024);
        parcel.recycle();
        // After recreation the icon is shown 640 pixels wide, half the picked width.
        create.recreate();
        Bitmap icon = ((BitmapDrawable) ((ImageView) create.get().findViewById(R.id.imageView_group)).getDrawable()).getBitmap();
        assertEquals(640, icon.getWidth());

        GroupActivity group = createGroup("写真削除テスト" + System.nanoTime());
        group.findViewById(R.id.button_post).performClick();
        ActivityController<PostToGroupActivity> compose = Robolectric.buildActivity(PostToGroupActivity.class, shadowOf(group).getNextStartedActivity()).setup();
        pickPhoto(compose.get(), R.id.button_photo);
        // Tapping the picked image and confirming removes it. After recreation it must stay
        // removed, with the photo button shown again.
        compose.get().findViewById(R.id.layout_group_post_image).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, compose.get().findViewById(R.id.layout_group_post_image).getVisibility());
        compose.recreate();
        assertEquals(View.GONE, compose.get().findViewById(R.id.layout_group_post_image).getVisibility());
        assertEquals(View.VISIBLE, compose.get().findViewById(R.id.button_photo).getVisibility());
    }

    @Test
    public void postWithPhotoShowsInGroupAndGroupTimelineThenLikeAndComment() throws Exception {
        signIn("taro", "taro1234");
        String name = "投稿テスト" + System.nanoTime();
        GroupActivity group = createGroup(name);
        group.findViewById(R.id.button_post).performClick();
        PostToGroupActivity compose = next(group, PostToGroupActivity.class);
        pickPhoto(compose, R.id.button_photo);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.layout_group_post_image).getVisibility());

        String text = "写真付き投稿 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.editText_compose_group)).setText(text);
        // Sending must finish the compose screen with RESULT_OK, and the post is then found in the
        // store by its unique text, with the new group's id and an image URL.
        shadowOf(compose).clickMenuItem(R.id.sendPost);
        TestBackend.waitUntil(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());
        // findFirst().get() throws if no stored post has the text, so the send must have reached
        // the backend.
        Store.GroupPost stored = store().groupPosts.values().stream().filter(p -> text.equals(p.text)).findFirst().get();
        assertEquals(storedGroup(name).objectId, stored.groupId);
        assertNotNull(stored.imageUrl);

        // back in the group, the list is loaded again with the new post
        shadowOf(group).receiveResult(compose.getIntent(), Activity.RESULT_OK, shadowOf(compose).getResultIntent());
        // The new post must show in the group's list with its picture visible.
        View groupRow = row(group.findViewById(R.id.recyclerView), text);
        assertEquals(View.VISIBLE, groupRow.findViewById(R.id.imageView).getVisibility());

        // the group timeline (timeline toolbar -> group) shows it with its group
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction runs the toolbar item as if it were tapped, which must start the
        // group timeline.
        toolbar.getMenu().performIdentifierAction(R.id.group, 0);
        TimelineGroupActivity timeline = next(main, TimelineGroupActivity.class);
        View timelineRow = row(timeline.findViewById(R.id.recyclerView), text);
        assertEquals(name, ((TextView) timelineRow.findViewById(R.id.textView_groupName)).getText());

        // own post: options -> single post screen, nicerar it, then comment on it
        timelineRow.findViewById(R.id.button_edit).performClick();
        SingleGroupPostActivity single = next(timeline, SingleGroupPostActivity.class);
        View singleRow = row(single.findViewById(R.id.recyclerView), text);
        View nicerar = singleRow.findViewById(R.id.imageButton_nicerar);
        // Waits for the button to be enabled before checking that it starts unselected. After the
        // click it waits for it to be enabled again and selected, then expects a count of 1 and a
        // stored nicerar from u1 on this post.
        TestBackend.waitUntil(nicerar::isEnabled);
        assertFalse(nicerar.isSelected());
        nicerar.performClick();
        TestBackend.waitUntil(() -> nicerar.isEnabled() && nicerar.isSelected());
        assertEquals("1", ((TextView) singleRow.findViewById(R.id.textView_nicerarCount)).getText());
        assertTrue(store().groupPostNicerars.stream().anyMatch(n -> stored.objectId.equals(n.parentId) && "u1".equals(n.fromUserId)));

        singleRow.findViewById(R.id.layout_comment).performClick();
        Intent toComments = shadowOf(single).getNextStartedActivity();
        assertEquals(3, toComments.getIntExtra("type", 0));
        // The comments screen is built from the started intent so its extras reach it. The sent
        // comment must appear in its list and in the store under this post.
        ReactionsActivity comments = Robolectric.buildActivity(ReactionsActivity.class, toComments).setup().get();
        ((EditText) comments.findViewById(R.id.editText_comment)).setText("いいですね");
        comments.findViewById(R.id.button_send_comment).performClick();
        row(comments.findViewById(R.id.recyclerView), "いいですね");
        assertTrue(store().groupPostComments.stream().anyMatch(c -> stored.objectId.equals(c.parentId) && "いいですね".equals(c.text)));
    }

    /**
     * A BitmapDrawable counts only if it holds a bitmap; any other drawable counts when it is
     * non-null, so an image view without a drawable reads as showing no picture.
     */
    private static boolean showsPicture(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() != null : view.getDrawable() != null;
    }

    @Test
    public void aGroupTimelineRowReusedForAGroupWithoutPictureShowsNone() throws Exception {
        signIn("hanako", "hanako1234"); // in g1 and g2
        Store.Group osaka = store().groups.get("g2");
        // g2's picture URL is saved and cleared here, and restored in finally together with the
        // removal of the added post, so later tests see the seed data.
        String picture = osaka.imageUrl;
        osaka.imageUrl = null;
        Store.GroupPost newest = new Store.GroupPost();
        newest.objectId = "gp-no-picture";
        newest.groupId = "g2";
        newest.userId = "u3";
        newest.text = "写真のないグループから";
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.group, 0);
            TimelineGroupActivity timeline = next(main, TimelineGroupActivity.class);
            RecyclerView list = timeline.findViewById(R.id.recyclerView);
            ImageView groupImage = row(list, "今週末、太陽に行きませんか？").findViewById(R.id.imageView_group); // g1's newest
            // Waiting for g1's picture to show means this row has a picture that it could carry
            // over when it is reused for g2.
            TestBackend.waitUntil(() -> showsPicture(groupImage));

            // The new post is given the current date so it is the newest post in the store.
            newest.createDate = new java.util.Date();
            store().groupPosts.put(newest.objectId, newest);
            // a pull on the list: its listener is called as the spinner's animation ends, which Robolectric never reports
            java.lang.reflect.Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(timeline.findViewById(R.id.refreshLayout))).onRefresh();
            View top = row(list, newest.text);
            assertEquals("大阪麺活", ((TextView) top.findViewById(R.id.textView_groupName)).getText());
            // The row for g2, which now has no picture URL, must not keep the earlier group's
            // picture.
            assertFalse(showsPicture(top.findViewById(R.id.imageView_group)));
        } finally {
            osaka.imageUrl = picture;
            store().groupPosts.remove(newest.objectId);
        }
    }

    @Test
    public void emptyInputIsRefusedAndServerRefusalIsShown() {
        signIn("taro", "taro1234");
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        int groups = store().groups.size();
        // Saving with an empty name must set an error on the field, keep the screen open and add
        // no group; idling 200 ms first lets any posted work run.
        create.findViewById(R.id.save_button).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNotNull(((EditText) create.findViewById(R.id.editText_groupName)).getError());
        assertFalse(create.isFinishing());
        assertEquals(groups, store().groups.size());

        String name = "拒否テスト" + System.nanoTime();
        GroupActivity group = createGroup(name);
        group.findViewById(R.id.button_post).performClick();
        PostToGroupActivity compose = next(group, PostToGroupActivity.class);
        EditText text = compose.findViewById(R.id.editText_compose_group);
        // Sending with no text must set an error on the field.
        shadowOf(compose).clickMenuItem(R.id.sendPost);
        assertNotNull(text.getError());

        // the user has left the group meanwhile: the server refuses and the screen says so
        storedGroup(name).memberIds.clear();
        text.setText("届かない投稿");
        shadowOf(compose).clickMenuItem(R.id.sendPost);
        // The instanceof check guards dialog()'s cast, since another kind of dialog may be the
        // latest while the send is in flight.
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing());
        assertEquals("グループのメンバーではありません",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // After the refusal the compose screen must stay open.
        assertFalse(compose.isFinishing());
    }
}
