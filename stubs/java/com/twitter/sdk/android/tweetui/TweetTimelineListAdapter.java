// Stand-in for the Twitter Kit SDK's TweetTimelineListAdapter (com.twitter.sdk.android); not the real library.
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a timeline's tweets. build() starts the first load on a background thread; results are
 * applied on the main thread, then notifyDataSetChanged. Rows are built in code and coloured from
 * the view style's android:background and android:textColor. The action callback is not kept:
 * the stand-in draws no tweet actions.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final Timeline<Tweet> timeline;
    private final int backgroundColor;
    private final int textColor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<Tweet> tweets = new ArrayList<Tweet>();
    private int lastLoad;

    private TweetTimelineListAdapter(Context context, Timeline<Tweet> timeline, int styleRes) {
        this.context = context;
        this.timeline = timeline;
        int bg = 0xFFFFFFFF;
        int fg = 0xFF000000;
        if (styleRes != 0) {
            // Colours come from android:background and android:textColor here, whereas Twitter
            // Kit's tweet styles use their own attributes such as tw__container_bg_color and
            // tw__primary_text_color.
            TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{android.R.attr.background, android.R.attr.textColor});
            bg = a.getColor(0, bg);
            fg = a.getColor(1, fg);
            a.recycle();
        }
        backgroundColor = bg;
        textColor = fg;
    }

    /** Loads the timeline again; cb (may be null) is told on the main thread. */
    public void refresh(Callback<TimelineResult<Tweet>> cb) {
        load(cb);
    }

    private void load(final Callback<TimelineResult<Tweet>> cb) {
        final int loadId;
        synchronized (this) {
            loadId = ++lastLoad;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                TimelineResult<Tweet> result = null;
                TwitterException error = null;
                try {
                    result = timeline.fetch();
                } catch (TwitterException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new TwitterException("Timeline load failed", e);
                }
                final TimelineResult<Tweet> done = result;
                final TwitterException failed = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done != null) {
                            boolean newest;
                            synchronized (TweetTimelineListAdapter.this) {
                                newest = loadId == lastLoad;
                            }
                            if (newest) {
                                tweets = new ArrayList<Tweet>(done.items);
                                notifyDataSetChanged();
                            }
                            if (cb != null) {
                                cb.success(new Result<TimelineResult<Tweet>>());
                            }
                        } else if (cb != null) {
                            cb.failure(failed);
                        }
                    }
                });
            }
        }, "tweet-timeline-load").start();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        // Only one load's items are ever held in this stub. In Twitter Kit, asking for the last
        // position makes the adapter load the next, older page.
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tweets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 3) {
            row = (LinearLayout) convertView;
        } else {
            // Rows in this stub are a LinearLayout with three TextViews for author, text and raw
            // createdAt, whereas the Twitter Kit adapter returns a CompactTweetView for each
            // tweet.
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            for (int i = 0; i < 3; i++) {
                TextView tv = new TextView(context);
                tv.setTextColor(textColor);
                row.addView(tv);
            }
            ((TextView) row.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) row.getChildAt(2)).setTextSize(12);
            row.setBackgroundColor(backgroundColor);
        }
        Tweet tweet = tweets.get(position);
        ((TextView) row.getChildAt(0)).setText(tweet.user.name + " @" + tweet.user.screenName);
        ((TextView) row.getChildAt(1)).setText(tweet.text);
        ((TextView) row.getChildAt(2)).setText(tweet.createdAt);
        return row;
    }

    public static class Builder {
        private final Context context;
        private Timeline<Tweet> timeline;
        private int styleRes;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(Timeline<Tweet> timeline) {
            this.timeline = timeline;
            return this;
        }

        public Builder setViewStyle(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            return this;
        }

        /** Does not block: the first load runs on a background thread. */
        public TweetTimelineListAdapter build() {
            if (timeline == null) {
                throw new IllegalStateException("timeline must be set");
            }
            TweetTimelineListAdapter adapter = new TweetTimelineListAdapter(context, timeline, styleRes);
            adapter.load(null);
            return adapter;
        }
    }
}
