package jp.belletro.ramendays.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.user.UserActivity;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The message room of the signed-in user and the user given under "user": the messages oldest
 * first, older pages loaded at the top, and a box to send a new one.
 */
public class MessagesActivity extends AppCompatActivity implements MessagesRecyclerViewAdapter.OnEventListener {

    public static final String INTENT_EXTRA_USER = "user";

    private User mUser;
    private String mRoomId;
    private MessagesRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EditText mEditText;
    private Button mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        User currentUser = User.getCurrentUser();
        if (currentUser == null) {
            finish();
            return;
        }
        mUser = (User) getIntent().getSerializableExtra(INTENT_EXTRA_USER);
        UIHelper.setupImageLoaderIfNeeded(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(mUser.getUserName());

        mAdapter = new MessagesRecyclerViewAdapter(currentUser.getObjectId());
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setAdapter(mAdapter);

        mEditText = findViewById(R.id.editText_message);
        mSendButton = findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        Message.loadRoom(mUser.getObjectId(), new Message.RoomCallback() {
            @Override
            public void onSuccess(String roomId) {
                if (isFinishing() || isDestroyed()) return;
                mRoomId = roomId;
                RamenDays.getInstance().setActiveMessageRoomId(roomId);
                loadLatest();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                UIHelper.showErrorDialog(e.getLocalizedMessage(), MessagesActivity.this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, "メッセージ画面");
        mAdapter.setOnEventListener(this);
        // Notifications for the room on screen are not shown while it is open.
        if (mRoomId != null) {
            RamenDays.getInstance().setActiveMessageRoomId(mRoomId);
            loadNewer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RamenDays.getInstance().setActiveMessageRoomId(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.setOnEventListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadLatest() {
        Message.load(mRoomId, null, new Message.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                if (isFinishing() || isDestroyed()) return;
                // Merged rather than set: a message sent while this page was loading stays shown.
                mAdapter.addOlderMessages(messages);
                scrollToBottom();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                mAdapter.finishLoadingWithError();
                UIHelper.showErrorDialog(e.getLocalizedMessage(), MessagesActivity.this);
            }
        });
    }

    /**
     * Adds the messages that arrived while the screen was away.
     */
    private void loadNewer() {
        Message latest = mAdapter.getLatestMessage();
        if (latest == null) {
            return;
        }
        Message.loadNewer(mRoomId, latest.getCreateDate(), new Message.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                if (isFinishing() || isDestroyed() || messages.isEmpty()) return;
                mAdapter.addNewerMessages(messages);
                scrollToBottom();
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void send() {
        final String text = mEditText.getText().toString().trim();
        if (text.isEmpty() || mRoomId == null) {
            return;
        }
        mSendButton.setEnabled(false);
        Message.send(mRoomId, text, new Message.SendCallback() {
            @Override
            public void onSuccess(Message message) {
                if (isFinishing() || isDestroyed()) return;
                mSendButton.setEnabled(true);
                mEditText.setText("");
                mAdapter.addNewerMessages(Collections.singletonList(message));
                scrollToBottom();
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                mSendButton.setEnabled(true);
                UIHelper.showErrorDialog(e.getLocalizedMessage(), MessagesActivity.this);
            }
        });
    }

    private void scrollToBottom() {
        if (mAdapter.getItemCount() > 0) {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    @Override
    public void onLoadMore(MessagesRecyclerViewAdapter adapter, Date lastPostCreateDate) {
        Message.load(mRoomId, lastPostCreateDate, new Message.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<Message> messages) {
                if (isFinishing() || isDestroyed()) return;
                mAdapter.addOlderMessages(messages);
            }

            @Override
            public void onFailure(Exception e) {
                if (isFinishing() || isDestroyed()) return;
                mAdapter.finishLoadingWithError();
            }
        });
    }

    @Override
    public void onError(MessagesRecyclerViewAdapter adapter, Exception exception) {
        UIHelper.showErrorDialog(exception.getLocalizedMessage(), this);
    }

    @Override
    public void onItemUserClick(MessagesRecyclerViewAdapter adapter, int position, Message message) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", message.getSender());
        startActivity(intent);
    }

    @Override
    public void onLinkClick(MessagesRecyclerViewAdapter adapter, String url) {
        UIHelper.showWebView(url, this);
    }

    @Override
    public void onPhoneNumberClick(MessagesRecyclerViewAdapter adapter, String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(MessagesRecyclerViewAdapter adapter, String mailAddress) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailAddress });
        startActivity(intent);
    }
}
