/*
 * Lets the user pick a target (users or restaurants), a period and a prefecture, and shows the
 * matching ranking fragment in R.id.container. The spinner position is the prefecture code, kept
 * in mPref and saved across re-creation; the radio groups hold the other two choices. showRanking
 * maps the three choices to a PostsRankingFragment mode and replaces the fragment. The fragment
 * then reports through DidLoadRankingListener, which drives the progress bar and the
 * aggregation-date text.
 */
package jp.belletro.ramendays.ranking;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.belletro.ramendays.R;

/**
 * The rankings screen: user or restaurant rankings by week, month or in total, for the whole
 * country or one prefecture. Each choice shows a PostsRankingFragment; this activity shows the
 * loading state and the aggregation date the fragment reports.
 */
public class PostsRankingsActivity extends AppCompatActivity implements PostsRankingFragment.DidLoadRankingListener {

    /**
     * Bundle key for mPref; only the prefecture is saved by this activity.
     */
    private static final String INSTANCE_STATE_PREF = "pref";

    /**
     * Prefecture code: 0 for the whole country, otherwise the index into R.array.prefs_array. The
     * same number is the spinner position and the pref passed to the fragment.
     */
    private int mPref = 0;
    private RadioGroup mTargetGroup;
    private RadioGroup mPeriodGroup;
    private TextView mAggregatedDateTextView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts_rankings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.ranking);

        mAggregatedDateTextView = findViewById(R.id.textView_aggregatedDate);
        mProgressBar = findViewById(R.id.progressBar);

        if (savedInstanceState != null) {
            // Restored before the spinner is set up, so setSelection below shows the saved
            // prefecture.
            mPref = savedInstanceState.getInt(INSTANCE_STATE_PREF, 0);
        }

        // 0 = 全国, 1..47 = prefs_array[1..47]: the position is the prefecture code.
        ArrayList<String> prefs = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.prefs_array)));
        // Only the label at index 0 is replaced, so the list keeps the array's length and
        // positions still equal prefecture codes.
        prefs.set(0, getString(R.string.whole_country));
        ArrayAdapter<String> prefsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, prefs);
        prefsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner prefSpinner = findViewById(R.id.prefSpinner);
        prefSpinner.setAdapter(prefsAdapter);
        // The spinner may still report this initial selection to the listener; the position !=
        // mPref check ignores it.
        prefSpinner.setSelection(mPref);
        prefSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the position already shown does not rebuild the fragment.
                if (position != mPref) {
                    mPref = position;
                    showRanking();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // One listener serves both groups: any change of target or period rebuilds the ranking
        // from both groups' current state.
        RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showRanking();
            }
        };
        mTargetGroup = findViewById(R.id.targetGroup);
        mPeriodGroup = findViewById(R.id.periodGroup);

        // A re-created activity keeps the fragment the FragmentManager restores.
        if (savedInstanceState == null) {
            showRanking();
        }
        // The listeners are attached after the first showRanking, so a fresh start builds the
        // fragment only once.
        mTargetGroup.setOnCheckedChangeListener(tabListener);
        mPeriodGroup.setOnCheckedChangeListener(tabListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Target and period are not stored here; they are read back from the radio groups.
        outState.putInt(INSTANCE_STATE_PREF, mPref);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen, like a back press, rather than opening a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showRanking() {
        // Any checked id other than the restaurant button, including none (-1), counts as the user
        // ranking.
        boolean isUserRanking = mTargetGroup.getCheckedRadioButtonId() != R.id.radio_restaurant;
        int mode;
        // Any period id other than monthly or total, including none, gives the weekly mode. For
        // example, restaurant plus monthly gives MODE_MONTHLY_RESTAURANT.
        switch (mPeriodGroup.getCheckedRadioButtonId()) {
            case R.id.radio_monthly:
                mode = isUserRanking ? PostsRankingFragment.MODE_MONTHLY_USER : PostsRankingFragment.MODE_MONTHLY_RESTAURANT;
                break;
            case R.id.radio_total:
                mode = isUserRanking ? PostsRankingFragment.MODE_TOTAL_USER : PostsRankingFragment.MODE_TOTAL_RESTAURANT;
                break;
            default:
                mode = isUserRanking ? PostsRankingFragment.MODE_WEEKLY_USER : PostsRankingFragment.MODE_WEEKLY_RESTAURANT;
                break;
        }
        // The old date is cleared until the new fragment reports its own through didLoadRanking.
        mAggregatedDateTextView.setText("");
        // replace removes the previous ranking fragment, so only one is in the container at a
        // time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PostsRankingFragment.newInstance(mode, mPref))
                .commit();
    }

    /**
     * The header text of the ranking list: the chosen prefecture, or 全国.
     */
    public String getCurrentPrefsText() {
        // Code 0 has no entry of its own in the array, so its label comes from the whole-country
        // string. Other codes index prefs_array directly; for example, mPref 13 reads
        // prefs_array[13].
        if (mPref == 0) {
            return getString(R.string.whole_country);
        }
        return getResources().getStringArray(R.array.prefs_array)[mPref];
    }

    // ----- PostsRankingFragment.DidLoadRankingListener

    @Override
    public void didStartLoadRanking(Boolean start) {
        mProgressBar.setVisibility(start ? View.VISIBLE : View.GONE);
    }

    @Override
    public void didLoadRanking(Date date) {
        // The end of a load always hides the bar. A null date leaves the text empty, as
        // showRanking cleared it.
        mProgressBar.setVisibility(View.GONE);
        if (date != null) {
            // "kk" gives hours 01 to 24, so a midnight aggregation shows as 24:00 of the previous
            // day's date.
            mAggregatedDateTextView.setText(getString(R.string.ranking_aggregated_date,
                    DateFormat.format("yyyy/MM/dd kk:mm", date).toString()));
        }
    }
}
