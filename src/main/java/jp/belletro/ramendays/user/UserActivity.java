/*
 * Fills a header from the user passed in the intent and hosts a UserPostsFragment for that user's
 * posts. On first creation onCreate adds the fragment. On recreation the fragment restored by the
 * fragment manager is kept, and only the sort type is taken from the radio group. Each sort change
 * replaces the fragment and records an analytics screen, and onResume records one too. The screen
 * name depends on the sort type and on whether the page belongs to the signed-in user.
 */
package jp.belletro.ramendays.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.nostra13.universalimageloader.core.ImageLoader;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * A user's page: picture, name and profile over their posts, sorted by date or by restaurant.
 * Started with the extra "user" (User).
 */
public class UserActivity extends AppCompatActivity {

    private User mUser;
    /**
     * Starts as date order, matching the fragment that onCreate first shows.
     */
    private int mType = UserPostsFragment.TYPE_DATE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // May be null. Then the header stays empty, but the fragment is still created with a null
        // user.
        mUser = (User) getIntent().getSerializableExtra("user");

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The image loader has to be set up before displayImage below is called.
        UIHelper.setupImageLoaderIfNeeded(this);
        if (mUser != null) {
            toolbar.setTitle(mUser.getUserName());
            ((TextView) findViewById(R.id.textView_userName)).setText(mUser.getUserName());
            ((TextView) findViewById(R.id.textView_profile)).setText(mUser.getProfile());
            if (mUser.getImageUri() != null) {
                ImageLoader.getInstance().displayImage(mUser.getImageUri(), (ImageView) findViewById(R.id.imageView_user));
            }
        }

        RadioGroup sortGroup = findViewById(R.id.radioGroup_sort);
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the shops button counts as date order.
                mType = (checkedId == R.id.radio_sort_shops) ? UserPostsFragment.TYPE_SHOPS : UserPostsFragment.TYPE_DATE;
                // Each change replaces the fragment with a new one built for the new type, instead
                // of re-sorting the old one.
                showPosts();
                recordScreen();
            }
        });

        if (savedInstanceState == null) {
            // Only on first creation, because after recreation the fragment manager has already
            // put the previous fragment back.
            showPosts();
        } else {
            mType = (sortGroup.getCheckedRadioButtonId() == R.id.radio_sort_shops) ? UserPostsFragment.TYPE_SHOPS : UserPostsFragment.TYPE_DATE;
        }
    }

    private void showPosts() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, UserPostsFragment.newInstance(mUser, mType, true))
                .commit();
    }

    private boolean isMyPage() {
        User currentUser = User.getCurrentUser();
        // It is my page only when both users exist and their object ids match; a missing id on the
        // shown user counts as someone else's page.
        return mUser != null && currentUser != null && mUser.getObjectId() != null && mUser.getObjectId().equals(currentUser.getObjectId());
    }

    private void recordScreen() {
        String name;
        if (mType == UserPostsFragment.TYPE_SHOPS) {
            // This gives four screen names from two choices: shop order or date order, and my page
            // or another user's page.
            name = isMyPage() ? AnalyticsHelper.Screen.MyPageOrderedByShops : AnalyticsHelper.Screen.OtherUsersPageOrderedByShops;
        } else {
            name = isMyPage() ? AnalyticsHelper.Screen.MyPage : AnalyticsHelper.Screen.OtherUsersPage;
        }
        AnalyticsHelper.recordScreen(this, name);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the screen each time the page comes to the foreground, as well as on every sort
        // change.
        recordScreen();
    }
}
