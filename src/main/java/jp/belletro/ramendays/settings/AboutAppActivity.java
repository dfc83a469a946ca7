/*
 * Shows the app's "about" screen. The activity hosts a preference fragment built from the
 * about_app XML, gives the toolbar a back action, and records a screen view on every resume. The
 * fragment registers itself as the click listener for its entries. Its single onPreferenceClick
 * switch picks an action by key: help pages, a feedback email, web pages, social apps, the store
 * page or a licence list. RamenDays' isExternalLinkEnabled flag decides whether the Twitter entry
 * and the clearCategory group stay on screen, and whether clicks inside the licence list are
 * swallowed. Where no app may handle an intent, ActivityNotFoundException is caught.
 */
package jp.belletro.ramendays.settings;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;
import com.mikepenz.aboutlibraries.LibsConfiguration;
import com.mikepenz.aboutlibraries.entity.Library;

import jp.belletro.ramendays.R;
import jp.belletro.ramendays.RamenDays;
import jp.belletro.ramendays.WebViewActivity;
import jp.belletro.ramendays.utils.AnalyticsHelper;
import jp.belletro.ramendays.utils.UIHelper;

public class AboutAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_app);
        // replace, rather than add, swaps out whatever the container holds for a new fragment, so
        // each onCreate leaves one PreferenceFragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container
                , new PreferenceFragment()).commit();
        // The activity_about_app layout must contain a Toolbar with this id, otherwise the next
        // line throws a NullPointerException.
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        // The toolbar's navigation icon runs the same path as the system back button, so it closes
        // this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs in onResume instead of onCreate, so coming back from the email app, a browser
        // or the licence screen logs another view.
        AnalyticsHelper.recordScreen(this, "このアプリについて");
    }

    /**
     * The fragment is a static nested class so the framework can recreate it through its
     * no-argument constructor without an outer activity instance.
     */
    public static class PreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

        /**
         * Each key must match an android:key in R.xml.about_app. findPreference returns null for
         * an unknown key, which makes the listener calls below throw. The constants are
         * compile-time strings so the switch in onPreferenceClick can use them as case labels.
         */
        private static final String KEY_FAQ = "faq";
        private static final String KEY_FEEDBACK = "feedback";
        private static final String KEY_EULA_AU = "eula_au";
        private static final String KEY_EULA = "eula";
        private static final String KEY_POST_RULES = "post_rules";
        private static final String KEY_CLEAR_WEB = "clearWeb";
        private static final String KEY_TWITTER = "twitter";
        private static final String KEY_REVIEW = "review";
        private static final String KEY_FB = "facebook";
        private static final String KEY_LICENCES = "licences";
        private static final String KEY_CLEAR_COPYRIGHT = "copyright";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            // The XML must be inflated into the preference screen before any findPreference call
            // below, or every lookup returns null.
            addPreferencesFromResource(R.xml.about_app);

            findPreference(KEY_FAQ).setOnPreferenceClickListener(this);
            findPreference(KEY_FEEDBACK).setOnPreferenceClickListener(this);
            findPreference(KEY_EULA_AU).setOnPreferenceClickListener(this);
            findPreference(KEY_EULA).setOnPreferenceClickListener(this);
            findPreference(KEY_POST_RULES).setOnPreferenceClickListener(this);
            findPreference(KEY_LICENCES).setOnPreferenceClickListener(this);

            // バージョン
            findPreference(KEY_CLEAR_COPYRIGHT).setSummary(RamenDays.getInstance().getVersionName());

            // 外部リンク
            PreferenceCategory topCategory = findPreference("topCategory");
            // The categories are looked up by literal keys that are not part of the constant set.
            // Both keys must exist in the XML, because topCategory is used in either branch and
            // again after it.
            PreferenceCategory clearCategory = findPreference("clearCategory");
            // When links are enabled, the three social and store entries get this fragment as
            // their listener. Otherwise the Twitter entry is dropped from topCategory and the
            // whole clearCategory group is taken off the screen.
            if (RamenDays.getInstance().isExternalLinkEnabled()) {
                findPreference(KEY_TWITTER).setOnPreferenceClickListener(this);
                findPreference(KEY_REVIEW).setOnPreferenceClickListener(this);
                findPreference(KEY_FB).setOnPreferenceClickListener(this);
            }
            else {
                topCategory.removePreference(findPreference(KEY_TWITTER));
                getPreferenceScreen().removePreference(clearCategory);
            }

            // 非表示
            topCategory.removePreference(findPreference(KEY_EULA_AU));

        }

        /**
         * Returns true when the click was handled. It returns false for an unmatched key, or for
         * clearWeb while links are enabled, which lets the preference's own default click handling
         * run.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // getKey() is never null here, because every registered preference was found by its
            // key. A null key would make the String switch throw.
            switch (preference.getKey()) {
                case KEY_FAQ:{
                    UIHelper.showFAQ(getActivity());
                    return true;
                }
                case KEY_FEEDBACK: {
                    // 宛先を指定し、デバイス名やバージョンも本文に含める
                    String[] TO = {getString(R.string.info_email)};
                    // ACTION_SENDTO with a bare mailto: URI resolves only to email apps. The
                    // recipient is passed as an array in EXTRA_EMAIL, as that extra requires.
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse("mailto:"));
                    i.putExtra(Intent.EXTRA_EMAIL, TO);
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                    // The feedback_body format string takes three arguments in this order:
                    // manufacturer and model joined by a space, the OS release, then the app
                    // version.
                    String body = getString(R.string.feedback_body
                            , Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE, RamenDays.getInstance().getVersionName());
                    i.putExtra(Intent.EXTRA_TEXT, body);

                    // A device with no email app can't take it; the user is told so.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // The error text includes the recipient address, so the user can still
                        // write to it by hand.
                        UIHelper.showErrorDialog(getString(R.string.no_email_app, TO[0]), getActivity());
                    }
                    return true;
                }
                case KEY_EULA_AU: {
                    String eula = "https://ramendays.example/eula-au?android=true";
                    WebViewActivity.Builder builder = new WebViewActivity.Builder(getActivity());
                    // Sets up the in-app web viewer with a white title and icons. It hides the URL
                    // and the back, forward and menu icons, turns off zoom controls, and uses a
                    // wide viewport with overview mode so the page fits the screen width.
                    builder.titleColorRes(android.R.color.white)
                                         .iconDefaultColorRes(android.R.color.white)
                                         .showUrl(false)
                                         .showIconBack(false)
                                         .showIconForward(false)
                                         .showIconMenu(false)
                                         .webViewDisplayZoomControls(false)
                                         .toolbarScrollFlags(0)
                                         .webViewUseWideViewPort(true)
                                         .webViewLoadWithOverviewMode(true)
                                         .show(eula);

                    return true;
                }
                case KEY_EULA: {
                    UIHelper.showEULA(getActivity());
                    return true;
                }
                case KEY_POST_RULES: {
                    // requireActivity throws IllegalStateException if the fragment is detached,
                    // where the other cases would pass a null activity on.
                    UIHelper.showPostRules(requireActivity());
                    return true;
                }
                case KEY_CLEAR_WEB: {
                    // The confirmation dialog is shown only while external links are disabled.
                    // When they are enabled, this returns false and leaves the click to the
                    // default handling.
                    if (RamenDays.getInstance().isExternalLinkEnabled()) {
                        return false;
                    }
                    else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.confirm_open_external_link_title)
                                .setMessage(R.string.confirm_open_external_link_desc)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The site address comes from resources. It is opened only
                                        // after the user taps OK, and cancelling does nothing.
                                        Uri uri = Uri.parse(getString(R.string.website_url));
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();

                        // Both branches return, so control never falls through into the Twitter
                        // case. Removing either return would also open Twitter.
                        return true;
                    }
                }
                case KEY_TWITTER: {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("twitter://user?screen_name=" + getString(R.string.twitter_screen_name)));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // NG時fallback
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(getString(R.string.twitter_url)));
                        // This second startActivity has no catch of its own, so it relies on some
                        // app handling an http(s) view intent.
                        startActivity(intent2);
                    }

                    return true;
                }
                case KEY_REVIEW: {
                    // The store page is built from this app's package id. ACTION_VIEW lets either
                    // a store app or a browser open it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.belletro.ramendays"));
                    startActivity(intent);
                    return true;
                }
                case KEY_FB: {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("fb://page/" + getString(R.string.facebook_page_id)));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // NG時fallback
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(getString(R.string.facebook_url)));
                        startActivity(intent2);
                    }

                    return true;
                }
                case KEY_LICENCES: {
                    // A null listener leaves the licence screen's own click behaviour in place.
                    // With links disabled, the listener below returns true from every callback, so
                    // no click can open an external page.
                    LibsConfiguration.LibsListener listener = null;
                    if (!RamenDays.getInstance().isExternalLinkEnabled()) {
                        // 外部リンク無効時はクリックをすべて消費する
                        listener = new LibsConfiguration.LibsListener() {
                            @Override
                            public void onIconClicked(View v) {
                            }

                            @Override
                            public boolean onLibraryAuthorClicked(View v, Library library) {
                                return true;
                            }

                            @Override
                            public boolean onLibraryAuthorLongClicked(View v, Library library) {
                                return true;
                            }

                            @Override
                            public boolean onLibraryContentClicked(View v, Library library) {
                                return true;
                            }

                            @Override
                            public boolean onLibraryContentLongClicked(View v, Library library) {
                                return true;
                            }

                            @Override
                            public boolean onLibraryBottomClicked(View v, Library library) {
                                return true;
                            }

                            @Override
                            public boolean onLibraryBottomLongClicked(View v, Library library) {
                                return true;
                            }

                            @Override
                            public boolean onExtraClicked(View v, Libs.SpecialButton specialButton) {
                                return true;
                            }

                            @Override
                            public boolean onIconLongClicked(View v) {
                                return true;
                            }
                        };
                    }
                    // Starts the licence list activity with a light style and a dark toolbar,
                    // titled from the licences string. The listener chosen above and the named
                    // library identifiers are passed in.
                    new LibsBuilder()
                            //provide a style (optional) (LIGHT, DARK, LIGHT_DARK_TOOLBAR)
                            .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                            .withActivityTitle(this.getString(R.string.licences))
                            .withListener(listener)
                            .withLibraries("ncmb_android"
                                    , "floatingactionbutton"
                                    , "ucrop"
                                    , "simpleratingbar"
                                    , "locationmanager"
                                    , "androidexifextended"
                                    , "materialspinner"
                                    , "finestwebview"
                                    , "sectionedrecyclerviewadapter"
                            )
                            .start(getActivity());

                    return true;
                }
            }

            // Reached only by keys that no case matches, so the framework's default click handling
            // still runs.
            return false;
        }

    }

}
