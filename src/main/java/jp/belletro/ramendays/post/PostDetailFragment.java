/*
 * Shows one post in full, reading the Post from the fragment arguments in onCreate and binding its
 * fields in onCreateView. Optional fields go through setTextOrHide, so empty values are hidden.
 * After binding, it checks whether the current user already nicerared the post, then loads the
 * nicerar count, the comment count and the comment list. Every asynchronous callback checks
 * getView() first, so results that arrive after the view is destroyed are dropped. Toggling a
 * nicerar, sending a comment and deleting a comment each end by reloading the count or the comment
 * list.
 */
package jp.belletro.ramendays.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.user.User;
import jp.belletro.ramendays.utils.UIHelper;

/**
 * One page of ScrollPostDetailActivity: a post with its photo, shop, menu, price, rating and
 * comment, its nicerars and its comments. Logged-in users can nicerar, comment and delete their
 * own comments.
 */
public class PostDetailFragment extends Fragment {
    /**
     * Bundle keys written by newInstance; onCreate reads the post back under ARG_POST.
     */
    private static final String ARG_POST = "post";
    private static final String ARG_POSITION = "position";

    /**
     * Read once in onCreate, before onCreateView runs, so the binding code and every click handler
     * use this same object.
     */
    private Post mPost;
    /**
     * Comments from the latest successful load, replaced as a whole on each load and handed to
     * Post.Comment.send with new comment text.
     */
    private final ArrayList<Reactions.Comment> mComments = new ArrayList<>();

    /**
     * Kept as fields because asynchronous callbacks and click handlers update these views after
     * onCreateView has returned.
     */
    private Button mNicerarButton;
    private TextView mNicerarCountTextView;
    private TextView mCommentCountTextView;
    private LinearLayout mCommentsLayout;
    private EditText mCommentEditText;

    /**
     * The post travels in the fragment arguments, so a fragment the framework recreates gets the
     * same post back in onCreate.
     */
    public static Fragment newInstance(Post post, int position) {
        PostDetailFragment fragment = new PostDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_POST, post);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set, so this fragment must be built
        // through newInstance.
        mPost = (Post) requireArguments().getSerializable(ARG_POST);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the displayImage calls below, which use the shared ImageLoader instance.
        UIHelper.setupImageLoaderIfNeeded(requireContext());
        View view = inflater.inflate(R.layout.fragment_post_detail, container, false);

        ImageView userImageView = view.findViewById(R.id.imageView_user);
        TextView userNameTextView = view.findViewById(R.id.textView_user_name);
        TextView dateTextView = view.findViewById(R.id.textView_date);
        ImageView postImageView = view.findViewById(R.id.imageView_post);
        TextView restaurantTextView = view.findViewById(R.id.textView_restaurant);
        TextView menuTextView = view.findViewById(R.id.textView_menu);
        TextView priceTextView = view.findViewById(R.id.textView_price);
        RatingBar ratingBar = view.findViewById(R.id.ratingBar);
        TextView commentTextView = view.findViewById(R.id.textView_comment);
        TextView privateCommentTextView = view.findViewById(R.id.textView_private_comment);
        mNicerarButton = view.findViewById(R.id.button_nicerar);
        mNicerarCountTextView = view.findViewById(R.id.textView_nicerar_count);
        mCommentCountTextView = view.findViewById(R.id.textView_comment_count);
        mCommentsLayout = view.findViewById(R.id.layout_comments);
        mCommentEditText = view.findViewById(R.id.editText_comment);

        // With no user, the name, the avatar and the tap handler on the user header are all
        // skipped.
        final User user = mPost.getUser();
        if (user != null) {
            userNameTextView.setText(user.getUserName());
            // The avatar is requested only for a non-empty URI. It is cached in memory and on disk
            // and drawn as a circle.
            if (!TextUtils.isEmpty(user.getImageUri())) {
                ImageLoader.getInstance().displayImage(user.getImageUri(), userImageView,
                        new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                                .displayer(new CircleBitmapDisplayer()).build());
            }
            // Tapping the user header opens that user's page through ReactionsActivity.openFrom,
            // which starts UserActivity for a User.
            view.findViewById(R.id.layout_user).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReactionsActivity.openFrom(requireContext(), user);
                }
            });
        }
        if (mPost.getEatenDate() != null) {
            dateTextView.setText(DateFormat.format("yyyy/MM/dd kk:mm", mPost.getEatenDate()));
        }
        if (mPost.getImageUrl() != null) {
            ImageLoader.getInstance().displayImage(mPost.getImageUrl(), postImageView,
                    new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build());
        }

        // The name can show without a Restaurant object; only a real Restaurant gets a tap
        // handler, so a text-only name is not clickable.
        setTextOrHide(restaurantTextView, mPost.getDisplayRestaurantName());
        if (mPost.getRestaurant() != null) {
            restaurantTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReactionsActivity.openFrom(requireContext(), mPost.getRestaurant());
                }
            });
        }
        setTextOrHide(menuTextView, mPost.getMenuName());
        // A price of zero or less counts as no price: null is passed and the view is hidden. A
        // price of 850 is instead formatted with price_format and shown.
        setTextOrHide(priceTextView, mPost.getPrice() > 0 ? getString(R.string.price_format, mPost.getPrice()) : null);
        ratingBar.setRating(mPost.getRating());
        // A rating of 0 hides the bar instead of showing empty stars.
        ratingBar.setVisibility(mPost.getRating() > 0 ? View.VISIBLE : View.GONE);
        setTextOrHide(commentTextView, mPost.getComment());

        // The private comment is shown to its author only.
        User currentUser = User.getCurrentUser();
        // A logged-out viewer or a user without an object id is never treated as the author.
        // Because equals is called on the current user's id, a null post user id also gives false.
        boolean isMyPost = currentUser != null && currentUser.getObjectId() != null
                && currentUser.getObjectId().equals(mPost.getUserId());
        setTextOrHide(privateCommentTextView, isMyPost ? mPost.getPrivateComment() : null);

        // Nicerars and comments need a logged-in user.
        boolean loggedIn = currentUser != null;
        // Hidden views cannot be tapped, so attaching the listeners below unconditionally still
        // limits nicerars and comments to logged-in users.
        mNicerarButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.layout_comment_input).setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        mNicerarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleNicerar();
            }
        });
        // Each count label opens ReactionsActivity on the matching list: MODE_NICERARS (11) or
        // MODE_COMMENTS (12).
        mNicerarCountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReactions(ReactionsActivity.MODE_NICERARS);
            }
        });
        mCommentCountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReactions(ReactionsActivity.MODE_COMMENTS);
            }
        });
        view.findViewById(R.id.button_send_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // The already-nicerared check runs only for a logged-in user. On failure nothing changes
        // and the button stays unselected.
        if (loggedIn) {
            Post.Nicerar.checkNicerared(mPost.getObjectId(), new Post.Nicerar.CheckCallback() {
                @Override
                public void onSuccess(boolean result) {
                    // After the view is destroyed the fields still point at the old views, so
                    // updating them would only change a dead layout.
                    if (getView() != null) {
                        mNicerarButton.setSelected(result);
                    }
                }

                @Override
                public void onFailure(Exception e) {
                }
            });
        }
        // Counts and comments load for every viewer, logged in or not.
        loadNicerarCount();
        loadComments();
        return view;
    }

    /**
     * Null and empty text are treated alike: the text is cleared and the view is GONE. For
     * example, a menu name of "" hides the menu line.
     */
    private static void setTextOrHide(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * The whole Post is sent together with TYPE_POST, because ReactionsActivity casts its target
     * according to that type.
     */
    private void showReactions(int mode) {
        Intent intent = new Intent(requireContext(), ReactionsActivity.class);
        intent.putExtra(ReactionsActivity.INTENT_EXTRA_POST, mPost);
        intent.putExtra(ReactionsActivity.INTENT_EXTRA_TYPE, ReactionsActivity.TYPE_POST);
        intent.putExtra(ReactionsActivity.INTENT_EXTRA_MODE, mode);
        startActivity(intent);
    }

    private void loadNicerarCount() {
        // On failure the label keeps whatever it showed before.
        Post.Nicerar.loadNicerarCount(mPost.getObjectId(), new Post.CountCallback() {
            @Override
            public void onSuccess(int value) {
                if (getView() != null) {
                    mNicerarCountTextView.setText(getString(R.string.nicerar_count, value));
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void toggleNicerar() {
        // The requested state is the opposite of the button's selected state. The button stays
        // disabled until the call returns, so a second tap cannot send the same toggle again.
        final boolean on = !mNicerarButton.isSelected();
        mNicerarButton.setEnabled(false);
        Post.Nicerar.nicerar(on, mPost.getObjectId(), new Post.Nicerar.NormalCallback() {
            @Override
            public void onSuccess() {
                if (getView() == null) {
                    return;
                }
                mNicerarButton.setEnabled(true);
                // The selection changes only on success, and the count is then fetched again. On
                // failure the button is only re-enabled and keeps its old state.
                mNicerarButton.setSelected(on);
                loadNicerarCount();
            }

            @Override
            public void onFailure(Exception e) {
                if (getView() == null) {
                    return;
                }
                mNicerarButton.setEnabled(true);
                UIHelper.showErrorDialog(e.getLocalizedMessage(), requireActivity());
            }
        });
    }

    private void loadComments() {
        // The count and the list are two independent requests, so either may finish first or fail
        // alone.
        Post.Comment.loadCommentCount(mPost.getObjectId(), new Post.CountCallback() {
            @Override
            public void onSuccess(int value) {
                if (getView() != null) {
                    mCommentCountTextView.setText(getString(R.string.comment_count, value));
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
        // Passes null as the second argument, the same way ReactionsActivity.load does.
        Post.Comment.load(mPost.getObjectId(), null, new Reactions.CommentLoadCallback() {
            @Override
            public void onSuccess(ArrayList<Reactions.Comment> list) {
                if (getView() == null) {
                    return;
                }
                // Every load rebuilds all rows from scratch. These are plain views in a
                // LinearLayout, not recycled, so each comment gets its own row.
                mComments.clear();
                mComments.addAll(list);
                mCommentsLayout.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (final Reactions.Comment comment : mComments) {
                    View row = inflater.inflate(R.layout.item_reaction, mCommentsLayout, false);
                    ReactionsActivity.bindReactionView(row, comment);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a row opens the author's user or restaurant page. openFrom
                            // ignores any other kind of author.
                            ReactionsActivity.openFrom(requireContext(), comment.getFrom());
                        }
                    });
                    // Own comments can be deleted with a long press.
                    if (ReactionsActivity.isMine(comment.getFrom())) {
                        row.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // The cast relies on Post.Comment.load delivering Post.Comment
                                // elements; any other Reactions.Comment would throw here.
                                deleteComment((Post.Comment) comment);
                                return true;
                            }
                        });
                    }
                    mCommentsLayout.addView(row);
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    private void sendComment() {
        String text = mCommentEditText.getText().toString().trim();
        // Text that is empty or only whitespace sends nothing and shows no progress dialog.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.sending), requireActivity());
        // The current comment list is passed along with the new text.
        Post.Comment.send(text, mPost, mComments, new Post.Comment.NormalCallback() {
            @Override
            public void onSuccess() {
                // The dialog is dismissed before the view check, so it closes even when the view
                // is already gone.
                dialog.dismiss();
                if (getView() == null) {
                    return;
                }
                // The input is cleared only on success, so text from a failed send stays for a
                // retry. The reload fetches both the count and the list.
                mCommentEditText.setText("");
                loadComments();
            }

            @Override
            public void onFailure(Exception e) {
                dialog.dismiss();
                if (getView() == null) {
                    return;
                }
                UIHelper.showErrorDialog(e.getLocalizedMessage(), requireActivity());
            }
        });
    }

    private void deleteComment(final Post.Comment comment) {
        // Cancel does nothing. Confirming deletes the comment, then reloads both the comment count
        // and the list.
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.confirm_delete_comment)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final ProgressDialog dialog = UIHelper.showProgressDialog(getString(R.string.deleting), requireActivity());
                        Post.Comment.delete(comment, new Post.Comment.NormalCallback() {
                            @Override
                            public void onSuccess() {
                                dialog.dismiss();
                                if (getView() != null) {
                                    loadComments();
                                }
                            }

                            @Override
                            public void onFailure(Exception e) {
                                dialog.dismiss();
                                if (getView() != null) {
                                    UIHelper.showErrorDialog(e.getLocalizedMessage(), requireActivity());
                                }
                            }
                        });
                    }
                })
                .show();
    }
}
