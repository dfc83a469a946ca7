/*
 * Shows one web page in a WebView under a toolbar that follows the page title and, optionally, its
 * URL, with back, forward and open-in-browser menu items. Callers set it up only through Builder,
 * which writes intent extras; onCreate and onCreateOptionsMenu read those extras back with their
 * own defaults, so any option left unset falls back to the default there. Each finished page load
 * calls invalidateOptionsMenu so onPrepareOptionsMenu re-checks the back and forward history, and
 * the back key walks that history before closing the screen.
 */
package jp.belletro.ramendays;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Shows one web page inside the app with a toolbar: page title, optional URL, back / forward
 * and an overflow menu to open the page in the browser. Started through {@link Builder}.
 */
public class WebViewActivity extends AppCompatActivity {

    /**
     * Keys shared by Builder, which writes them, and onCreate and onCreateOptionsMenu, which read
     * them; changing a key on one side only makes the reader fall back to its default.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE_COLOR_RES = "titleColorRes";
    private static final String EXTRA_ICON_COLOR_RES = "iconDefaultColorRes";
    private static final String EXTRA_SHOW_URL = "showUrl";
    private static final String EXTRA_SHOW_ICON_BACK = "showIconBack";
    private static final String EXTRA_SHOW_ICON_FORWARD = "showIconForward";
    private static final String EXTRA_SHOW_ICON_MENU = "showIconMenu";
    private static final String EXTRA_ZOOM_CONTROLS = "webViewDisplayZoomControls";
    private static final String EXTRA_TOOLBAR_SCROLL_FLAGS = "toolbarScrollFlags";
    private static final String EXTRA_WIDE_VIEW_PORT = "webViewUseWideViewPort";
    private static final String EXTRA_OVERVIEW_MODE = "webViewLoadWithOverviewMode";

    /**
     * Collects the options into one intent; each setter returns the builder for chaining and
     * show(url) ends the chain. Unset options take the readers' defaults: URL and all three menu
     * items shown, zoom buttons, wide viewport and overview mode off, no tint, toolbar fixed.
     */
    public static class Builder {
        private final Context mContext;
        private final Intent mIntent;

        public Builder(Context context) {
            mContext = context;
            mIntent = new Intent(context, WebViewActivity.class);
        }

        public Builder titleColorRes(int colorRes) {
            mIntent.putExtra(EXTRA_TITLE_COLOR_RES, colorRes);
            return this;
        }

        public Builder iconDefaultColorRes(int colorRes) {
            mIntent.putExtra(EXTRA_ICON_COLOR_RES, colorRes);
            return this;
        }

        public Builder showUrl(boolean show) {
            mIntent.putExtra(EXTRA_SHOW_URL, show);
            return this;
        }

        public Builder showIconBack(boolean show) {
            mIntent.putExtra(EXTRA_SHOW_ICON_BACK, show);
            return this;
        }

        public Builder showIconForward(boolean show) {
            mIntent.putExtra(EXTRA_SHOW_ICON_FORWARD, show);
            return this;
        }

        public Builder showIconMenu(boolean show) {
            mIntent.putExtra(EXTRA_SHOW_ICON_MENU, show);
            return this;
        }

        public Builder webViewDisplayZoomControls(boolean display) {
            mIntent.putExtra(EXTRA_ZOOM_CONTROLS, display);
            return this;
        }

        /** 0 keeps the toolbar in place; any other value hides it while the page scrolls down. */
        public Builder toolbarScrollFlags(int flags) {
            mIntent.putExtra(EXTRA_TOOLBAR_SCROLL_FLAGS, flags);
            return this;
        }

        public Builder webViewUseWideViewPort(boolean use) {
            mIntent.putExtra(EXTRA_WIDE_VIEW_PORT, use);
            return this;
        }

        public Builder webViewLoadWithOverviewMode(boolean overview) {
            mIntent.putExtra(EXTRA_OVERVIEW_MODE, overview);
            return this;
        }

        public void show(String url) {
            mIntent.putExtra(EXTRA_URL, url);
            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs FLAG_ACTIVITY_NEW_TASK or startActivity throws.
            if (!(mContext instanceof android.app.Activity)) {
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(mIntent);
        }
    }

    private WebView mWebView;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Intent intent = getIntent();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // 0 means no colour was given, so the toolbar keeps its theme colours; otherwise title and
        // subtitle share the one colour.
        int titleColorRes = intent.getIntExtra(EXTRA_TITLE_COLOR_RES, 0);
        if (titleColorRes != 0) {
            mToolbar.setTitleTextColor(ContextCompat.getColor(this, titleColorRes));
            mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, titleColorRes));
        }

        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pinch zoom is always on; the extra below only decides whether the on-screen zoom buttons
        // are drawn.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(intent.getBooleanExtra(EXTRA_ZOOM_CONTROLS, false));
        settings.setUseWideViewPort(intent.getBooleanExtra(EXTRA_WIDE_VIEW_PORT, false));
        settings.setLoadWithOverviewMode(intent.getBooleanExtra(EXTRA_OVERVIEW_MODE, false));

        // Defaults to true, so the URL appears in the subtitle unless the caller turns it off;
        // final so the client below can read it.
        final boolean showUrl = intent.getBooleanExtra(EXTRA_SHOW_URL, true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (showUrl) {
                    mToolbar.setSubtitle(url);
                }
                // Rebuilds the menu state so onPrepareOptionsMenu re-reads canGoBack and
                // canGoForward after each navigation.
                invalidateOptionsMenu();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });

        if (intent.getIntExtra(EXTRA_TOOLBAR_SCROLL_FLAGS, 0) != 0) {
            mWebView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Hidden while scrolling down below the top, shown on any upward scroll or at
                    // the top: old 100 to new 150 hides it, old 150 to new 120 shows it, and
                    // reaching 0 always shows it.
                    mToolbar.setVisibility(scrollY > oldScrollY && scrollY > 0 ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Blank until onReceivedTitle supplies the page title, so the activity label does not show
        // in between.
        setTitle("");
        String url = intent.getStringExtra(EXTRA_URL);
        if (showUrl) {
            // Shows the requested URL at once; onPageFinished later replaces it with the URL the
            // page actually finished on, for example after a redirect.
            mToolbar.setSubtitle(url);
        }
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        Intent intent = getIntent();
        // Visibility is fixed from the extras when the menu is built; whether back and forward are
        // enabled is updated separately in onPrepareOptionsMenu.
        menu.findItem(R.id.action_web_back).setVisible(intent.getBooleanExtra(EXTRA_SHOW_ICON_BACK, true));
        menu.findItem(R.id.action_web_forward).setVisible(intent.getBooleanExtra(EXTRA_SHOW_ICON_FORWARD, true));
        menu.findItem(R.id.action_web_open_browser).setVisible(intent.getBooleanExtra(EXTRA_SHOW_ICON_MENU, true));
        int iconColorRes = intent.getIntExtra(EXTRA_ICON_COLOR_RES, 0);
        if (iconColorRes != 0) {
            int color = ContextCompat.getColor(this, iconColorRes);
            // Both icons may be absent, for example when the toolbar has no overflow items, so
            // each is tinted only when present.
            if (mToolbar.getNavigationIcon() != null) {
                mToolbar.getNavigationIcon().setTint(color);
            }
            if (mToolbar.getOverflowIcon() != null) {
                mToolbar.getOverflowIcon().setTint(color);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Greys out back or forward when the page history has nowhere to go in that direction.
        menu.findItem(R.id.action_web_back).setEnabled(mWebView.canGoBack());
        menu.findItem(R.id.action_web_forward).setEnabled(mWebView.canGoForward());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow closes the screen at once, unlike the back key, which steps back
            // through the page history first.
            finish();
            return true;
        } else if (id == R.id.action_web_back) {
            mWebView.goBack();
            return true;
        } else if (id == R.id.action_web_forward) {
            mWebView.goForward();
            return true;
        } else if (id == R.id.action_web_open_browser) {
            // getUrl() is null before any page has loaded; the URL from the intent is opened
            // instead.
            String url = mWebView.getUrl() != null ? mWebView.getUrl() : getIntent().getStringExtra(EXTRA_URL);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
