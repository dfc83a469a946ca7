package jp.belletro.ramendays.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.timeline.TimelineAd;

/**
 * A page of ScrollPostDetailActivity holding one native ad of the timeline, shown with the same
 * content view the timeline uses.
 */
public class PostAdFragment extends Fragment {
    /**
     * The ad is held in memory only. A page rebuilt from saved state has none and stays empty.
     */
    private TimelineAd mAd;

    public static Fragment createInstance(TimelineAd ad) {
        PostAdFragment fragment = new PostAdFragment();
        fragment.mAd = ad;
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        if (mAd == null) {
            return frame;
        }
        View adView = TimelineAd.inflateContentView(frame);
        frame.addView(adView);
        new TimelineAd.ViewHolder(adView).configure(mAd);
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RamenDays.getInstance().getAdClient().clickNativeAd(mAd);
            }
        });
        RamenDays.getInstance().getAdClient().recordNativeAdImpression(mAd);
        return frame;
    }
}
