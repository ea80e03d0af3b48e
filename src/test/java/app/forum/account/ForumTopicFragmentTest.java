/*
 * Covers ForumTopicFragment wherever it appears: the list-mode bottom tabs, forum browsing,
 * context-menu actions, new topics, search results and a user's profile. All tests run against a
 * ForumServer with credentials saved in setUp. find walks the fragment tree depth first for the
 * first ForumTopicFragment. ids turns that fragment's adapter into a comma list of topic ids, or f
 * plus the forum id for forum rows. await polls until a found fragment's load task has finished
 * and its list starts with an expected prefix. browseForum2 drives Browse into forum 2, while
 * assertOpened and subscribed check web-page intents and the server's subscription list.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.appyet.StandIns;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.tabs.TabLayout;
import com.hovatek.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.core.common.AsyncLoadTask;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import java.time.Duration;

import stub.forum.ForumServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumTopicFragmentTest {
    private ForumServer server;
    private ApplicationContext app;
    private ForumModule module;

    @Before
    public void setUp() {
        server = StandIns.startForum();
        app = StandIns.app();
        module = app.forumManager.getForumModule(1);
        // Every test starts signed in with these saved credentials unless it clears the user name
        // first, as the new-topic test does.
        app.credentials.setUserName(module, "alice");
        app.credentials.setPassword(module, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static ForumTopicFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // Recurses into each non-matching fragment's child manager, so it returns the first
            // match in depth-first order, or null when there is none.
            ForumTopicFragment t = f instanceof ForumTopicFragment ? (ForumTopicFragment) f : find(f.getChildFragmentManager());
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static String ids(ForumTopicFragment f) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < f.adapter.getCount(); i++) {
            ForumListItem item = f.adapter.getItem(i);
            // Forum rows have no topicId and appear as f plus the forum id, for example f7; each
            // entry ends in a comma, so a prefix such as 125, cannot match 1250.
            s.append(item.topicId == null ? "f" + item.forumId : item.topicId).append(',');
        }
        return s.toString();
    }

    static ForumTopicFragment await(FragmentActivity a, String prefix) {
        // A one-element array lets the lambda hand the found fragment back for return.
        ForumTopicFragment[] f = new ForumTopicFragment[1];
        // Requiring FINISHED status as well as the prefix keeps the wait from returning a fragment
        // that still shows an older list.
        StandIns.waitUntil(() -> (f[0] = find(a.getSupportFragmentManager())) != null && f[0].adapter != null
                && f[0].loadTask.getStatus() == AsyncLoadTask.TaskStatus.FINISHED && ids(f[0]).startsWith(prefix));
        return f[0];
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static ForumTopicFragment browseForum2(MainActivity a) {
        ForumBrowseFragment[] b = new ForumBrowseFragment[1];
        // Reaches the Browse fragment by tag under the first child of the Module fragment, polling
        // because it is created after the activity starts.
        StandIns.waitUntil(() -> (b[0] = (ForumBrowseFragment) a.getSupportFragmentManager().findFragmentByTag("Module")
                .getChildFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")) != null);
        ForumInfo info = new ForumInfo();
        info.forumId = "2";
        // Opens forum 2 from a ForumInfo carrying only its id; await then expects topics 127, 126
        // and 125 first.
        b[0].open(info);
        return await(a, "127,126,125,");
    }

    static MenuItem contextItem(int id, int position) {
        // Overrides getMenuInfo so a context-menu selection carries an AdapterContextMenuInfo with
        // the given position and no target view.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    void assertOpened(String topicId) {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The expected address is the server URL with xmlrpc replaced by topic/ plus the id.
        assertEquals(server.getUrl().replace("xmlrpc", "topic/" + topicId), i.getDataString());
    }

    String subscribed() {
        StringBuilder s = new StringBuilder();
        // Reads the first 20 subscribed topics of module 1 from forumManager and returns their
        // ids, each followed by a comma.
        for (TopicItem t : app.forumManager.getSubscribedTopics(1, 0, 20)) {
            s.append(t.topicId).append(',');
        }
        return s.toString();
    }

    @Test // list-mode tabs show their lists; a subscribed forum row opens the forum, a topic row its web page
    public void listTabsShowTheirTopicsAndOpenForumsAndTopics() {
        MainActivity a = main();
        TabLayout tabs = a.findViewById(R.id.bottom_panel);
        // Tabs are visited in the order 1, 2, 4, 3, with want and counts indexed alongside; the
        // last one, tab 3, is the list clicked below and starts with forum rows f7 and f9.
        int[] tab = {1, 2, 4, 3};
        String[] want = {"125,902,901,801,703,", "125,703,302,202,",
                "125,702,701,601,301,201,121,117,113,109,105,102,101,", "f7,f9,801,701,105,"};
        int[] counts = {20, 4, 13, 5};
        ForumTopicFragment f = null;
        for (int i = 0; i < tab.length; i++) {
            tabs.getTabAt(tab[i]).select();
            f = await(a, want[i]);
            assertEquals(counts[i], f.adapter.getCount());
        }
        // List positions run one ahead of adapter indexes, so position 1 is adapter item 0, the f7
        // forum row, which opens a list starting 703,702,701.
        f.listView.performItemClick(null, 1, 0);
        f = await(a, "703,702,701,");
        // Position 3 is adapter item 2, topic 701; clicking it stores that very item as
        // selectedTopic and opens its web page.
        f.listView.performItemClick(null, 3, 0);
        assertSame(f.adapter.getItem(2), app.forumSession.selectedTopic);
        assertOpened("701");
    }

    @Test // Browse: sticky and announcement first, deleted sticky left out; paging, refresh, scroll hides/shows bars
    public void browsePagesRefreshesAndHidesBarsOnScroll() {
        MainActivity a = main();
        ForumTopicFragment f = browseForum2(a);
        // The first page holds 22 items and leaves out topic 128; the last list position is a
        // disabled footer while more pages remain.
        assertEquals(22, f.adapter.getCount());
        assertFalse(ids(f).contains("128"));
        assertFalse(f.listView.getAdapter().isEnabled(f.listView.getCount() - 1));
        // Selecting the second-to-last position loads the next page; 27 items, hasMore false and
        // no footer then show the end was reached.
        f.listView.setSelection(f.listView.getCount() - 2);
        StandIns.waitUntil(() -> f.adapter.getCount() == 27);
        assertFalse(f.hasMore);
        assertEquals(0, f.listView.getFooterViewsCount());
        f.listView.setSelection(0);
        // Both the refresh menu item and onRefresh bring the list back to the first 22 items,
        // after paging to 27 in between.
        shadowOf(a).clickMenuItem(R.id.menu_refresh);
        assertEquals(22, await(a, "127,126,125,").adapter.getCount());
        f.listView.setSelection(f.listView.getCount() - 2);
        StandIns.waitUntil(() -> f.adapter.getCount() == 27);
        f.listView.setSelection(0);
        f.onRefresh();
        assertEquals(22, await(a, "127,126,125,").adapter.getCount());

        // Scrolling UP hides the floating button, toolbar and top panel; DOWN shows them again,
        // with the main looper idled one second so posted work runs before the checks.
        f.onUpOrCancelMotionEvent(ScrollState.UP);
        assertTrue(f.floatingButton.isHidden());
        assertFalse(a.isToolbarShown());
        assertEquals(View.GONE, a.topPanel.getVisibility());
        f.onUpOrCancelMotionEvent(ScrollState.DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(f.floatingButton.isHidden());
        assertTrue(a.isToolbarShown());
        assertEquals(View.VISIBLE, a.topPanel.getVisibility());
    }

    @Test // context menu: subscribe and unsubscribe change the row icon and the stand-in; share sends title and address
    public void contextMenuSubscribesAndShares() {
        MainActivity a = main();
        ForumTopicFragment f = browseForum2(a);
        // Child view 1 is the row for topic 127, whose subscribe icon starts hidden.
        View icon = f.getChildViewAt(1).findViewById(R.id.subscribe_icon);
        assertEquals(View.GONE, icon.getVisibility());
        // The toggle changes the icon at once, while the server-side change is awaited separately
        // through subscribed.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_toggle_subscribe, 1));
        assertEquals(View.VISIBLE, icon.getVisibility());
        StandIns.waitUntil(() -> subscribed().contains("127,"));
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_toggle_subscribe, 1));
        assertEquals(View.GONE, icon.getVisibility());
        StandIns.waitUntil(() -> !subscribed().contains("127,"));

        // Position 3 is topic 125; share wraps a text intent in a chooser, holding the title, a
        // blank line and the topic address.
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.menu_share, 3));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Second hand bargains\n\n" + server.getUrl().replace("xmlrpc", "topic/125"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test // new topic: signed out asks to sign in; signed in posts through the form and the list reloads with it
    public void newTopicSignsInOrPostsAndReloads() {
        // Clears the saved user name so the fragment opens signed out.
        app.credentials.setUserName(module, null);
        MainActivity a = main();
        ForumTopicFragment f = browseForum2(a);
        // While signed out, both the floating button and the new-thread menu item start the
        // sign-in screen.
        f.floatingButton.performClick();
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Signing in and loading the account through forumManager makes the same fragment open the
        // form, without being rebuilt.
        app.forumManager.signIn("alice", "secret");
        app.forumManager.loadAccount(1);
        f.floatingButton.performClick();
        // The form intent carries the current forum id, "2", as a string extra.
        assertEquals("2", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("ARG_FORUM_ID"));
        shadowOf(a).clickMenuItem(R.id.menu_new_thread);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        ForumNewTopicActivity n = Robolectric.buildActivity(ForumNewTopicActivity.class, r.intent).setup().get();
        ((EditText) n.findViewById(R.id.edit_title)).setText("Picnic");
        ((EditText) n.findViewById(R.id.edit_text)).setText("Who comes along?");
        n.findViewById(R.id.button_submit).performClick();
        StandIns.waitUntil(n::isFinishing);
        // The form finishes with RESULT_FIRST_USER; feeding that code to main reloads the list,
        // with the new topic 903 third after 127 and 126.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(n).getResultCode());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_FIRST_USER, null);
        assertEquals("Picnic", await(a, "127,126,903,").adapter.getItem(2).title);
    }

    @Test // search: app bar box expands the search item; submit opens ForumSearchActivity listing and opening matches
    public void searchSubmitOpensResultsThatOpenTopics() {
        MainActivity a = main();
        ((TabLayout) a.findViewById(R.id.bottom_panel)).getTabAt(1).select();
        // Tab 1's list begins with topics 125 and 902.
        ForumTopicFragment f = await(a, "125,902,");
        // Clicking the app bar search box expands the fragment's search item.
        a.findViewById(R.id.app_bar_search).performClick();
        assertTrue(f.searchMenuItem.isActionViewExpanded());
        f.searchView.setQuery("hiking", true);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), i.getComponent().getClassName());
        ForumSearchActivity s = Robolectric.buildActivity(ForumSearchActivity.class, i).setup().get();
        // ForumSearchActivity holds its own ForumTopicFragment, found by the same tree search,
        // listing the single match 105.
        ForumTopicFragment r = await(s, "105,");
        assertEquals(1, r.adapter.getCount());
        r.listView.performItemClick(null, 1, 0);
        assertOpened("105");
    }

    @Test // profile: topics started, then replied to, by a user; a row opens its web page; an unknown user shows the server's message
    public void profileListsStartedAndRepliedTopics() {
        Intent i = new Intent(app, ForumProfileActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_USER_NAME", "alice");
        ForumProfileActivity p = Robolectric.buildActivity(ForumProfileActivity.class, i).setup().get();
        // Topics the user started come first: nine ids.
        assertEquals(9, await(p, "125,702,601,121,117,113,109,105,101,").adapter.getCount());
        p.findViewById(R.id.button_replied).performClick();
        ForumTopicFragment f = await(p, "701,301,201,105,102,");
        assertEquals(5, f.adapter.getCount());
        // Here position 0 is the first item, 701, unlike the tab lists, whose positions run one
        // ahead.
        f.listView.performItemClick(null, 0, 0);
        assertOpened("701");

        // The same intent is reused with the user name replaced; an unknown name shows the
        // server's toast and the empty view.
        p = Robolectric.buildActivity(ForumProfileActivity.class, i.putExtra("ARG_USER_NAME", "nobody")).setup().get();
        StandIns.waitUntil(() -> "User not found.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, p.findViewById(R.id.empty).getVisibility());
    }
}
