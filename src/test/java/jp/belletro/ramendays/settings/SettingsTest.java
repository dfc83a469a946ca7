/*
 * Robolectric tests of sign-in, sign-out and the about screen, each opened through the main menu's
 * intent against a test backend started once for the class. Sign-in is checked by its effect on
 * later server requests: taro's private comment on post p1 comes back only while his tokens are
 * sent. The about screen's preference rows are tapped by their title, and the started activity or
 * dialog is then read.
 */
package jp.belletro.ramendays.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import jp.belletro.ramendays.MainActivity;
import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.TestBackend;
import jp.belletro.ramendays.WebViewActivity;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.user.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    /**
     * Clicks the item on a freshly set-up main screen and returns the intent it started, so each
     * screen is opened as the menu opens it.
     */
    private static Intent fromMenu(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Only fills in the fields and taps the button; callers wait for the result themselves.
     */
    private static StartActivity signIn(String name, String password) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, fromMenu(R.id.action_sign_in)).setup().get();
        ((EditText) start.findViewById(R.id.userNameEditText)).setText(name);
        ((EditText) start.findViewById(R.id.passwordEditText)).setText(password);
        start.findViewById(R.id.signInButton).performClick();
        return start;
    }

    /** The private comment of taro's post p1, which the server shows to taro only. */
    private static String privateCommentOfP1() {
        // A one-element array lets the anonymous callback hand the loaded post back to this
        // method.
        Post[] post = new Post[1];
        Post.loadPost("p1", new Post.PostLoadCallback() {
            public void onSuccess(Post p) { post[0] = p; }
            // A failed load ends the test instead of leaving the wait below to time out.
            public void onFailure(Exception e) { throw new AssertionError(e); }
        });
        // The load answers asynchronously, so the result is polled for.
        TestBackend.waitUntil(() -> post[0] != null);
        return post[0].getPrivateComment();
    }

    @Test
    public void seedUserSignsInSoLaterRequestsCarryItsTokensAndSignsOut() {
        StartActivity start = signIn("taro", "taro1234");
        // The sign-in screen finishing marks a successful sign-in.
        TestBackend.waitUntil(start::isFinishing);
        User user = User.getCurrentUser();
        assertEquals("taro", user.getUserName());
        assertNotNull(user.getAccessToken());
        assertNotNull(user.getSessionToken());
        // The private comment coming back shows the request carried taro's tokens.
        assertEquals("次は味玉", privateCommentOfP1());

        // Opening the sign-in screen again while signed in shows the current user and a sign-out
        // button.
        StartActivity again = Robolectric.buildActivity(StartActivity.class, fromMenu(R.id.action_sign_in)).setup().get();
        TextView current = again.findViewById(R.id.currentUserTextView);
        assertTrue(current.getText().toString().contains("taro"));
        again.findViewById(R.id.logoutButton).performClick();
        assertNull(User.getCurrentUser());
        // After sign-out, the current user line is hidden.
        assertEquals(View.GONE, current.getVisibility());
        // Without a signed-in user, the server no longer returns the private comment.
        assertNull(privateCommentOfP1());
    }

    @Test
    public void wrongPasswordIsRefusedAndShown() {
        StartActivity start = signIn("taro", "wrong");
        // The refusal arrives from the server later, as an AlertDialog.
        TestBackend.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("ユーザー名またはパスワードが違います", message.getText().toString());
        assertNull(User.getCurrentUser());
        // The sign-in screen stays open for another try.
        assertFalse(start.isFinishing());
    }

    private static void tapRow(PreferenceFragmentCompat fragment, String text) {
        // Only preference rows that are laid out are searched, and every row whose title equals
        // the text is clicked.
        RecyclerView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null && text.contentEquals(title.getText())) list.getChildAt(i).performClick();
        }
    }

    @Test
    public void aboutScreenOpensFromTheMenuShowsTheVersionAndOpensTheTerms() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, fromMenu(R.id.action_about)).setup().visible().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) about.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(RamenDays.getInstance().getVersionName(), fragment.findPreference("copyright").getSummary());
        assertNull(fragment.findPreference("eula_au")); // hidden

        // Tapping the terms row starts a WebViewActivity, which is built here from that intent.
        tapRow(fragment, "利用規約");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        WebView webView = page.findViewById(R.id.webView);
        // The terms page is loaded with android=true added to its query.
        assertEquals("https://ramendays.example/eula?android=true", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void feedbackOnAPhoneWithoutAnEmailAppTellsWhereToWrite() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class, fromMenu(R.id.action_about)).setup().visible().get();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing here takes a mailto: intent
        // With no app to take the mail intent, the app shows the address to write to in a dialog
        // instead.
        tapRow((PreferenceFragmentCompat) about.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "ご意見・ご要望");
        assertEquals(about.getString(R.string.no_email_app, "info@ramendays.example"),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
