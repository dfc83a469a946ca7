/*
 * Lists the voices for one restaurant through VoicesRecyclerViewAdapter. It loads the first page
 * when the view is created and later pages when the adapter calls onLoadMore. Voice.load results
 * go to setVoices for the first page and to addVoices for later pages, depending on whether a date
 * was passed. The fragment is the adapter's event listener only from onResume to onStop. In that
 * window it turns row events into other screens: the image gallery, the reactions screen, the
 * tweet composer, a web view, the dialer or a mail app.
 */
package jp.belletro.ramendays.restaurant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity;
import com.etiennelawlor.imagegallery.library.adapters.FullScreenImageGalleryAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.post.ReactionsActivity;
import jp.belletro.ramendays.utils.UIHelper;

public class RestaurantVoiceFragment extends Fragment
        implements VoicesRecyclerViewAdapter.OnEventListener, FullScreenImageGalleryAdapter.FullScreenImageLoader {

    private static final String ARG_RESTAURANT = "restaurant";

    private RecyclerView mRecyclerView;
    private VoicesRecyclerViewAdapter mAdapter;
    private Restaurant mRestaurant;

    public static RestaurantVoiceFragment newInstance(Restaurant restaurant) {
        RestaurantVoiceFragment fragment = new RestaurantVoiceFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RESTAURANT, restaurant);
        fragment.setArguments(args);
        return fragment;
    }

    public RestaurantVoiceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_restaurant_voice, container, false);

        mRestaurant = (Restaurant) getArguments().getSerializable(ARG_RESTAURANT);

        // The adapter is given the restaurant's object ID; SingleVoiceActivity passes null here
        // instead.
        mAdapter = new VoicesRecyclerViewAdapter(mRestaurant.getObjectId());
        mRecyclerView = v.findViewById(R.id.recyclerView);
        mRecyclerView.setAdapter(mAdapter);

        UIHelper.setupImageLoaderIfNeeded(getActivity());

        // A null date asks for the first page, which the callback installs with setVoices.
        loadVoices(null);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached on every resume and detached in onStop, so the fragment handles
        // adapter events only while it is started. Reactions are reloaded each time the screen
        // comes back, for example after returning from ReactionsActivity.
        mAdapter.setOnEventListener(this);
        mAdapter.reloadReactions(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdapter.setOnEventListener(null);
    }

    /**
     * maxDate is null for the first page, or the loggedAt value the adapter passes to onLoadMore
     * for later pages.
     */
    private void loadVoices(final Date maxDate) {
        Voice.load(mRestaurant.getObjectId(), maxDate, new Voice.LoadCallback() {
            @Override
            public void onSuccess(ArrayList<Voice> voices) {
                // Results that arrive after the fragment has left its activity are dropped.
                if (isDetached() || getActivity() == null) {
                    return;
                }

                // Later pages are appended to the list; the first page replaces it.
                if (maxDate != null) {
                    mAdapter.addVoices(voices);
                } else {
                    mAdapter.setVoices(voices);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (isDetached() || getActivity() == null) {
                    return;
                }

                // On failure, the adapter is only told to finish loading with an error; no dialog
                // is shown from here.
                mAdapter.finishLoadingWithError();
            }
        });
    }

    /* VoicesRecyclerViewAdapter.OnEventListener */

    @Override
    public void onItemRestaurantClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
    }

    /**
     * Registers this fragment as the gallery's loader, then opens a one-image gallery at position
     * 0.
     */
    @Override
    public void onItemImageClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice, String imageUrl) {
        FullScreenImageGalleryActivity.setFullScreenImageLoader(this);
        Intent intent = new Intent(getActivity(), FullScreenImageGalleryActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("KEY_IMAGES", new ArrayList<>(Arrays.asList(imageUrl)));
        bundle.putInt("KEY_POSITION", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens the reactions screen for this voice in MODE_NICERARS. onItemCommentClick is the same
     * except that it uses MODE_COMMENTS.
     */
    @Override
    public void onItemNicerarClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        Intent intent = new Intent(getActivity(), ReactionsActivity.class);
        intent.putExtra("post", voice);
        intent.putExtra("type", ReactionsActivity.TYPE_VOICE);
        intent.putExtra("mode", ReactionsActivity.MODE_NICERARS);
        startActivity(intent);
    }

    @Override
    public void onItemCommentClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        Intent intent = new Intent(getActivity(), ReactionsActivity.class);
        intent.putExtra("post", voice);
        intent.putExtra("type", ReactionsActivity.TYPE_VOICE);
        intent.putExtra("mode", ReactionsActivity.MODE_COMMENTS);
        startActivity(intent);
    }

    @Override
    public void onItemTweetClick(VoicesRecyclerViewAdapter adapter, int position, Voice voice) {
        // Opens the tweet composer pre-filled with the voice's share text.
        new TweetComposer.Builder(getActivity())
                .text(voice.getShareContentString())
                .show();
    }

    @Override
    public void onLinkClick(VoicesRecyclerViewAdapter adapter, String link) {
        UIHelper.showWebView(link, getActivity());
    }

    @Override
    public void onPhoneNumberClick(VoicesRecyclerViewAdapter adapter, String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onMailAddressClick(VoicesRecyclerViewAdapter adapter, String mailAddress) {
        String[] array = {mailAddress};
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps. The recipient goes
        // in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, array);
        startActivity(intent);
    }

    @Override
    public void onLoadMore(VoicesRecyclerViewAdapter adapter, Date loggedAt) {
        // The adapter's loggedAt becomes maxDate, so the callback appends the results.
        loadVoices(loggedAt);
    }

    @Override
    public void onError(VoicesRecyclerViewAdapter adapter, Exception e) {
        // show error dialog
        UIHelper.showErrorDialog(e.getLocalizedMessage(), getActivity());
    }

    /* FullScreenImageGalleryAdapter.FullScreenImageLoader */

    @Override
    public void loadFullScreenImage(ImageView iv, String imageUrl, int width, LinearLayout bgLinearLayout) {
        // Called by the gallery. Width and background are not used; the full image is loaded into
        // the view.
        ImageLoader.getInstance().displayImage(imageUrl, iv);
    }
}
