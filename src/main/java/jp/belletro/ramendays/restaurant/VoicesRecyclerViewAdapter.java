/*
 * Shows voices as RecyclerView rows, followed by one loading row for as long as more voices may
 * exist. Binding that loading row calls onLoadMore with the create date of the last voice in the
 * list, and the caller answers with addVoices or finishLoadingWithError. Binding a voice row fills
 * it from three reaction caches keyed by voice objectId, or starts async loads whose callbacks
 * fill those caches. A callback touches the row's views only while the holder's currentPosition
 * still equals the position it was bound for. Clicks go to the OnEventListener, except the nicerar
 * button, which toggles through handleNicerar.
 */
package jp.belletro.ramendays.restaurant;

import android.text.format.DateFormat;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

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
import java.util.HashSet;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.user.User;

/**
 * RecyclerView adapter for restaurant voices: one row per voice, plus a trailing loading row while
 * more voices may exist. Reaction state (nicerar flag, counts, in-flight requests) is cached per
 * voice objectId and cleared by reloadReactions.
 */
public class VoicesRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns this for every position below mVoices.size().
     */
    public static final int VIEW_TYPE_VOICE = 1;
    /**
     * Any position at or past mVoices.size() is the loading row, so there is at most one and it is
     * always last.
     */
    public static final int VIEW_TYPE_LOADING = 2;

    /**
     * An adapter position below the list size is also the index into this list; the loading row,
     * when shown, sits at index size().
     */
    private final ArrayList<Voice> mVoices = new ArrayList<>();
    private OnEventListener mListener;
    private String mRestaurantId;
    /**
     * Set when the loading row asks for a page, so rebinding that row does not ask again.
     * setVoice, addVoices and finishLoadingWithError clear it.
     */
    private boolean mIsLoadingNextVoices = false;
    /**
     * Starts false, so a new adapter shows one loading row even with no voices. Its bind does not
     * call onLoadMore, because the list is empty.
     */
    private boolean mHasNoMoreVoices = false;

    /**
     * A missing key means the state is not known yet. Such a voice keeps its button disabled, and
     * handleNicerar ignores clicks on it.
     */
    private ArrayMap<String, Boolean> mNicerarDictionary = new ArrayMap<>();
    /**
     * Written by loadNicerarCount callbacks and adjusted in place by a successful toggle.
     */
    private ArrayMap<String, Integer> mNicerarCountDictionary = new ArrayMap<>();
    private ArrayMap<String, Integer> mCommentCountDictionary = new ArrayMap<>();
    /**
     * Voice ids with a nicerar request in flight. Bind reads this set so a rebound row keeps its
     * button disabled until the request ends.
     */
    private HashSet<String> mNiceraringObjectIds = new HashSet<>();

    /**
     * The position passed to these methods is the one captured when the row was bound.
     */
    public interface OnEventListener {
        void onItemRestaurantClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice);
        void onItemImageClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice, String imageUrl);
        void onItemNicerarClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice);
        void onItemCommentClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice);
        void onItemTweetClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice);
        void onLinkClick(VoicesRecyclerViewAdapter adapter, String link);
        void onPhoneNumberClick(VoicesRecyclerViewAdapter adapter, String phoneNumber);
        void onMailAddressClick(VoicesRecyclerViewAdapter adapter, String mailAddress);
        void onLoadMore(VoicesRecyclerViewAdapter adapter, Date loggedAt);
        void onError(VoicesRecyclerViewAdapter adapter, Exception e);
    }

    /**
     * restaurantId is the restaurant whose voices are listed, or null for a single voice.
     */
    public VoicesRecyclerViewAdapter(String restaurantId) {
        mRestaurantId = restaurantId;
    }

    /**
     * May stay null; every call to the listener is guarded.
     */
    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    public void setVoice(Voice voice) {
        mVoices.clear();
        mVoices.add(voice);
        // A single voice disables paging, so no loading footer is shown.
        mHasNoMoreVoices = true;
        mIsLoadingNextVoices = false;
        notifyDataSetChanged();
    }

    /**
     * Cached reaction state survives this call; use reloadReactions to refetch it.
     */
    public void setVoices(ArrayList<Voice> voices) {
        mVoices.clear();
        addVoices(voices);
    }

    /**
     * Example: a page of 20 keeps the loading row, and binding it asks for the next page; a page
     * of 0 hides it. A null list throws at addAll.
     */
    public void addVoices(ArrayList<Voice> voices) {
        mVoices.addAll(voices);
        // An empty page is the end-of-list signal.
        mHasNoMoreVoices = voices.size() == 0;
        mIsLoadingNextVoices = false;
        notifyDataSetChanged();
    }

    /**
     * Stops paging (the footer disappears) and reports the failure to the listener.
     */
    public void finishLoadingWithError() {
        mHasNoMoreVoices = true;
        mIsLoadingNextVoices = false;
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onError(this, new Exception(RamenDays.getInstance().getString(R.string.failed_to_load_voices)));
        }
    }

    /**
     * Drops all cached reaction state so the next bind refetches counts and nicerar status.
     */
    public void reloadReactions(boolean notify) {
        mNicerarDictionary.clear();
        mNicerarCountDictionary.clear();
        mCommentCountDictionary.clear();
        mNiceraringObjectIds.clear();
        // With notify false, visible rows keep their old counts until they are bound again.
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the current user's nicerar on a voice. A no-op without a user, while a request for
     * the same voice is in flight, or before the nicerared state is known.
     */
    private void handleNicerar(final VoiceViewHolder holder) {
        // NO_POSITION is returned while the holder is not attached to a current position, for
        // instance during removal.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Only voice rows have this button, so the position indexes mVoices.
        final Voice voice = mVoices.get(position);
        final User currentUser = User.getCurrentUser();
        if (voice == null || currentUser == null) {
            return;
        }
        final String voiceId = voice.getObjectId();
        if (mNiceraringObjectIds.contains(voiceId)) {
            return;
        }
        // The captured value fixes the direction of the request and the value stored on success,
        // which is its negation.
        final Boolean nicerared = mNicerarDictionary.get(voiceId);
        if (nicerared == null) {
            return;
        }
        // Disabling the button and marking the id both block a second request. The mark also
        // outlives a rebind of this holder.
        holder.nicerarButton.setEnabled(false);
        mNiceraringObjectIds.add(voiceId);
        Voice.Nicerar.NormalCallback callback = new Voice.Nicerar.NormalCallback() {
            @Override
            public void onSuccess() {
                mNiceraringObjectIds.remove(voiceId);
                // Example: nicerared false with a cached count of 3 gives 4. Nicerared true with a
                // count of 0 stays 0 because of the max.
                mNicerarDictionary.put(voiceId, !nicerared);
                // The cached count moves with the toggle only when it is known.
                Integer count = mNicerarCountDictionary.get(voiceId);
                if (count != null) {
                    count = Math.max(0, count + (nicerared ? -1 : 1));
                    mNicerarCountDictionary.put(voiceId, count);
                }
                // If the holder was rebound to another row meanwhile, only the caches change, and
                // the next bind of this voice shows them.
                if (position == holder.currentPosition) {
                    holder.nicerarButton.setEnabled(true);
                    holder.nicerarButton.setSelected(!nicerared);
                    if (count != null) {
                        holder.nicerarCountTextView.setText(String.valueOf(count));
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // The cached state is left as it was, so the button re-enables showing its old
                // selection.
                mNiceraringObjectIds.remove(voiceId);
                if (position == holder.currentPosition) {
                    holder.nicerarButton.setEnabled(true);
                }
                if (mListener != null) {
                    mListener.onError(VoicesRecyclerViewAdapter.this, e);
                }
            }
        };
        // Adding needs the user's objectId; removal is requested by voice id alone.
        if (!nicerared) {
            Voice.Nicerar.nicerar(voiceId, currentUser.getObjectId(), callback);
        } else {
            Voice.Nicerar.removeNicerar(voiceId, callback);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any other view type gets the loading row.
        if (viewType == VIEW_TYPE_VOICE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice, parent, false);
            return new VoiceViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
        return new LoadingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == VIEW_TYPE_LOADING) {
            // The footer asks for the next page once, keyed on the date of the oldest voice shown.
            if (!mIsLoadingNextVoices && mVoices.size() > 0 && mListener != null) {
                mIsLoadingNextVoices = true;
                // The last element is used as the paging key passed to the listener.
                Date loggedAt = mVoices.get(mVoices.size() - 1).getCreateDate();
                mListener.onLoadMore(this, loggedAt);
            }
            return;
        }

        final VoiceViewHolder vh = (VoiceViewHolder) holder;
        // Click listeners and async callbacks capture this position. Callbacks compare it to
        // vh.currentPosition to detect that the holder was reused.
        final int adapterPosition = position;
        // Set before any load starts. Example: a holder bound at 2 and then rebound at 9 has
        // currentPosition 9, so a late callback for 2 only updates the cache.
        vh.currentPosition = adapterPosition;
        final Voice voice = mVoices.get(adapterPosition);

        final Restaurant restaurant = voice.getRestaurant();
        // Cancels any pending load from the holder's previous row before clearing, so a late image
        // cannot land in the reused view.
        ImageLoader.getInstance().cancelDisplayTask(vh.restaurantImageView);
        vh.restaurantImageView.setImageBitmap(null);
        if (restaurant != null) {
            vh.restaurantNameTextView.setText(restaurant.getName());
            String restaurantImageUri = restaurant.getImageUri();
            if (restaurantImageUri == null) {
                // A restaurant without an image gets the shared default URL.
                restaurantImageUri = Restaurant.DEFAULT_IMAGE_URL_STRING;
            }
            // The image is requested at 160 by 160 for this small view.
            ImageLoader.getInstance().displayImage(restaurantImageUri, vh.restaurantImageView, new ImageSize(160, 160));
            vh.restaurantLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemRestaurantClick(VoicesRecyclerViewAdapter.this, adapterPosition, voice);
                    }
                }
            });
        } else {
            vh.restaurantNameTextView.setText("");
            vh.restaurantLayout.setOnClickListener(null);
        }

        if (voice.getCreateDate() != null) {
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(voice.getCreateDate());
            vh.dateTextView.setText(DateFormat.format("yyyy/MM/dd kk:mm", calendar));
        } else {
            vh.dateTextView.setText("");
        }

        // Auto-link detection is applied only when external links are enabled; otherwise the text
        // is set as plain text.
        if (RamenDays.getInstance().isExternalLinkEnabled()) {
            vh.textView.setAutoLinkText(voice.getText());
        } else {
            vh.textView.setText(voice.getText());
        }
        // Link modes other than these three fall through the switch and do nothing.
        vh.textView.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {
            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String autoLinkText) {
                if (mListener == null) {
                    return;
                }
                switch (autoLinkMode) {
                    case MODE_URL:
                        mListener.onLinkClick(VoicesRecyclerViewAdapter.this, autoLinkText);
                        break;
                    case MODE_PHONE:
                        mListener.onPhoneNumberClick(VoicesRecyclerViewAdapter.this, autoLinkText);
                        break;
                    case MODE_EMAIL:
                        mListener.onMailAddressClick(VoicesRecyclerViewAdapter.this, autoLinkText);
                        break;
                }
            }
        });

        // Same cancel-then-clear for the voice image as for the restaurant image above.
        ImageLoader.getInstance().cancelDisplayTask(vh.imageView);
        vh.imageView.setImageBitmap(null);
        final String imageUri = voice.getImageUri();
        if (imageUri != null) {
            vh.imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(imageUri, vh.imageView, new ImageSize(640, 640));
            vh.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemImageClick(VoicesRecyclerViewAdapter.this, adapterPosition, voice, imageUri);
                    }
                }
            });
        } else {
            // GONE drops the image's space for text-only voices, and the stale listener is
            // removed.
            vh.imageView.setVisibility(View.GONE);
            vh.imageView.setOnClickListener(null);
        }

        // This layout only notifies the listener. The toggle itself is wired to nicerarButton
        // below.
        vh.nicerarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemNicerarClick(VoicesRecyclerViewAdapter.this, adapterPosition, voice);
                }
            }
        });
        vh.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemCommentClick(VoicesRecyclerViewAdapter.this, adapterPosition, voice);
                }
            }
        });
        vh.tweetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemTweetClick(VoicesRecyclerViewAdapter.this, adapterPosition, voice);
                }
            }
        });
        vh.nicerarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNicerar(vh);
            }
        });

        final String voiceId = voice.getObjectId();
        // "-" is shown while a count is unknown; a failed load leaves it and the next bind retries.
        vh.nicerarCountTextView.setText("-");
        // A cached count is shown at once. Otherwise a load starts, and until a load succeeds each
        // rebind of this voice starts another one.
        if (mNicerarCountDictionary.containsKey(voiceId)) {
            vh.nicerarCountTextView.setText(String.valueOf(mNicerarCountDictionary.get(voiceId)));
        } else {
            Voice.Nicerar.loadNicerarCount(voiceId, new Voice.CountCallback() {
                @Override
                public void onSuccess(int count) {
                    // The count is cached even if the row has moved, so the next bind of this
                    // voice shows it.
                    mNicerarCountDictionary.put(voiceId, count);
                    if (adapterPosition == vh.currentPosition) {
                        vh.nicerarCountTextView.setText(String.valueOf(count));
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                }
            });
        }
        vh.commentCountTextView.setText("-");
        if (mCommentCountDictionary.containsKey(voiceId)) {
            vh.commentCountTextView.setText(String.valueOf(mCommentCountDictionary.get(voiceId)));
        } else {
            Voice.Comment.loadCommentCount(voiceId, new Voice.CountCallback() {
                @Override
                public void onSuccess(int count) {
                    // Cached like the nicerar count, independent of whether this holder still
                    // shows the voice.
                    mCommentCountDictionary.put(voiceId, count);
                    if (adapterPosition == vh.currentPosition) {
                        vh.commentCountTextView.setText(String.valueOf(count));
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                }
            });
        }

        // The nicerar button is usable only by a signed-in user once the state is known.
        vh.nicerarButton.setEnabled(false);
        // Both states are reset first, so a reused holder never shows the previous voice's
        // selection.
        vh.nicerarButton.setSelected(false);
        // INVISIBLE keeps the button's space. Returning here means the nicerared status is never
        // queried for signed-out users.
        if (User.getCurrentUser() == null) {
            vh.nicerarButton.setVisibility(View.INVISIBLE);
            return;
        }
        vh.nicerarButton.setVisibility(View.VISIBLE);
        Boolean nicerared = mNicerarDictionary.get(voiceId);
        if (nicerared != null) {
            // A known state still stays disabled while a toggle for this voice is in flight.
            vh.nicerarButton.setEnabled(!mNiceraringObjectIds.contains(voiceId));
            vh.nicerarButton.setSelected(nicerared);
        } else {
            // On failure the key stays missing, so the button stays disabled until a later bind
            // asks again.
            Voice.Nicerar.checkNicerared(voiceId, new Voice.Nicerar.CheckCallback() {
                @Override
                public void onSuccess(boolean isNicerared) {
                    mNicerarDictionary.put(voiceId, isNicerared);
                    if (adapterPosition == vh.currentPosition) {
                        vh.nicerarButton.setEnabled(!mNiceraringObjectIds.contains(voiceId));
                        vh.nicerarButton.setSelected(isNicerared);
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 voices with more possibly available gives 6 rows, the last being the loading
        // row.
        return mHasNoMoreVoices ? mVoices.size() : mVoices.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mVoices.size()) {
            return VIEW_TYPE_VOICE;
        }
        return VIEW_TYPE_LOADING;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only voice rows start image loads or hold listeners. Dropping the listeners keeps a
        // recycled holder from firing with the voice captured at its last bind.
        if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder vh = (VoiceViewHolder) holder;
            ImageLoader.getInstance().cancelDisplayTask(vh.imageView);
            ImageLoader.getInstance().cancelDisplayTask(vh.restaurantImageView);
            vh.imageView.setImageBitmap(null);
            vh.restaurantImageView.setImageBitmap(null);
            vh.imageView.setOnClickListener(null);
            vh.restaurantLayout.setOnClickListener(null);
            vh.nicerarLayout.setOnClickListener(null);
            vh.commentLayout.setOnClickListener(null);
            vh.nicerarButton.setOnClickListener(null);
            vh.tweetButton.setOnClickListener(null);
        }
        // Called after the cleanup so the superclass sees the holder already cleared.
        super.onViewRecycled(holder);
    }

    private final class VoiceViewHolder extends RecyclerView.ViewHolder {
        /**
         * -1 matches no adapter position, so callbacks started before the first bind never touch
         * the views.
         */
        private int currentPosition = -1;
        private View restaurantLayout;
        private ImageView restaurantImageView;
        private TextView restaurantNameTextView;
        private TextView dateTextView;
        private AutoLinkTextView textView;
        private ImageView imageView;
        private View nicerarLayout;
        private TextView nicerarCountTextView;
        private View commentLayout;
        private TextView commentCountTextView;
        private ImageButton nicerarButton;
        private ImageButton tweetButton;

        VoiceViewHolder(View view) {
            super(view);
            restaurantLayout = view.findViewById(R.id.layout_restaurant);
            restaurantImageView = view.findViewById(R.id.imageView_restaurant);
            restaurantNameTextView = view.findViewById(R.id.textView_restaurantName);
            dateTextView = view.findViewById(R.id.textView_date);
            textView = view.findViewById(R.id.textView);
            imageView = view.findViewById(R.id.imageView);
            nicerarLayout = view.findViewById(R.id.layout_nicerar);
            nicerarCountTextView = view.findViewById(R.id.textView_nicerarCount);
            commentLayout = view.findViewById(R.id.layout_comment);
            commentCountTextView = view.findViewById(R.id.textView_commentCount);
            nicerarButton = view.findViewById(R.id.imageButton_nicerar);
            tweetButton = view.findViewById(R.id.imageButton_tweet);

            // Link modes are set once per holder here rather than on every bind.
            textView.addAutoLinkMode(AutoLinkMode.MODE_PHONE, AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
        }
    }

    /**
     * The loading row has no data to bind; onBindViewHolder only uses it to trigger onLoadMore.
     */
    private final class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View view) {
            super(view);
        }
    }
}
