/*
 * Backs a chat thread. Messages are kept oldest-first in one list and shown as left-side rows for
 * other senders or right-side rows for the current user, with an optional loading row on top.
 * addOlderMessages puts older pages at the front and addNewerMessages adds newer ones at the end;
 * both skip object ids already held. While mHasNoMorePosts is false, position 0 is the loading row
 * and every message shifts down by one, and binding that row asks the listener for the page before
 * the oldest message. The host must answer each onLoadMore with addOlderMessages or
 * finishLoadingWithError, since only those clear the in-flight flag.
 */
package jp.belletro.ramendays.messages;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.luseen.autolinklibrary.AutoLinkMode;
import com.luseen.autolinklibrary.AutoLinkOnClickListener;
import com.luseen.autolinklibrary.AutoLinkTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;

public class MessagesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_MESSAGE = 1;
    public static final int VIEW_TYPE_MY_MESSAGE = 2;
    public static final int VIEW_TYPE_LOADING = 3;

    /**
     * Ordered oldest to newest: older pages go in at index 0, newer ones at the end.
     */
    private final ArrayList<Message> mMessages = new ArrayList<>();
    /**
     * Compared with each sender's object id to choose the right-side layout for the user's own
     * messages.
     */
    private final String mCurrentUserId;
    /**
     * Set when onLoadMore fires, so binding the loading row again does not request the same page
     * twice.
     */
    private boolean mIsLoadingNextPosts = false;
    /**
     * When true there is no loading row, so list positions equal message indexes.
     */
    private boolean mHasNoMorePosts = false;
    private OnEventListener mListener;

    public MessagesRecyclerViewAdapter(String currentUserId) {
        mCurrentUserId = currentUserId;
    }

    public void setOnEventListener(OnEventListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns the last element, which is the newest message because newer batches are appended;
     * returns null when nothing is held.
     */
    public Message getLatestMessage() {
        if (this.mMessages.isEmpty()) {
            return null;
        } else {
            return this.mMessages.get(this.mMessages.size() - 1);
        }
    }

    /**
     * Replaces the whole thread. Going through addOlderMessages means this batch also decides
     * whether the loading row stays: an empty batch removes it.
     */
    public void setMessages(@NonNull List<Message> messages) {
        this.mMessages.clear();
        this.addOlderMessages(messages);
    }

    /**
     * Inserts the batch as one block at the front, keeping its own order. An incoming message is
     * dropped when its object id is already among the held messages; messages within the batch are
     * not checked against each other.
     */
    public void addOlderMessages(@NonNull List<Message> messages) {
        // 重複排除
        List<Message> addingMessages = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Message message : this.mMessages) {
            ids.add(message.getObjectId());
        }
        for (Message message : messages) {
            if (!ids.contains(message.getObjectId())) {
                addingMessages.add(message);
            }
        }

        this.mMessages.addAll(0, addingMessages);
        // Uses the size of the received batch before duplicates are removed, so a batch of 20
        // messages that were all held already still leaves the loading row in place.
        this.mHasNoMorePosts = messages.size() == 0;
        this.mIsLoadingNextPosts = false;
        this.notifyDataSetChanged();
    }

    /**
     * Adds the batch at the end. Duplicates are filtered as in addOlderMessages, but the paging
     * flags are left untouched.
     */
    public void addNewerMessages(@NonNull List<Message> messages) {
        // 重複排除
        List<Message> addingMessages = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (Message message : this.mMessages) {
            ids.add(message.getObjectId());
        }
        for (Message message : messages) {
            if (!ids.contains(message.getObjectId())) {
                addingMessages.add(message);
            }
        }

        this.mMessages.addAll(addingMessages);
        this.notifyDataSetChanged();
    }

    /**
     * Ends paging after a failed load: removing the loading row stops it from being bound again
     * and firing another request.
     */
    public void finishLoadingWithError() {
        mHasNoMorePosts = true;
        mIsLoadingNextPosts = false;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType yields only these three types; the boolean tells the holder whether it
        // shows the current user's own message.
        switch (viewType) {
            case VIEW_TYPE_MESSAGE:
                View otherMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, parent, false);
                return new MessageViewHolder(otherMessageView, false);
            case VIEW_TYPE_MY_MESSAGE:
                View myMessageView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, parent, false);
                return new MessageViewHolder(myMessageView, true);
            case VIEW_TYPE_LOADING:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(loadingView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        int type = holder.getItemViewType();
        if (type == VIEW_TYPE_MESSAGE || type == VIEW_TYPE_MY_MESSAGE) {
            final MessageViewHolder messageViewHolder = (MessageViewHolder)holder;

            // Uses the same position mapping as getItemViewType: with the loading row present,
            // position 3 shows mMessages[2].
            final int messageIndex = mHasNoMorePosts ? position : position - 1;
            final Message message = mMessages.get(messageIndex);

            // テキスト
            if(RamenDays.getInstance().isExternalLinkEnabled()) {
                messageViewHolder.textView.setAutoLinkText(message.getText());
            } else {
                messageViewHolder.textView.setText(message.getText());
            }

            // 投稿日
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(message.getCreateDate());
            // In Android's DateFormat, kk is the hour field that runs from 1 to 24.
            CharSequence dateString = DateFormat.format("yyyy/MM/dd kk:mm", cal);
            messageViewHolder.dateTextView.setText(dateString);

            // Only other users' messages get an avatar and a tap handler; own-message holders hide
            // the image view when they are created.
            if (type == VIEW_TYPE_MESSAGE) {
                // 自分のメッセージの場合は画像表示しない
                // ユーザー画像
                messageViewHolder.userImageView.setImageBitmap(null);
                ImageLoader.getInstance().displayImage(
                        message.getSender().getImageUri(),
                        messageViewHolder.userImageView,
                        new ImageSize(120, 120)
                );
                // ユーザー画像タップ
                messageViewHolder.userImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // position is the adapter position captured at bind time, including
                            // the loading-row offset.
                            mListener.onItemUserClick(MessagesRecyclerViewAdapter.this, position, message);
                        }
                    }
                });
            }

            // Maps each link kind registered in MessageViewHolder to its listener callback; taps
            // are ignored when no listener is set.
            messageViewHolder.textView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
                @Override
                public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                    if (mListener == null) {
                        return;
                    }
                    switch (autoLinkMode) {
                        case MODE_EMAIL:
                            mListener.onMailAddressClick(MessagesRecyclerViewAdapter.this, matchedText);
                            break;
                        case MODE_URL:
                            mListener.onLinkClick(MessagesRecyclerViewAdapter.this, matchedText);
                            break;
                        case MODE_PHONE:
                            mListener.onPhoneNumberClick(MessagesRecyclerViewAdapter.this, matchedText);
                            break;
                    }
                }
            });
        } else if (type == VIEW_TYPE_LOADING) {
            // Fires at most once per page. It is skipped while a request is pending, when there is
            // no message to take a date from, or when no listener is set; in that last case the
            // flag stays false.
            if (!mIsLoadingNextPosts && mMessages.size() > 0) {
                if (mListener != null) {
                    mIsLoadingNextPosts = true;
                    // Index 0 is the oldest message, so its creation date bounds the next older
                    // page.
                    Date date = mMessages.get(0).getCreateDate();
                    mListener.onLoadMore(this, date);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 messages with more pages possible gives 6 rows, the extra one being the
        // loading row at position 0.
        int total = mMessages.size();
        if (!mHasNoMorePosts) {
            ++total; // 読み込み位置のプラス分
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        if (!mHasNoMorePosts && position == 0) {
            return VIEW_TYPE_LOADING;
        } else {
            Message message = mMessages.get(!mHasNoMorePosts ? position - 1 : position);
            return message.getSender().getObjectId().equals(mCurrentUserId) ?
                    VIEW_TYPE_MY_MESSAGE : VIEW_TYPE_MESSAGE;
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Cancels a pending avatar load so a late image is not drawn into a view reused for
        // another row.
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder)holder;
            ImageLoader.getInstance().cancelDisplayTask(messageViewHolder.userImageView);
        }

        super.onViewRecycled(holder);
    }

    //region Other classes
    private final class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Built once per view type: own messages hide the avatar and use white links, while other
     * senders' messages use the accent colour.
     */
    private final class MessageViewHolder extends RecyclerView.ViewHolder {
        private ImageView userImageView;
        private TextView dateTextView;
        private AutoLinkTextView textView;
        @SuppressWarnings("unused")
        private int currentPosition = -1;

        MessageViewHolder(View itemView, boolean own) {
            super(itemView);

            this.userImageView = itemView.findViewById(R.id.imageView_user);
            this.dateTextView = itemView.findViewById(R.id.textView_date);
            this.textView = itemView.findViewById(R.id.textView);

            int linkColor;
            if (own) {
                this.userImageView.setVisibility(View.GONE);
                linkColor = android.R.color.white;
            } else {
                linkColor = R.color.colorAccent;
            }

            // リンク
            this.textView.addAutoLinkMode(AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
            // Phone numbers, URLs and e-mail addresses are the recognised link kinds, each
            // coloured with linkColor and underlined.
            this.textView.setPhoneModeColor(ContextCompat.getColor(itemView.getContext(), linkColor));
            this.textView.setUrlModeColor(ContextCompat.getColor(itemView.getContext(), linkColor));
            this.textView.setEmailModeColor(ContextCompat.getColor(itemView.getContext(), linkColor));
            this.textView.enableUnderLine();
        }
    }
    //endregion

    public interface OnEventListener {
        /**
         * Asks for messages older than lastPostCreateDate; the host answers with addOlderMessages
         * or finishLoadingWithError. The adapter passes itself to every callback.
         */
        void onLoadMore(MessagesRecyclerViewAdapter adapter, Date lastPostCreateDate);
        void onError(MessagesRecyclerViewAdapter adapter, Exception exception);
        void onItemUserClick(MessagesRecyclerViewAdapter adapter, int position, Message message);
        void onLinkClick(MessagesRecyclerViewAdapter adapter, String url);
        void onPhoneNumberClick(MessagesRecyclerViewAdapter adapter, String phoneNumber);
        void onMailAddressClick(MessagesRecyclerViewAdapter adapter, String mailAddress);
    }


}
