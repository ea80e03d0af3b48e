package f.b.f.twitter;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.StandIns;
import com.appyet.activity.MainActivity;
import com.appyet.view.observablescrollview.ScrollState;
import com.hovatek.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import stub.forum.ForumServer;
import stub.twitter.TwitterApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {
    private ForumServer forum;
    private TwitterApiServer twitter;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        forum = StandIns.startForum();
        twitter = TwitterApiServer.start(0);
        // TimelineHttp reads this property on every request, so pointing at a restarted server
        // only needs the property set again.
        System.setProperty("twitter.api.url", twitter.getUrl());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        twitter.stop();
        System.clearProperty("twitter.api.url");
        forum.stop();
    }

    /**
     * Sets the metadata first, then reopens module 1 and waits until the fragment tagged Module is
     * a different object, because the old one stays findable until the transaction runs; the cast
     * expects module 1 to show a TwitterFragment.
     */
    private TwitterFragment show(String type, String value1, String value2) {
        var meta = StandIns.app().metadataManager.getMetadataByGuid("twitter");
        meta.TimelineType = type;
        meta.TimelineTypeValue1 = value1;
        meta.TimelineTypeValue2 = value2;
        var fm = activity.getSupportFragmentManager();
        Object old = fm.findFragmentByTag("Module");
        activity.showModule(StandIns.app().moduleManager.modules.get(1), 0);
        StandIns.waitUntil(() -> fm.findFragmentByTag("Module") != old);
        return (TwitterFragment) fm.findFragmentByTag("Module");
    }

    /**
     * Joins the adapter's item ids with commas, newest first. It gives an empty string while no
     * adapter exists; e.g. three tweets 1011, 1007 and 1001 give "1011,1007,1001".
     */
    private static String ids(TwitterFragment f) {
        String ids = "";
        for (int i = 0; f.timelineAdapter != null && i < f.timelineAdapter.getCount(); i++) {
            ids += (i == 0 ? "" : ",") + f.timelineAdapter.getItem(i).id;
        }
        return ids;
    }

    // Job: each timeline kind shows its tweets, light or dark.
    @Test
    public void showsEachTimelineKind() {
        String[][] kinds = {{"User", "helpdesk", "", "1014,1011,1009,1006,1004,1001"},
                {"Search", "firmware", "", "1011,1007,1001"},
                {"Collection", "539487832448843776", "", "1011,1007,1004,1001"},
                {"List", "helpdesk", "android-news", "1013,1010,1007,1003,1002"}};
        for (String[] kind : kinds) {
            // Only the List row runs with the dark theme, so the loop checks both text colours.
            // The flag is set before show() builds the new fragment.
            boolean dark = StandIns.app().themeManager.darkTheme = kind[0].equals("List");
            TwitterFragment f = show(kind[0], kind[1], kind[2]);
            // The test also waits for the list view to have an adapter, so the fragment has
            // attached the loaded adapter and not just created it.
            StandIns.waitUntil(() -> ids(f).equals(kind[3]) && f.listView.getAdapter() != null);
            ViewGroup row = (ViewGroup) f.timelineAdapter.getView(0, null, f.listView);
            // Child 1 of a row is the tweet text. 0xFFF5F8FA is expected under the dark theme and
            // 0xFF14171A under the light one.
            assertEquals(dark ? 0xFFF5F8FA : 0xFF14171A, ((TextView) row.getChildAt(1)).getCurrentTextColor());
        }
    }

    // Job: refresh (menu, swipe) swaps list and empty view; a bad collection id errs.
    @Test
    public void refreshesFromMenuAndSwipeAndShowsFailures() throws Exception {
        TwitterFragment f = show("User", "helpdesk", "");
        StandIns.waitUntil(() -> ids(f).startsWith("1014"));
        View empty = f.getView().findViewById(R.id.empty);

        // With the server gone, the next fetch fails, and the fragment is expected to show the
        // empty view and hide the list.
        twitter.stop();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        StandIns.waitUntil(() -> empty.getVisibility() == View.VISIBLE && f.listView.getVisibility() == View.GONE);

        // The new server has a new free port, so the property is set again before the swipe
        // refresh.
        twitter = TwitterApiServer.start(0);
        System.setProperty("twitter.api.url", twitter.getUrl());
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipe_container);
        // The swipe listener is a private field, so reflection reads it and calls onRefresh
        // directly, as a finished swipe gesture would.
        var listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandIns.waitUntil(() -> f.listView.getVisibility() == View.VISIBLE && empty.getVisibility() == View.GONE && !swipe.isRefreshing());

        // A collection id that is not a number is expected to give the standard error toast
        // instead of a timeline.
        TwitterFragment bad = show("Collection", "not-a-number", "");
        StandIns.waitUntil(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // with no timeline built, a refresh from the menu or a swipe does nothing
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        SwipeRefreshLayout badSwipe = bad.getView().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(badSwipe)).onRefresh();
        assertFalse(badSwipe.isRefreshing());
    }

    // Job: title colour, panels hidden, action bar follows scrolling.
    @Test
    public void titlesTheTimelineAndHidesBarsOnScroll() {
        TwitterFragment f = show("User", "helpdesk", "");
        CharSequence title = activity.getSupportActionBar().getTitle();
        assertEquals("Twitter", title.toString());
        // The title is a Spanned whose first seven characters, all of "Twitter", carry a white
        // ForegroundColorSpan.
        assertEquals(Color.WHITE, ((Spanned) title).getSpans(0, 7, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(View.GONE, activity.topPanel.getVisibility());
        assertEquals(View.GONE, activity.bottomPanel.getVisibility());

        // The check after UP runs at once. The check after DOWN runs only after the main looper
        // has been advanced by one second, so delayed work posted there has run.
        f.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarShown());
        f.onUpOrCancelMotionEvent(ScrollState.DOWN);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isToolbarShown());
    }
}
