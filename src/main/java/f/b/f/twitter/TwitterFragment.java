/*
 * Shows a tweet timeline for one configured module, with pull-to-refresh and a toolbar that hides
 * and shows as the list scrolls. onCreate captures the activity and application context and
 * prepares a callback that switches between the list and the empty view. onViewCreated reads the
 * module id argument, resolves the module and its metadata, titles the action bar, wires the views
 * and starts TimelineLoadTask. That task initialises the Twitter SDK with the module's consumer
 * key and secret and builds one of four timeline kinds, chosen by the metadata's timeline type, in
 * a dark or light style. The adapter is attached to the list only after the task returns to the
 * main thread. Menu and swipe refreshes both go through that adapter and reuse the same
 * list-versus-empty visibility rules.
 */
package f.b.f.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.just.agentweb.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.main.fragment.ForumFragment;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.main.text.ModuleNameFormatter;

public class TwitterFragment extends Fragment implements ObservableScrollViewCallbacks {
    public ApplicationContext appContext;
    public MainActivity mainActivity;
    public long moduleId;
    public Module module;
    public MetadataModuleTwitter metadata;
    public TweetTimelineListAdapter timelineAdapter;
    public ObservableListView listView;
    public Callback<Tweet> tweetCallback;
    public ProgressBar progressBar;
    public TextView emptyView;

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 if it cannot be
     * resolved. The typed array is recycled before returning.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrActionBarSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrActionBarSize, -1);
        a.recycle();
        return actionBarSize;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The top and bottom panels are hidden while this screen is shown. The toolbar is reset
        // only when this fragment is not nested inside a ForumFragment; otherwise the parent's
        // toolbar is left as it is.
        mainActivity.setTopPanelVisibility(View.GONE);
        mainActivity.setBottomPanelVisibility(View.GONE);
        if (!(getParentFragment() instanceof ForumFragment)) {
            mainActivity.resetToolbar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // This callback is given to every adapter built in TimelineLoadTask as its action
        // callback. A success shows the list, and a failure hides it in favour of the empty text
        // view. Both read listView and emptyView, which are assigned later in onViewCreated.
        tweetCallback = new Callback<Tweet>() {

            @Override
            public void failure(TwitterException exception) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

            @Override
            public void success(Result<Tweet> result) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

        };
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.hovatek.mobile.R.menu.twitter_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.hovatek.mobile.R.layout.twitter, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.hovatek.mobile.R.id.menu_refresh && timelineAdapter != null) {
            // A refresh from the menu applies the same visibility rules as a swipe refresh; there
            // is nothing to refresh before a timeline adapter is built. The item still falls
            // through to the superclass.
            timelineAdapter.refresh(new Callback<TimelineResult<Tweet>>() {

                @Override
                public void failure(TwitterException exception) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(Result<TimelineResult<Tweet>> result) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // The toolbar is toggled only when its state actually changes, so the toolbar observer
        // hears about each real hide or show exactly once. Any scroll state other than UP or DOWN
        // leaves the toolbar alone.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.toolbarObserver.onToolbarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.toolbarObserver.onToolbarShown();
            }
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            Bundle arg = getArguments();
            // A missing argument or an unknown module raises an exception here. The catch at the
            // end then logs it and skips the rest of the setup, including the timeline load.
            moduleId = arg.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);
            ActionBar ab = mainActivity.getSupportActionBar();

            SpannableString s = new SpannableString(ModuleNameFormatter.format(appContext, module.getName()));
            // The title colour contrasts with the theme's action bar background, so it stays
            // readable on both light and dark bars.
            s.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(s);

            // metadata must be set before the task is started below, because doInBackground reads
            // the keys and timeline settings from it.
            metadata = appContext.metadataManager.getMetadataByGuid(module.getGuid());

            final MultiSwipeRefreshLayout swipeRefresh = (MultiSwipeRefreshLayout) getView().findViewById(com.hovatek.mobile.R.id.swipe_container);
            progressBar = (ProgressBar) getView().findViewById(com.hovatek.mobile.R.id.progress);
            emptyView = (TextView) getView().findViewById(com.hovatek.mobile.R.id.empty);

            listView = (ObservableListView) getView().findViewById(android.R.id.list);
            listView.setScrollViewCallbacks(this);
            listView.setVerticalFadingEdgeEnabled(false);

            // onPostExecute runs on the main thread and cannot run until this method returns. The
            // padding header added below is therefore always in place before the adapter is set.
            new TimelineLoadTask().execute();

            // Create a View to pad the ListView
            View paddingView = new View(getActivity());
            // Height of the View equals ActionBar height plus 2dp
            float paddingHeight = getActionBarSize() + DimensionUtils.dpToPx(appContext, 2.0f);
            AbsListView.LayoutParams paddingHeaderParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) paddingHeight);
            paddingView.setLayoutParams(paddingHeaderParams);
            paddingView.setMinimumHeight(getActionBarSize());
            paddingView.setClickable(true);
            listView.addHeaderView(paddingView);

            // Click event
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
                }
            });

            //swipe refresh
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Without a timeline adapter there is nothing to refresh; the spinner is cleared.
                    if (timelineAdapter == null) {
                        swipeRefresh.setRefreshing(false);
                        return;
                    }
                    swipeRefresh.setRefreshing(true);
                    timelineAdapter.refresh(new Callback<TimelineResult<Tweet>>() {

                        @Override
                        public void failure(TwitterException exception) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void success(Result<TimelineResult<Tweet>> result) {
                            swipeRefresh.setRefreshing(false);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    });
                }
            });
            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            int startOffset = getResources().getDimensionPixelSize(com.hovatek.mobile.R.dimen.swipe_refresh_progress_bar_start_margin);
            int endOffset = getResources().getDimensionPixelSize(com.hovatek.mobile.R.dimen.swipe_refresh_progress_bar_end_margin);
            // Both ends of the spinner's travel are pushed down by the action bar height. For
            // example, a start margin of 20 px with a 168 px bar starts the spinner at 188 px.
            swipeRefresh.setProgressViewOffset(false, startOffset + getActionBarSize(), endOffset + getActionBarSize());
            // The list and the empty view are both registered because either one may be the
            // visible child when the user swipes.
            swipeRefresh.setSwipeableChildren(android.R.id.list, com.hovatek.mobile.R.id.empty);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The SDK is initialised on every load with this module's own key and secret, just
                // before the timeline is built.
                TwitterAuthConfig authConfig = new TwitterAuthConfig(metadata.ConsumerKey, metadata.ConsumerSecret);
                Twitter.initialize(new TwitterConfig.Builder(appContext).logger(new DefaultLogger(Log.ERROR)).twitterAuthConfig(authConfig).debug(false).build());
                // An unrecognised timeline type matches no branch and leaves timelineAdapter null.
                // onPostExecute reports that case with the error toast.
                if (metadata.TimelineType.equals("User")) {
                    // For a user timeline, TimelineTypeValue1 is the screen name, and up to 200
                    // tweets are requested per page.
                    UserTimeline userTimeline = new UserTimeline.Builder().screenName(metadata.TimelineTypeValue1).maxItemsPerRequest(200).build();
                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                } else if (metadata.TimelineType.equals("Search")) {
                    SearchTimeline searchTimeline = new SearchTimeline.Builder().query(metadata.TimelineTypeValue1).build();
                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                } else if (metadata.TimelineType.equals("Collection")) {
                    // For a collection, TimelineTypeValue1 must be numeric. A non-numeric value
                    // makes parseLong throw, which the catch below logs, and no adapter is built.
                    CollectionTimeline collectionTimeline = new CollectionTimeline.Builder().id(Long.parseLong(metadata.TimelineTypeValue1)).build();
                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                } else if (metadata.TimelineType.equals("List")) {
                    // For a list, TimelineTypeValue2 is passed as the slug and TimelineTypeValue1
                    // as the owner's screen name.
                    TwitterListTimeline listTimeline = new TwitterListTimeline.Builder().slugWithOwnerScreenName(metadata.TimelineTypeValue2, metadata.TimelineTypeValue1).build();
                    if (appContext.themeManager.isDarkTheme()) {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(listTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
                    } else {
                        timelineAdapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(listTimeline).setViewStyle(com.hovatek.mobile.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // If the fragment was detached while loading, the result is dropped without
                // touching views or showing a toast.
                if (!isAdded()) {
                    return;
                }
                if (timelineAdapter != null) {
                    listView.setAdapter(timelineAdapter);
                } else {
                    Toast.makeText(getActivity(), getString(com.hovatek.mobile.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
                // The progress bar is hidden whether the adapter was attached or the error toast
                // was shown.
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onPreExecute() {
            // This runs on the main thread before the background work starts. progressBar has
            // already been found in onViewCreated by this point.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }
}
