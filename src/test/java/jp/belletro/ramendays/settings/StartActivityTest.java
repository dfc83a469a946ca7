package jp.belletro.ramendays.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.user.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    private static StartActivity openFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_sign_in);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    private static void signIn(StartActivity start, String name, String password) {
        ((EditText) start.findViewById(R.id.userNameEditText)).setText(name);
        ((EditText) start.findViewById(R.id.passwordEditText)).setText(password);
        start.findViewById(R.id.signInButton).performClick();
    }

    /** The private comment of taro's post p1, as the server shows it to whoever asks. */
    private static String privateCommentOfP1() {
        Post[] post = new Post[1];
        Post.loadPost("p1", new Post.PostLoadCallback() {
            @Override
            public void onSuccess(Post p) {
                post[0] = p;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestBackend.waitUntil(() -> post[0] != null);
        return post[0].getPrivateComment();
    }

    @Test
    public void seedUserSignsInSoLaterRequestsCarryItsTokensAndSignsOut() {
        StartActivity start = openFromMenu();
        signIn(start, "taro", "taro1234");
        TestBackend.waitUntil(start::isFinishing);
        User user = User.getCurrentUser();
        assertEquals("taro", user.getUserName());
        assertNotNull(user.getAccessToken());
        assertNotNull(user.getSessionToken());
        // Only the owner is shown the private comment: the server knows taro from the tokens.
        assertEquals("次は味玉", privateCommentOfP1());

        StartActivity again = openFromMenu();
        TextView current = again.findViewById(R.id.currentUserTextView);
        assertEquals(View.VISIBLE, current.getVisibility());
        assertTrue(current.getText().toString().contains("taro"));
        again.findViewById(R.id.logoutButton).performClick();
        assertNull(User.getCurrentUser());
        assertEquals(View.GONE, current.getVisibility());
        assertNull(privateCommentOfP1());
    }

    @Test
    public void wrongPasswordIsRefusedAndShown() {
        StartActivity start = openFromMenu();
        signIn(start, "taro", "wrong");
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("ユーザー名またはパスワードが違います", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(User.getCurrentUser());
        assertTrue(!start.isFinishing());
    }
}
