/*
 * Registers the screen with the RamenDays instance from creation until it is destroyed. The
 * current-user label and logout button reflect User.getCurrentUser() at start and again after
 * logout. Sign-in and sign-up share submit, which checks the fields, shows a progress dialog and
 * passes one callback to User.signIn or User.signUp. On success the screen closes with RESULT_OK;
 * on failure it shows the error and stays open.
 */
package jp.belletro.ramendays.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * Sign-in screen: signs in (or signs up) against the backend so that User.getCurrentUser() holds
 * the user with its tokens. While a user is signed in it shows who, with a way to log out.
 */
public class StartActivity extends AppCompatActivity {

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private TextView mCurrentUserTextView;
    private Button mLogoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        setTitle(R.string.start_title);
        RamenDays.getInstance().setCurrentStartActivity(this);

        mUserNameEditText = findViewById(R.id.userNameEditText);
        mPasswordEditText = findViewById(R.id.passwordEditText);
        mCurrentUserTextView = findViewById(R.id.currentUserTextView);
        mLogoutButton = findViewById(R.id.logoutButton);

        findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });
        findViewById(R.id.signUpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User.logout();
                showCurrentUser();
            }
        });
        showCurrentUser();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points here, so a newer StartActivity that
        // registered itself is not cleared.
        if (RamenDays.getInstance().getCurrentStartActivity() == this) {
            RamenDays.getInstance().setCurrentStartActivity(null);
        }
        super.onDestroy();
    }

    private void showCurrentUser() {
        User user = User.getCurrentUser();
        // With no signed-in user, the label and the logout button are hidden.
        if (user == null) {
            mCurrentUserTextView.setVisibility(View.GONE);
            mLogoutButton.setVisibility(View.GONE);
        } else {
            mCurrentUserTextView.setText(getString(R.string.start_current_user, user.getUserName()));
            mCurrentUserTextView.setVisibility(View.VISIBLE);
            mLogoutButton.setVisibility(View.VISIBLE);
        }
    }

    private void submit(boolean signUp) {
        // The user name is trimmed, but the password is sent as typed.
        String userName = mUserNameEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString();
        // Both fields must be non-empty before any request is made, so a name of only spaces
        // counts as empty.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            UIHelper.showErrorDialog(getString(R.string.start_input_required), this);
            return;
        }

        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.processing), this);
        User.SignInCallback callback = new User.SignInCallback() {
            @Override
            public void onSuccess(User user) {
                // The dialog is dismissed before the finishing check, so it closes even if the
                // screen is going away.
                dialog.dismiss();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Toast.makeText(StartActivity.this, getString(R.string.start_signed_in, user.getUserName()), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                UIHelper.showErrorDialog(e.getLocalizedMessage(), StartActivity.this);
            }
        };
        // The flag from the two buttons picks the backend call, and both calls report through the
        // same callback.
        if (signUp) {
            User.signUp(userName, password, callback);
        } else {
            User.signIn(userName, password, callback);
        }
    }
}
