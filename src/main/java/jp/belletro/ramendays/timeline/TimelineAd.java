package jp.belletro.ramendays.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;

import java.io.Serializable;
import java.util.Date;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;

/**
 * A native ad slot of the posts timeline. It is placed between posts and carries the create date
 * of the post before it. The ad itself is loaded when the slot is first shown; the loaded ad is
 * kept in memory only (transient), as the timeline list also goes through Gson and Bundles.
 */
public class TimelineAd implements Serializable {

    private final Date createDate;
    transient NativeAd mLoadedAd;
    private transient boolean mIsLoading = false;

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
     * Asks AdClient once for a native ad; when it has loaded, the timeline rebinds the first
     * visible slot without one, which then takes it.
     */
    private void loadIfNeeded(View view) {
        if (!mIsLoading) {
            mIsLoading = true;
            RamenDays.getInstance().getAdClient().loadNativeAd(view.getContext().getString(R.string.native_ad_unit_id_timeline));
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final TextView mHeadlineTextView;
        private final TextView mBodyTextView;
        private final TextView mCallToActionTextView;

        public ViewHolder(View view) {
            super(view);
            mImageView = view.findViewById(R.id.imageView_adImage);
            mHeadlineTextView = view.findViewById(R.id.textView_adHeadline);
            mBodyTextView = view.findViewById(R.id.textView_adBody);
            mCallToActionTextView = view.findViewById(R.id.textView_adCallToAction);
        }

        public void configure(TimelineAd ad) {
            clearAd();
            if (ad.mLoadedAd == null) {
                ad.mLoadedAd = RamenDays.getInstance().getAdClient().takeLoadedNativeAd();
            }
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
            mImageView.setImageDrawable(null);
            mHeadlineTextView.setText(null);
            mBodyTextView.setText(null);
            mCallToActionTextView.setText(null);
        }
    }
}
