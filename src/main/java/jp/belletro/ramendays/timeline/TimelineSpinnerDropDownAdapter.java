/*
 * Feeds the timeline view-mode spinner from a fixed list of titles, using one layout for the
 * closed bar and another for the drop-down rows, both filled by bindView.
 */
package jp.belletro.ramendays.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.belletro.ramendays.R;

/**
 * Adapter of the timeline view-mode spinner. The Custom row can carry a subtitle (the chosen
 * radius, e.g. "30km以内"), shown under its title both in the bar and in the drop-down.
 */
public class TimelineSpinnerDropDownAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ArrayList<String> mTitles;
    private String mCustomSubtitle = null;

    public TimelineSpinnerDropDownAdapter(Context context, ArrayList<String> titles) {
        mInflater = LayoutInflater.from(context);
        // Copied, so setCustomTitle changes only this adapter's titles and never the caller's
        // list.
        mTitles = new ArrayList<>(titles);
    }

    public void setCustomTitle(String title, String subtitle) {
        // The titles must reach the Custom position, or set throws; notifyDataSetChanged then
        // redraws the bar and any open drop-down with the new text.
        mTitles.set(TimelineFragment.ViewMode.Custom.getPosition(), title);
        mCustomSubtitle = subtitle;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTitles.size();
    }

    @Override
    public String getItem(int position) {
        return mTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(R.layout.item_timeline_spinner, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(R.layout.item_timeline_spinner_dropdown, position, convertView, parent);
    }

    private View bindView(int layoutId, int position, View convertView, ViewGroup parent) {
        // Recycled views are rebound in full, so the subtitle's text and visibility are reset on
        // every call.
        View view = (convertView != null) ? convertView : mInflater.inflate(layoutId, parent, false);
        ((TextView) view.findViewById(R.id.textView_title)).setText(mTitles.get(position));
        TextView subtitleView = view.findViewById(R.id.textView_subtitle);
        // Only the Custom row can carry a subtitle. Example: with subtitle 30km以内 that row shows
        // two lines, while every other row, or a null or empty subtitle, hides the view with GONE.
        String subtitle = (position == TimelineFragment.ViewMode.Custom.getPosition()) ? mCustomSubtitle : null;
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        return view;
    }
}
