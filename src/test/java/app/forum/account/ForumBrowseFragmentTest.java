/*
 * Checks forum browsing in MainActivity against a ForumServer. On the default tab, the Browse
 * frame walks from the forum tree down to a topic list, and Back walks up again. On the Subscribed
 * tab, a forum row opens that forum's topics in the topic frame. tab finds the fragment in
 * forum_content under the Module fragment, and shown looks one level deeper in a given frame. Each
 * wait polls both, because the fragments are swapped asynchronously.
 */
package app.forum.account;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.StandIns;
import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.hovatek.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumListItem;
import stub.forum.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseFragmentTest {
    private ForumServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = StandIns.startForum();
        // The activity is built here, so the second test sets its credentials on an already
        // running app before selecting a tab.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment tab() {
        return activity.getSupportFragmentManager().findFragmentByTag("Module").getChildFragmentManager().findFragmentById(R.id.forum_content);
    }

    private Fragment shown(int frame) {
        return tab().getChildFragmentManager().findFragmentById(frame);
    }

    private void waitForForums(String... names) {
        StandIns.waitUntil(() -> {
            Fragment shown = shown(R.id.forum_browse_root_frame);
            // The wait keeps polling, rather than failing, until a ForumBrowseFragment with a view
            // sits in the frame.
            if (!(shown instanceof ForumBrowseFragment) || shown.getView() == null) {
                return false;
            }
            ListView list = shown.getView().findViewById(R.id.list);
            // Both the number of rows and the order of forum names must match.
            if (list.getCount() != names.length) {
                return false;
            }
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(((ForumInfo) list.getItemAtPosition(i)).forumName)) {
                    return false;
                }
            }
            return true;
        });
    }

    private void tapForum(int position) {
        ListView list = shown(R.id.forum_browse_root_frame).getView().findViewById(R.id.list);
        // getChildAt uses the visible child index, which equals the list position only while the
        // list is scrolled to the top; the position is passed as the id too.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Browse walks down the tree to a forum's topics, and Back walks up again. */
    @Test
    public void browsesDownTheTreeAndBackUp() {
        waitForForums("Community", "Help and Support", "News");
        // Row 0 is Community; its two subforums then replace the list.
        tapForum(0);
        waitForForums("General Discussion", "Introductions");
        // Row 1 is Introductions, which opens a ForumTopicFragment with two topics in the same
        // frame.
        tapForum(1);
        StandIns.waitUntil(() -> {
            Fragment shown = shown(R.id.forum_browse_root_frame);
            return shown instanceof ForumTopicFragment && ((ForumTopicFragment) shown).adapter != null
                    && ((ForumTopicFragment) shown).adapter.getCount() == 2;
        });
        assertEquals("302", ((ForumTopicFragment) shown(R.id.forum_browse_root_frame)).adapter.getItem(0).topicId);

        // Each Back pops one level; the third Back, at the root, finishes the activity.
        activity.onBackPressed();
        waitForForums("General Discussion", "Introductions");
        activity.onBackPressed();
        waitForForums("Community", "Help and Support", "News");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A top-level forum row of the Subscribed list opens in the frame its host has; one without subforums shows its topics. */
    @Test
    public void subscribedForumRowOpensInTheTopicFrame() {
        // Credentials are stored before tab index 3 is selected below, so the Subscribed list
        // loads signed in.
        StandIns.app().credentials.setUserName(StandIns.app().forumManager.getForumModule(StandIns.FORUM), "alice");
        StandIns.app().credentials.setPassword(StandIns.app().forumManager.getForumModule(StandIns.FORUM), "secret");
        ((TabLayout) activity.findViewById(R.id.bottom_panel)).getTabAt(3).select();
        StandIns.waitUntil(() -> {
            Fragment shown = shown(R.id.forum_topic_root_frame);
            return shown instanceof ForumTopicFragment && ((ForumTopicFragment) shown).adapter != null;
        });
        ForumTopicFragment topics = (ForumTopicFragment) shown(R.id.forum_topic_root_frame);
        // Scans for the row with forumId 9 rather than assuming its position in the list.
        int news = 0;
        while (!"9".equals(topics.adapter.getItem(news).forumId)) {
            news++;
        }
        assertEquals(ForumListItem.ListItemType.Forum, topics.adapter.getItem(news).type);
        // openForum on this top-level forum row shows a new ForumTopicFragment in the topic frame
        // holding the forum's two topics.
        topics.openForum(news);
        StandIns.waitUntil(() -> {
            Fragment shown = shown(R.id.forum_topic_root_frame);
            // The shown != topics check makes the wait see the new fragment rather than the
            // original list.
            return shown instanceof ForumTopicFragment && shown != topics && ((ForumTopicFragment) shown).adapter != null
                    && ((ForumTopicFragment) shown).adapter.getCount() == 2;
        });
        ForumTopicFragment newsTopics = (ForumTopicFragment) shown(R.id.forum_topic_root_frame);
        assertEquals("901", newsTopics.adapter.getItem(0).topicId);
        assertEquals("902", newsTopics.adapter.getItem(1).topicId);
        // The opened forum adds exactly one back-stack entry to the tab's child manager.
        assertEquals(1, tab().getChildFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        // Back must restore the original fragment instance, with its view recreated.
        StandIns.waitUntil(() -> shown(R.id.forum_topic_root_frame) == topics && topics.getView() != null);
        // After the pop, only one fragment remains in the tab's child manager.
        assertEquals(1, tab().getChildFragmentManager().getFragments().size());
    }
}
