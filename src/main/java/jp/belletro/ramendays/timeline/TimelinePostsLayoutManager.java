package jp.belletro.ramendays.timeline;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout of the posts timeline.
 */
public class TimelinePostsLayoutManager extends LinearLayoutManager {

    public TimelinePostsLayoutManager(Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
    }
}
