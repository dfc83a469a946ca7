/*
 * Drives the post screens end to end under Robolectric against the shared test backend. It covers
 * picking a photo, composing and sending a post, reacting to and commenting on it in the detail
 * screen, editing and deleting it, and the errors for a missing photo or a post deleted meanwhile.
 * Each test signs in first. It then builds each next activity from the intent the previous one
 * started and hands results back with receiveResult, so the screens link as they would on a
 * device. Most checks read the backend's Store directly, and newPost and openDetail give the later
 * tests a fresh post and its detail page.
 */
package jp.belletro.ramendays.post;

import static jp.belletro.ramendays.TestBackend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.user.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

import com.yalantis.ucrop.UCrop;

/**
 * Native graphics mode runs the real Bitmap code, so photo() writes actual JPEG bytes, which the
 * first test checks byte by byte.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostFlowTest {

    /**
     * Starts the backend once for the whole class, before any test signs in.
     */
    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Goes through TestBackend.start() on each call to get the Store that the tests check posts,
     * images and comments against.
     */
    private static Store store() {
        return TestBackend.start().getStore();
    }


    /**
     * Writes a uniform 800x600 bitmap as a JPEG at quality 90 to bowl.jpg in the app's cache
     * directory and returns its file Uri; each call overwrites the same file. It is
     * package-private so the retry test can feed the same photo to the picker.
     */
    static Uri photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bowl.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Fires a toolbar menu item as a tap would; performIdentifierAction returns false when no item
     * with that id handles it, which fails the test.
     */
    private static void send(Toolbar toolbar, int itemId) {
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
    }

    /**
     * Follows a post from the main screen's button through the picker, shop selection and compose,
     * then checks what the backend stored and that both the timeline and the user's own post list
     * show it first.
     */
    @Test
    public void postABowlFromMainReachesTimelineAndUserPosts() throws Exception {
        signIn("taro", "taro1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button only starts the picker; the intent is taken from the shadow and the picker is
        // built from it by hand, as is every screen after it.
        main.findViewById(R.id.fab).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());

        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        // Hands the picker a selected image directly, with null for the second argument, which is
        // enough for it to start the compose screen.
        picker.onSelectImage(photo(), null);
        Intent composeIntent = shadowOf(picker).getNextStartedActivity();
        PostComposeActivity compose = Robolectric.buildActivity(PostComposeActivity.class, composeIntent).setup().get();

        compose.findViewById(R.id.button_place).performClick();
        Intent select = shadowOf(compose).getNextStartedActivity();
        RestaurantSelectionActivity selection = Robolectric.buildActivity(RestaurantSelectionActivity.class, select).setup().get();
        ((EditText) selection.findViewById(R.id.editText_search)).setText("太陽");
        selection.findViewById(R.id.button_search).performClick();
        RecyclerView shops = selection.findViewById(R.id.recyclerView);
        // The search answer arrives asynchronously, so the first row is tapped only once the list
        // has children.
        TestBackend.waitUntil(() -> shops.getChildCount() > 0);
        shops.getChildAt(0).performClick();
        // Tapping a shop row ends the selection screen with its result, which is then delivered to
        // compose as if returned to its startActivityForResult call.
        assertTrue(selection.isFinishing());
        shadowOf(compose).receiveResult(select, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());

        // The nanoTime suffix makes the menu name unique, since the shared store keeps posts from
        // earlier tests; the loop below finds the post by this name.
        String menu = "テスト味噌 " + System.nanoTime();
        ((EditText) compose.findViewById(R.id.editText_menu)).setText(menu);
        ((EditText) compose.findViewById(R.id.editText_price)).setText("880");
        ((RatingBar) compose.findViewById(R.id.ratingBar_rating)).setRating(4);
        ((EditText) compose.findViewById(R.id.editText_comment)).setText("濃厚");
        send(compose.findViewById(R.id.tool_bar), R.id.action_send_post);
        // Sending is asynchronous; compose finishes with RESULT_OK only after the post has been
        // accepted.
        TestBackend.waitUntil(compose::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

        Store.Post stored = null;
        // If several posts matched, the last one seen would be kept; the unique name means exactly
        // one match is expected.
        for (Store.Post p : store().posts.values()) {
            if (menu.equals(p.menuName)) stored = p;
        }
        assertNotNull(stored);
        // r1 is the shop the search above listed first; price and rating come from the text and
        // stars set above.
        assertEquals("r1", stored.restaurantId);
        assertEquals(880, stored.price);
        assertEquals(4, stored.rating);
        // The image key is the URL's last path segment, e.g. .../images/x.jpg gives x.jpg, so the
        // stored bytes can be looked up.
        String image = stored.imageUrl.substring(stored.imageUrl.lastIndexOf('/') + 1);
        byte[] jpeg = store().images.get(image);
        // A JPEG begins with the bytes FF D8; masking with 0xff turns Java's signed byte, where FF
        // reads as -1, into 255 before comparing.
        assertTrue((jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

        AtomicReference<ArrayList<Post>> timeline = new AtomicReference<>();
        // Loads the first 20 timeline posts and the signed-in user's posts; each callback keeps
        // only the list, and the wait ends when both have arrived.
        Post.loadTimeline(null, null, 20, null, (list, e) -> timeline.set(list));
        AtomicReference<ArrayList<Post>> mine = new AtomicReference<>();
        Post.loadUserPosts(User.getCurrentUser().getObjectId(), null, (list, e) -> mine.set(list));
        TestBackend.waitUntil(() -> timeline.get() != null && mine.get() != null);
        // The new post is expected at the head of both lists, with the shop name resolved from r1.
        for (ArrayList<Post> list : java.util.Arrays.asList(timeline.get(), mine.get())) {
            Post post = list.get(0);
            assertEquals(menu, post.getMenuName());
            assertEquals("らーめん太陽", post.getRestaurantName());
            assertEquals("濃厚", post.getComment());
        }
    }
    /**
     * Covers both ways into compose from the picker: the camera, then the gallery handing off to
     * another app and then to the crop screen.
     */
    @Test
    public void photoFromCameraOrThroughOtherAppsAndCropReachesCompose() throws Exception {
        signIn("taro", "taro1234");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The camera feature, both permissions and the stored camera preference are set before the
        // picker is created, so it opens on the shutter screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        RamenDays.getInstance().setPreferredUsingCamera(true);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class).setup().get();
        picker.findViewById(R.id.button_shutter).performClick();
        // The use-photo button exists only once the shot has been taken and its confirmation is
        // shown, so its presence is awaited.
        TestBackend.waitUntil(() -> picker.findViewById(R.id.button_use_photo) != null);
        picker.findViewById(R.id.button_use_photo).performClick();
        Intent fromCamera = shadowOf(picker).getNextStartedActivity();
        assertEquals(PostComposeActivity.class.getName(), fromCamera.getComponent().getClassName());
        // A camera photo carries the camera flag and an eaten date along with the image Uri.
        assertTrue(fromCamera.getBooleanExtra("camera", false) && fromCamera.hasExtra("eatenDate"));
        assertNotNull(fromCamera.getParcelableExtra("imageUri"));

        // Pops back from the confirmation to the picker's first screen so the gallery button can
        // be pressed.
        picker.getSupportFragmentManager().popBackStackImmediate();
        picker.findViewById(R.id.button_gallery).performClick();
        TestBackend.waitUntil(() -> picker.findViewById(R.id.button_other_apps) != null);
        // Choosing the gallery clears the stored camera preference.
        assertTrue(!RamenDays.getInstance().getPreferredUsingCamera());
        picker.findViewById(R.id.button_other_apps).performClick();
        Intent open = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Answers the document picker with the JPEG from photo(); the picker then starts the crop
        // screen, whose intent names where the crop is to be written.
        shadowOf(picker).receiveResult(open, Activity.RESULT_OK, new Intent().setData(photo()));
        Intent crop = shadowOf(picker).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop result returns that same output Uri, and compose must receive it, not the
        // original document, along with the signed-in user's id.
        shadowOf(picker).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        Intent compose = shadowOf(picker).getNextStartedActivity();
        assertEquals(cropped, compose.getParcelableExtra("imageUri"));
        assertEquals(User.getCurrentUser().getObjectId(), compose.getStringExtra("userId"));
    }

    /** A post of the signed-in user, made through Post's own API (the image URL as if uploaded before). */
    private static Post newPost(String place) {
        // Sends the post with a free-text place and a fixed image URL, so no image upload takes
        // place; either failure callback throws an AssertionError carrying the cause.
        AtomicReference<String> id = new AtomicReference<>();
        Post.sendPostOfCustomPlace(null, "http://127.0.0.1/images/none.jpg", User.getCurrentUser().getObjectId(), place,
                null, "塩らーめん", 700, "あっさり", "メモ", new java.util.Date(), false, 3, new Post.PostSendCallback() {
                    @Override
                    public void onFailure(String imageUrl, Exception e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onFailureImageUploading(Exception e) {
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onSuccess(String postId, String imageUrl, String restaurantName) {
                        id.set(postId);
                    }
                });
        // The post id comes from onSuccess; the post is then loaded back by that id, so callers
        // get a Post as the server returns it, with its object id set.
        TestBackend.waitUntil(() -> id.get() != null);
        AtomicReference<Post> post = new AtomicReference<>();
        Post.loadPost(id.get(), new Post.PostLoadCallback() {
            @Override
            public void onSuccess(Post p) {
                post.set(p);
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestBackend.waitUntil(() -> post.get() != null);
        return post.get();
    }

    /** The detail screen as the timeline opens it on a tapped post. */
    private static ScrollPostDetailActivity openDetail(Post post) {
        // Wraps the post as the single row of a timeline list and opens detail on index 0; the
        // layout counts as ready only once the nice button can be found.
        ArrayList<TimelinePostsRecyclerViewAdapter.Object> objects = new ArrayList<>();
        objects.add(new TimelinePostsRecyclerViewAdapter.Object(post));
        Intent intent = ScrollPostDetailActivity.createIntent(RuntimeEnvironment.getApplication(), objects, 0, false, false, true);
        ScrollPostDetailActivity detail = Robolectric.buildActivity(ScrollPostDetailActivity.class, intent).setup().get();
        TestBackend.waitUntil(() -> detail.findViewById(R.id.button_nicerar) != null);
        return detail;
    }

    /**
     * Reads a TextView's text as a String; the cast fails if the id belongs to another view type.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * One account posts and a second one reacts, so the nice and comment actions are those of
     * someone other than the author.
     */
    @Test
    public void niceAndUnniceCommentAndDeleteOwnCommentOnDetail() {
        signIn("hanako", "hanako1234");
        Post post = newPost("屋台");
        signIn("taro", "taro1234");
        ScrollPostDetailActivity detail = openDetail(post);
        Button nice = detail.findViewById(R.id.button_nicerar);
        // The expected count labels are formatted from the same string resource the screen uses,
        // with 1 and 0.
        String one = detail.getString(R.string.nicerar_count, 1), none = detail.getString(R.string.nicerar_count, 0);
        // Starts from zero nices before any tap, so the later counts come from these taps alone.
        TestBackend.waitUntil(() -> text(detail, R.id.textView_nicerar_count).equals(none));

        // A first tap selects the button and counts one; a second tap undoes both.
        nice.performClick();
        TestBackend.waitUntil(() -> nice.isSelected() && text(detail, R.id.textView_nicerar_count).equals(one));
        nice.performClick();
        TestBackend.waitUntil(() -> !nice.isSelected() && text(detail, R.id.textView_nicerar_count).equals(none));

        ((EditText) detail.findViewById(R.id.editText_comment)).setText("おいしそう");
        detail.findViewById(R.id.button_send_comment).performClick();
        LinearLayout comments = detail.findViewById(R.id.layout_comments);
        // The comment row and the comment counter update only after the backend answers, so both
        // are awaited together.
        TestBackend.waitUntil(() -> comments.getChildCount() == 1
                && text(detail, R.id.textView_comment_count).equals(detail.getString(R.string.comment_count, 1)));
        assertEquals("おいしそう", ((TextView) comments.getChildAt(0).findViewById(R.id.textView_reaction_text)).getText().toString());
        assertEquals("taro", ((TextView) comments.getChildAt(0).findViewById(R.id.textView_reaction_name)).getText().toString());

        // A long press on one's own comment offers deletion; the positive button confirms it,
        // after which the row goes and the store holds no comment for this post.
        comments.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(() -> comments.getChildCount() == 0);
        assertTrue(store().postComments.stream().noneMatch(c -> c.parentId.equals(post.getObjectId())));
    }

    /**
     * The author nices their own post, then opens, from the two counters, the list of who niced it
     * and the list of comments.
     */
    @Test
    public void reactionsListWhoNicedAndCommented() {
        signIn("jiro", "jiro1234");
        Post post = newPost("公園");
        ScrollPostDetailActivity detail = openDetail(post);
        Button nice = detail.findViewById(R.id.button_nicerar);
        nice.performClick();
        TestBackend.waitUntil(() -> text(detail, R.id.textView_nicerar_count).equals(detail.getString(R.string.nicerar_count, 1)));

        // Tapping the count starts ReactionsActivity, which is built here from the started intent.
        detail.findViewById(R.id.textView_nicerar_count).performClick();
        ReactionsActivity nicers = Robolectric.buildActivity(ReactionsActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView list = nicers.findViewById(R.id.recyclerView);
        TestBackend.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("jiro", ((TextView) list.getChildAt(0).findViewById(R.id.textView_reaction_name)).getText().toString());

        detail.findViewById(R.id.textView_comment_count).performClick();
        ReactionsActivity commenters = Robolectric.buildActivity(ReactionsActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The comment list starts empty and shows its empty text, which a posted comment must
        // hide.
        TextView empty = commenters.findViewById(R.id.textView_empty);
        TestBackend.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        ((EditText) commenters.findViewById(R.id.editText_comment)).setText("また行く");
        commenters.findViewById(R.id.button_send_comment).performClick();
        RecyclerView rows = commenters.findViewById(R.id.recyclerView);
        TestBackend.waitUntil(() -> rows.getChildCount() == 1);
        assertEquals("また行く", ((TextView) rows.getChildAt(0).findViewById(R.id.textView_reaction_text)).getText().toString());
        assertEquals(View.GONE, empty.getVisibility());
    }
    /**
     * Returns the message of the latest dialog and fails if none is showing; the message view is
     * the standard android.R.id.message of an alert dialog.
     */
    private static String errorShown() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Edits the author's own post from the detail menu, then deletes it from there.
     */
    @Test
    public void editThenDeleteOwnPostFromDetailMenu() {
        signIn("taro", "taro1234");
        Post post = newPost("屋台");
        ScrollPostDetailActivity detail = openDetail(post);
        Toolbar toolbar = detail.findViewById(R.id.tool_bar);

        send(toolbar, R.id.action_edit);
        // The edit screen is started asynchronously, so the next intent is peeked, which leaves it
        // in place, until one exists.
        TestBackend.waitUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        PostComposeActivity edit = Robolectric.buildActivity(PostComposeActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        assertEquals("塩らーめん", ((EditText) edit.findViewById(R.id.editText_menu)).getText().toString());
        // The compose screen opens filled in with the post's menu and place.
        assertEquals("屋台", ((Button) edit.findViewById(R.id.button_place)).getText().toString());
        ((EditText) edit.findViewById(R.id.editText_menu)).setText("塩バターらーめん");
        ((EditText) edit.findViewById(R.id.editText_price)).setText("950");
        send(edit.findViewById(R.id.tool_bar), R.id.action_send_post);
        TestBackend.waitUntil(edit::isFinishing);
        // The changed fields are saved, and the untouched place is kept.
        Store.Post stored = store().posts.get(post.getObjectId());
        assertEquals("塩バターらーめん", stored.menuName);
        assertEquals(950, stored.price);
        assertEquals("屋台", stored.place);
        // The open detail page shows the edited post.
        TestBackend.waitUntil(() -> text(detail, R.id.textView_menu).equals("塩バターらーめん"));

        send(toolbar, R.id.action_delete);
        // Delete asks for confirmation first; the positive button confirms, then detail finishes
        // and the post is gone from the store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil(detail::isFinishing);
        assertTrue(!store().posts.containsKey(post.getObjectId()));
    }

    /**
     * The author's menu has delete and the private comment shows; for another account the same
     * post has no edit or delete item but a report item, and the private comment is hidden.
     */
    @Test
    public void onlyTheAuthorGetsEditDeleteAndSeesThePrivateComment() {
        signIn("hanako", "hanako1234");
        Post post = newPost("駅前");
        ScrollPostDetailActivity own = openDetail(post);
        Toolbar toolbar = own.findViewById(R.id.tool_bar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_delete));
        assertEquals(View.VISIBLE, own.findViewById(R.id.textView_private_comment).getVisibility());

        signIn("jiro", "jiro1234");
        ScrollPostDetailActivity other = openDetail(post);
        toolbar = other.findViewById(R.id.tool_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_edit) == null && toolbar.getMenu().findItem(R.id.action_delete) == null);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_report_post));
        assertEquals(View.GONE, other.findViewById(R.id.textView_private_comment).getVisibility());
    }

    @Test
    public void composeWithoutPhotoAndCommentOnGonePostShowErrors() {
        signIn("taro", "taro1234");
        // A compose screen with only a user id and no image; sending must show the no-photo error
        // at once, without finishing or adding a post.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostComposeActivity.class)
                .putExtra("userId", User.getCurrentUser().getObjectId());
        PostComposeActivity compose = Robolectric.buildActivity(PostComposeActivity.class, intent).setup().get();
        int before = store().posts.size();
        send(compose.findViewById(R.id.tool_bar), R.id.action_send_post);
        assertEquals(compose.getString(R.string.no_photo), errorShown());
        assertTrue(!compose.isFinishing() && store().posts.size() == before);
        // Dismissed so that this dialog no longer counts as showing when the later errors are
        // checked.
        ShadowDialog.getLatestDialog().dismiss();

        Post post = newPost("屋台");
        ScrollPostDetailActivity detail = openDetail(post);
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        // Deletes the post behind the open detail page; the wait ends on success and on failure
        // alike.
        post.delete(new Post.PostDeleteCallback() {
            @Override
            public void onSuccess() {
                deleted.set(true);
            }

            @Override
            public void onFailure(Exception e) {
                deleted.set(false);
            }
        });
        TestBackend.waitUntil(() -> deleted.get() != null);
        ((EditText) detail.findViewById(R.id.editText_comment)).setText("まだある?");
        detail.findViewById(R.id.button_send_comment).performClick();
        // Requiring an androidx AlertDialog keeps a dialog of another kind, if one is the latest,
        // from passing the wait before the error appears.
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("投稿が見つかりません", errorShown());
        ShadowDialog.getLatestDialog().dismiss();

        // Saving an edit of the gone post is refused, not reported as saved.
        PostComposeActivity edit = Robolectric.buildActivity(PostComposeActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), PostComposeActivity.class).putExtra("editingPost", post)).setup().get();
        // The save of an edit to the deleted post must raise an error dialog and leave the screen
        // open.
        send(edit.findViewById(R.id.tool_bar), R.id.action_send_post);
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!edit.isFinishing());
    }
}
