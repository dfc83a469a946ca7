/*
 * Static helpers for screens: one-time image loader setup, window width, progress and alert
 * dialogs, and opening fixed help pages in the app's web view screen. The error dialog goes
 * through showAlertDialog, and the FAQ, EULA and post-rules helpers go through showWebView. No
 * state is kept here besides the image loader singleton's own init flag.
 */
package jp.belletro.ramendays.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.WebViewActivity;

public class UIHelper {

    /**
     * Fixed help page addresses; each carries a query flag marking the request as coming from the
     * Android app.
     */
    private static final String URL_FAQ = "https://ramendays.example/faq?android=true";
    private static final String URL_EULA = "https://ramendays.example/eula?android=true";
    private static final String URL_POST_RULES = "https://ramendays.example/post-rules?android=true";

    /** Initialises Universal Image Loader once per process, with memory and disk caches. */
    public static void setupImageLoaderIfNeeded(Context context) {
        // The isInited guard turns repeated calls into no-ops, so any screen may call this before
        // displaying images.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The application context is passed so the process-wide loader keeps no reference to the
        // calling activity.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /** The window width in pixels. */
    public static int getWindowWidth(Context context) {
        // Read from the resources' display metrics, not from any view's measured size.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Shows a spinner dialog that the user cannot cancel; the caller dismisses it. */
    public static ProgressDialog showProgressDialog(String message, Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Shows an error alert; an empty message shows the generic error text. */
    public static void showErrorDialog(String message, Context context) {
        // A null context or an activity already finishing gets no dialog, since there is no live
        // window to show it over.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        // Example: a null or "" message both show the generic error text under the error title.
        showAlertDialog(context.getString(R.string.error),
                TextUtils.isEmpty(message) ? context.getString(R.string.error_occurred) : message, context);
    }

    public static void showAlertDialog(String title, String message, Context context) {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Opens the url in the app's web view screen. */
    public static void showWebView(String url, Context context) {
        new WebViewActivity.Builder(context).show(url);
    }

    public static void showFAQ(Activity activity) {
        showWebView(URL_FAQ, activity);
    }

    public static void showEULA(Activity activity) {
        showWebView(URL_EULA, activity);
    }

    public static void showPostRules(Activity activity) {
        showWebView(URL_POST_RULES, activity);
    }
}
