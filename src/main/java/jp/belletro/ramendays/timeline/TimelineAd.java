package jp.belletro.ramendays.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.Serializable;
import java.util.Date;

import jp.belletro.ramendays.R;

/**
 * A native ad slot of the posts timeline. It is placed between posts and carries the create date
 * of the post before it. The ad itself is loaded when the slot is first shown; the loaded ad is
 * kept in memory only (transient), as the timeline list also goes through Gson and Bundles.
 */
public class TimelineAd implements Serializable {

    private final Date createDate;
    transient NativeAd mLoadedAd;
    private transient boolean mIsLoading = false;
    private transient ViewHolder mBoundHolder;

    public TimelineAd(Date createDate) {
        this.createDate = createDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public NativeAd getLoadedAd() {
        return mLoadedAd;
    }

    public static View inflateContentView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_ad, parent, false);
    }

    /**
     * Starts loading the native ad once; the holder showing this slot then gets it.
     */
    private void loadIfNeeded(View view) {
        if (mLoadedAd != null || mIsLoading) {
            return;
        }
        mIsLoading = true;
        AdLoader adLoader = new AdLoader.Builder(view.getContext(), view.getContext().getString(R.string.native_ad_unit_id_timeline))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        mIsLoading = false;
                        mLoadedAd = nativeAd;
                        if (mBoundHolder != null) {
                            mBoundHolder.configure(TimelineAd.this);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // The slot stays empty; a later bind tries again.
                        mIsLoading = false;
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mHeadlineTextView;
        private final TextView mBodyTextView;
        private final TextView mCallToActionTextView;
        private TimelineAd mAd;

        public ViewHolder(View view) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.imageView_adImage);
            mHeadlineTextView = (TextView) view.findViewById(R.id.textView_adHeadline);
            mBodyTextView = (TextView) view.findViewById(R.id.textView_adBody);
            mCallToActionTextView = (TextView) view.findViewById(R.id.textView_adCallToAction);
        }

        public void configure(TimelineAd ad) {
            clearAd();
            mAd = ad;
            ad.mBoundHolder = this;
            NativeAd nativeAd = ad.mLoadedAd;
            if (nativeAd == null) {
                ad.loadIfNeeded(itemView);
                return;
            }
            mHeadlineTextView.setText(nativeAd.getHeadline());
            mBodyTextView.setText(nativeAd.getBody());
            mCallToActionTextView.setText(nativeAd.getCallToAction());
            if (nativeAd.getImages() != null && !nativeAd.getImages().isEmpty()) {
                mImageView.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
            }
        }

        public void clearAd() {
            if (mAd != null && mAd.mBoundHolder == this) {
                mAd.mBoundHolder = null;
            }
            mAd = null;
            mImageView.setImageDrawable(null);
            mHeadlineTextView.setText(null);
            mBodyTextView.setText(null);
            mCallToActionTextView.setText(null);
        }
    }
}
