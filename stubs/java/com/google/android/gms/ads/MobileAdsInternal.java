// Stand-in for the Google Mobile Ads SDK (not part of its API): shared plumbing of the
// stand-in ads. Results are delivered on the main thread, as the SDK does, and a full-screen
// ad is a plain overlay added to the activity's window with a close button.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class MobileAdsInternal {
    public static final String DOMAIN = "com.google.android.gms.ads";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MobileAdsInternal() {}

    public interface CallbackSource {
        FullScreenContentCallback currentCallback();
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static boolean isValidAdUnitId(String adUnitId) {
        return !TextUtils.isEmpty(adUnitId) && !TextUtils.isEmpty(adUnitId.trim());
    }

    public static LoadAdError invalidAdUnitError() {
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID.", DOMAIN);
    }

    public static LoadAdError noFillError() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", DOMAIN);
    }

    /**
     * Shows a placeholder full-screen ad over the activity. Returns false (after reporting the
     * failure) when it cannot be shown.
     */
    public static boolean showFullScreen(final Activity activity, String label, final CallbackSource source) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || activity.getWindow() == null || !(activity.getWindow().getDecorView() instanceof ViewGroup)) {
            FullScreenContentCallback cb = source.currentCallback();
            if (cb != null) {
                cb.onAdFailedToShowFullScreenContent(new AdError(0, "The activity is not available to show the ad.", DOMAIN));
            }
            return false;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.argb(235, 40, 40, 40));
        overlay.setClickable(true);

        TextView body = new TextView(activity);
        body.setText(label);
        body.setTextColor(Color.WHITE);
        body.setTextSize(20);
        body.setGravity(Gravity.CENTER);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullScreenContentCallback cb = source.currentCallback();
                if (cb != null) cb.onAdClicked();
            }
        });
        overlay.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button close = new Button(activity);
        close.setText("×");
        close.setContentDescription("close ad");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decor.removeView(overlay);
                FullScreenContentCallback cb = source.currentCallback();
                if (cb != null) cb.onAdDismissedFullScreenContent();
            }
        });
        overlay.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // The overlay is added to the calling activity's own window, so that activity is not
        // paused while the ad shows; the real SDK shows full-screen ads in a separate activity of
        // its own, and starting it pauses the caller.
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FullScreenContentCallback cb = source.currentCallback();
        if (cb != null) {
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
        }
        return true;
    }
}
