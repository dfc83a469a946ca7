/*
 * Reads a target, its type and a mode from the intent, loads the matching list from Post, Voice or
 * GroupPost into mReactions, and shows it through a RecyclerView. load chooses the loader first by
 * mode, then by type. showReactions replaces the list and toggles the empty message. sendComment
 * and deleteComment call the send or delete method of the target's type with a ResultCallback,
 * which dismisses the progress dialog and reloads the list on success. The static helpers
 * bindReactionView, isMine and openFrom are also used by PostDetailFragment for its inline comment
 * rows.
 */
package jp.belletro.ramendays.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.Serializable;
import java.util.ArrayList;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.group.GroupPost;
import jp.belletro.ramendays.restaurant.Restaurant;
import jp.belletro.ramendays.restaurant.Voice;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * Lists who nicerared (mode 11) or commented on (mode 12) a post, a voice or a group post
 * ("type" 1, 2 or 3). In comment mode the logged-in user can send a comment and delete their own
 * comments with a long press.
 */
public class ReactionsActivity extends AppCompatActivity {
    /**
     * INTENT_EXTRA_POST holds whichever of the three target types INTENT_EXTRA_TYPE names, not
     * only a Post.
     */
    public static final String INTENT_EXTRA_POST = "post";
    public static final String INTENT_EXTRA_TYPE = "type";
    public static final String INTENT_EXTRA_MODE = "mode";

    public static final int TYPE_POST = 1;
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_GROUP_POST = 3;

    public static final int MODE_NICERARS = 11;
    public static final int MODE_COMMENTS = 12;

    /**
     * The runtime class of the target must match mType, because getTargetId, sendComment and
     * deleteComment all cast by mType. A mismatch throws ClassCastException.
     */
    private Serializable mTarget;
    private int mType;
    private int mMode;

    /**
     * Holds either Reactions.Comment or Reactions.Nicerar objects, never a mix, because load
     * fetches only one kind per mode.
     */
    private final ArrayList<Object> mReactions = new ArrayList<>();
    private ReactionsAdapter mAdapter;
    private TextView mEmptyTextView;
    private EditText mCommentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reactions);
        UIHelper.setupImageLoaderIfNeeded(this);

        mTarget = getIntent().getSerializableExtra(INTENT_EXTRA_POST);
        // A missing type falls back to a post, and a missing mode falls back to the comments list.
        mType = getIntent().getIntExtra(INTENT_EXTRA_TYPE, TYPE_POST);
        mMode = getIntent().getIntExtra(INTENT_EXTRA_MODE, MODE_COMMENTS);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(mMode == MODE_NICERARS ? R.string.nicerars : R.string.comments);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mEmptyTextView = findViewById(R.id.textView_empty);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        mAdapter = new ReactionsAdapter();
        recyclerView.setAdapter(mAdapter);

        View inputLayout = findViewById(R.id.layout_comment_input);
        mCommentEditText = findViewById(R.id.editText_comment);
        Button sendButton = findViewById(R.id.button_send_comment);
        // Only logged-in users can comment, and only on the comments list.
        inputLayout.setVisibility(mMode == MODE_COMMENTS && User.getCurrentUser() != null ? View.VISIBLE : View.GONE);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        load();
    }

    private String getTargetId() {
        // Any type other than 2 or 3, including unknown values, is treated as a Post.
        switch (mType) {
            case TYPE_VOICE:
                return ((Voice) mTarget).getObjectId();
            case TYPE_GROUP_POST:
                return ((GroupPost) mTarget).getObjectId();
            default:
                return ((Post) mTarget).getObjectId();
        }
    }

    private void load() {
        // Only MODE_NICERARS loads nicerars. Any other mode value, for example 0, takes the
        // comments branch.
        if (mMode == MODE_NICERARS) {
            Reactions.NicerarLoadCallback callback = new Reactions.NicerarLoadCallback() {
                @Override
                public void onSuccess(ArrayList<Reactions.Nicerar> list) {
                    // The list is copied into an Object list so that both reaction kinds fit in
                    // mReactions.
                    showReactions(new ArrayList<Object>(list));
                }

                @Override
                public void onFailure(Exception e) {
                    showError(e);
                }
            };
            switch (mType) {
                case TYPE_VOICE:
                    Voice.Nicerar.load(getTargetId(), callback);
                    break;
                case TYPE_GROUP_POST:
                    GroupPost.Nicerar.load(getTargetId(), callback);
                    break;
                default:
                    Post.Nicerar.load(getTargetId(), callback);
                    break;
            }
        } else {
            Reactions.CommentLoadCallback callback = new Reactions.CommentLoadCallback() {
                @Override
                public void onSuccess(ArrayList<Reactions.Comment> list) {
                    showReactions(new ArrayList<Object>(list));
                }

                @Override
                public void onFailure(Exception e) {
                    showError(e);
                }
            };
            switch (mType) {
                case TYPE_VOICE:
                    Voice.Comment.load(getTargetId(), null, callback);
                    break;
                case TYPE_GROUP_POST:
                    GroupPost.Comment.load(getTargetId(), null, callback);
                    break;
                default:
                    Post.Comment.load(getTargetId(), null, callback);
                    break;
            }
        }
    }

    private void showReactions(ArrayList<Object> reactions) {
        // Load callbacks can arrive after the activity starts closing. The view update is then
        // skipped.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mReactions.clear();
        mReactions.addAll(reactions);
        mAdapter.notifyDataSetChanged();
        // The empty message is set on every load, using the text for the current mode.
        mEmptyTextView.setVisibility(mReactions.isEmpty() ? View.VISIBLE : View.GONE);
        mEmptyTextView.setText(mMode == MODE_NICERARS ? R.string.no_nicerars : R.string.no_comments);
    }

    private void showError(Exception e) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        UIHelper.showErrorDialog(e.getLocalizedMessage(), this);
    }

    private void sendComment() {
        String text = mCommentEditText.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.sending), this);
        // On success the input is cleared and the whole list reloads; on failure the text stays in
        // the field.
        ResultCallback callback = new ResultCallback(dialog) {
            @Override
            void onDone() {
                mCommentEditText.setText("");
                load();
            }
        };
        // Copies the current list as typed comments. The casts hold only in comment mode, the only
        // mode in which the input row is visible.
        ArrayList<Reactions.Comment> comments = new ArrayList<>();
        for (Object reaction : mReactions) {
            comments.add((Reactions.Comment) reaction);
        }
        // Each type's send method takes its own target class. The same callback object fits all
        // three because ResultCallback implements each type's callback interface.
        switch (mType) {
            case TYPE_VOICE:
                Voice.Comment.send(text, (Voice) mTarget, comments, callback);
                break;
            case TYPE_GROUP_POST:
                GroupPost.Comment.send(text, (GroupPost) mTarget, comments, callback);
                break;
            default:
                Post.Comment.send(text, (Post) mTarget, comments, callback);
                break;
        }
    }

    private void deleteComment(final Reactions.Comment comment) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_delete_comment)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.deleting), ReactionsActivity.this);
                        // After a delete, only the list reloads. Nothing else on this screen shows
                        // a count.
                        ResultCallback callback = new ResultCallback(dialog) {
                            @Override
                            void onDone() {
                                load();
                            }
                        };
                        // The comment is cast to the class of the target type. It must therefore
                        // have been loaded for the same type, which holds because load used the
                        // same mType.
                        switch (mType) {
                            case TYPE_VOICE:
                                Voice.Comment.delete((Voice.Comment) comment, callback);
                                break;
                            case TYPE_GROUP_POST:
                                GroupPost.Comment.delete((GroupPost.Comment) comment, callback);
                                break;
                            default:
                                Post.Comment.delete((Post.Comment) comment, callback);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * One callback object for the three owners' callback interfaces, which have the same shape.
     */
    private abstract class ResultCallback implements Post.Comment.NormalCallback, Voice.Comment.NormalCallback, GroupPost.NormalCallback {
        /**
         * Created before the request starts; dismissed in onSuccess or onFailure only when the
         * activity is not finishing.
         */
        private final ProgressDialog mDialog;

        ResultCallback(ProgressDialog dialog) {
            mDialog = dialog;
        }

        abstract void onDone();

        @Override
        public void onSuccess() {
            // A result that arrives while the activity is finishing is ignored, and onDone does
            // not run.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mDialog.dismiss();
            onDone();
        }

        @Override
        public void onFailure(Exception e) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            mDialog.dismiss();
            showError(e);
        }
    }

    /**
     * The user or restaurant a reaction comes from, as held by Reactions.getFrom().
     */
    static String getFromName(Object from) {
        // Any other value, including null, yields an empty name.
        if (from instanceof User) {
            return ((User) from).getUserName();
        } else if (from instanceof Restaurant) {
            return ((Restaurant) from).getName();
        }
        return "";
    }

    /**
     * Only a User author can be the current user's own; a Restaurant author or a logged-out viewer
     * always gives false. Authors are compared by object id, and a null id on the current user
     * gives false.
     */
    static boolean isMine(Object from) {
        User currentUser = User.getCurrentUser();
        return currentUser != null && from instanceof User
                && currentUser.getObjectId() != null
                && currentUser.getObjectId().equals(((User) from).getObjectId());
    }

    /**
     * Fills an R.layout.item_reaction row with a comment or a nicerar.
     */
    static void bindReactionView(View view, Object reaction) {
        // Any reaction that is not a Comment is cast to Nicerar, so only these two kinds may be
        // passed in. A comment shows its name, text and date, with the date hidden when null. A
        // nicerar shows only the name, taken from its author.
        ImageView imageView = view.findViewById(R.id.imageView_reaction_user);
        TextView nameTextView = view.findViewById(R.id.textView_reaction_name);
        TextView textTextView = view.findViewById(R.id.textView_reaction_text);
        TextView dateTextView = view.findViewById(R.id.textView_reaction_date);

        String imageUri;
        boolean circle;
        if (reaction instanceof Reactions.Comment) {
            Reactions.Comment comment = (Reactions.Comment) reaction;
            imageUri = comment.getImageUri();
            circle = comment.shouldDisplayImageAsCircle();
            nameTextView.setText(comment.getName());
            textTextView.setText(comment.getText());
            textTextView.setVisibility(View.VISIBLE);
            if (comment.getDate() != null) {
                dateTextView.setText(DateFormat.format("yyyy/MM/dd kk:mm", comment.getDate()));
                dateTextView.setVisibility(View.VISIBLE);
            } else {
                dateTextView.setVisibility(View.GONE);
            }
        } else {
            Reactions.Nicerar nicerar = (Reactions.Nicerar) reaction;
            imageUri = nicerar.getImageUri();
            circle = nicerar.shouldDisplayImageAsCircle();
            nameTextView.setText(getFromName(nicerar.getFrom()));
            textTextView.setVisibility(View.GONE);
            dateTextView.setVisibility(View.GONE);
        }

        // RecyclerView reuses rows, so the old bitmap is cleared first. Otherwise a reaction
        // without an image URI would keep the picture of the reaction bound before it.
        imageView.setImageBitmap(null);
        if (!TextUtils.isEmpty(imageUri)) {
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true);
            // Whether the image is round is decided by each reaction through
            // shouldDisplayImageAsCircle, not by its type.
            if (circle) {
                options.displayer(new CircleBitmapDisplayer());
            }
            ImageLoader.getInstance().displayImage(imageUri, imageView, options.build());
        }
    }

    private class ReactionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reaction, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough;
            // bindReactionView looks the child views up on every bind.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The listeners capture this position's reaction, so they are replaced on every bind.
            final Object reaction = mReactions.get(position);
            bindReactionView(holder.itemView, reaction);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFrom(v.getContext(), reaction instanceof Reactions.Comment
                            ? ((Reactions.Comment) reaction).getFrom() : ((Reactions.Nicerar) reaction).getFrom());
                }
            });
            // Own comments can be deleted with a long press.
            if (reaction instanceof Reactions.Comment && isMine(((Reactions.Comment) reaction).getFrom())) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        deleteComment((Reactions.Comment) reaction);
                        return true;
                    }
                });
            } else {
                // Recycled rows keep their old listeners. Without clearing, a long press on
                // someone else's comment or on a nicerar would open the delete dialog for the
                // comment bound to that row earlier.
                holder.itemView.setOnLongClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return mReactions.size();
        }
    }

    /**
     * Opens the page of the user or restaurant a reaction comes from.
     */
    static void openFrom(Context context, Object from) {
        // Anything other than a User or a Restaurant starts nothing. The target pages receive the
        // object under the "user" or "restaurant" extra key.
        if (from instanceof User) {
            Intent intent = new Intent(context, jp.belletro.ramendays.user.UserActivity.class);
            intent.putExtra("user", (User) from);
            context.startActivity(intent);
        } else if (from instanceof Restaurant) {
            Intent intent = new Intent(context, jp.belletro.ramendays.restaurant.RestaurantActivity.class);
            intent.putExtra("restaurant", (Restaurant) from);
            context.startActivity(intent);
        }
    }
}
