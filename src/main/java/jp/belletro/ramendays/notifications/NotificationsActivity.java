package jp.belletro.ramendays.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.core.GroupPostCommentNotification;
import jp.belletro.ramendays.core.GroupPostNotification;
import jp.belletro.ramendays.core.MessageNotification;
import jp.belletro.ramendays.core.Notification;
import jp.belletro.ramendays.core.PostCommentNotification;
import jp.belletro.ramendays.core.UserNotification;
import jp.belletro.ramendays.core.VoiceCommentNotification;
import jp.belletro.ramendays.group.GroupPost;
import jp.belletro.ramendays.group.SingleGroupPostActivity;
import jp.belletro.ramendays.messages.MessagesActivity;
import jp.belletro.ramendays.post.Post;
import jp.belletro.ramendays.post.ScrollPostDetailActivity;
import jp.belletro.ramendays.restaurant.SingleVoiceActivity;
import jp.belletro.ramendays.restaurant.Voice;
import jp.belletro.ramendays.timeline.TimelinePostsRecyclerViewAdapter;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.RecyclerViewWithEmptyView;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * The signed-in user's notifications, newest first, unread ones set apart; a tap marks one read and opens
 * what it is about. The list is RamenDays' and is redrawn on its broadcast.
 */
public class NotificationsActivity extends AppCompatActivity {

    private ArrayList<UserNotification> mNotifications = new ArrayList<>();
    private NotificationAdapter mAdapter = new NotificationAdapter();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNotifications = RamenDays.getInstance().getNotifications();
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        UIHelper.setupImageLoaderIfNeeded(this);

        RecyclerViewWithEmptyView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        recyclerView.setAdapter(mAdapter);

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(RamenDays.BROADCAST_CHANGED_NOTIFICATIONS));
        mNotifications = RamenDays.getInstance().getNotifications();
        if (User.getCurrentUser() == null) {
            UIHelper.showErrorDialog(getString(R.string.not_logged_in), this);
        }
        Notification.load(null);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.recordScreen(this, AnalyticsHelper.Screen.Notifications);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void open(UserNotification notification) {
        Notification.markAsRead(notification);
        mAdapter.notifyDataSetChanged();
        if (notification instanceof PostCommentNotification) {
            Post.loadPost(((PostCommentNotification) notification).getPostId(), new Post.PostLoadCallback() {
                @Override
                public void onSuccess(Post post) {
                    ArrayList<TimelinePostsRecyclerViewAdapter.Object> objects = new ArrayList<>();
                    objects.add(new TimelinePostsRecyclerViewAdapter.Object(post));
                    startActivity(ScrollPostDetailActivity.createIntent(NotificationsActivity.this, objects, 0, false, true, false));
                }

                @Override
                public void onFailure(Exception e) {
                    showError(e);
                }
            });
        } else if (notification instanceof VoiceCommentNotification) {
            Voice.fetch(((VoiceCommentNotification) notification).getVoiceId(), new Voice.FetchCallback() {
                @Override
                public void onSuccess(Voice voice) {
                    startActivity(new Intent(NotificationsActivity.this, SingleVoiceActivity.class)
                            .putExtra(SingleVoiceActivity.INTENT_EXTRA_VOICE, voice)
                            .putExtra(SingleVoiceActivity.INTENT_EXTRA_SHOW_COMMENTS, true));
                }

                @Override
                public void onFailure(Exception e) {
                    showError(e);
                }
            });
        } else if (notification instanceof GroupPostNotification) {
            openGroupPost(((GroupPostNotification) notification).getPostId(), false);
        } else if (notification instanceof GroupPostCommentNotification) {
            openGroupPost(((GroupPostCommentNotification) notification).getPostId(), true);
        } else if (notification instanceof MessageNotification) {
            startActivity(new Intent(this, MessagesActivity.class).putExtra(MessagesActivity.INTENT_EXTRA_USER, notification.getFromUser()));
        }
    }

    private void openGroupPost(String postId, final boolean showComments) {
        GroupPost.fetch(postId, new GroupPost.FetchCallback() {
            @Override
            public void onSuccess(GroupPost post) {
                startActivity(new Intent(NotificationsActivity.this, SingleGroupPostActivity.class)
                        .putExtra(SingleGroupPostActivity.INTENT_EXTRA_POST, post)
                        .putExtra(SingleGroupPostActivity.INTENT_EXTRA_SHOW_COMMENTS, showComments));
            }

            @Override
            public void onFailure(Exception e) {
                showError(e);
            }
        });
    }

    private void showError(Exception e) {
        if (!isFinishing() && !isDestroyed()) {
            UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
        }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final UserNotification notification = mNotifications.get(position);
            holder.messageTextView.setText(notification.getNotificationMessage());
            holder.dateTextView.setText(notification.getDate() == null ? "" : DateFormat.format("yyyy/MM/dd kk:mm", notification.getDate()));
            holder.itemView.setBackgroundColor(ContextCompat.getColor(NotificationsActivity.this,
                    notification.isUnread() ? R.color.notification_unread_background : android.R.color.transparent));
            holder.imageView.setImageBitmap(null);
            ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
            if (notification.getImageUrl() != null) {
                ImageLoader.getInstance().displayImage(notification.getImageUrl(), holder.imageView, new ImageSize(160, 160));
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(notification);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mNotifications.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView imageView;
            final TextView messageTextView;
            final TextView dateTextView;

            ViewHolder(View v) {
                super(v);
                imageView = v.findViewById(R.id.imageView);
                messageTextView = v.findViewById(R.id.textView_message);
                dateTextView = v.findViewById(R.id.textView_date);
            }
        }
    }
}
