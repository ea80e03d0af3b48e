/*
 * Exercises the conversation list of ForumConversationActivity for module 1 against a ForumServer.
 * The tests cover paging on scroll, refresh, opening a conversation, sending a new one, the
 * signed-out case and an empty inbox. open optionally signs in and loads the account through
 * forumManager before building the activity. It then keeps the activity's list for row, which
 * renders rows straight from the adapter. StandIns.forumConfig switches a server feature off and
 * on partway through a test.
 */
package app.forum.account;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.StandIns;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.hovatek.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.forum.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxFragmentTest {
    private ForumServer server;
    private ForumConversationActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        server = StandIns.startForum();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String user, String password) {
        // A null user skips sign-in entirely, so the activity starts signed out.
        if (user != null) {
            var repo = StandIns.app().forumManager;
            repo.getForumModule(1);
            repo.signIn(user, password);
            repo.loadAccount(1);
        }
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 1L);
        activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.list);
    }

    private String row(int index, int id) {
        // Adapter positions run one ahead of row indexes, so row 0 is position 1; each call builds
        // a fresh view with no recycled one.
        View row = list.getAdapter().getView(index + 1, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Job: pages load on scroll and after refresh; a row opens its page.
    @Test
    public void showsPagesAndOpensAConversation() throws Exception {
        open("alice", "secret");
        // Row 0 is Chat number 25 and, after the second page, row 24 is Chat number 1, so 25
        // conversations arrive over two pages; at 22 positions the last one, 21, is reported
        // disabled.
        StandIns.waitUntil(() -> list.getCount() == 22);
        assertEquals("Chat number 25", row(0, R.id.conversationtitle));
        assertEquals("carol", row(1, R.id.conversationauthor));
        assertFalse(list.getAdapter().isEnabled(21));

        // Selecting a position near the end makes the list request the next page.
        list.setSelection(20);
        StandIns.waitUntil(() -> list.getCount() == 26);
        assertEquals("Chat number 1", row(24, R.id.conversationtitle));

        // Position 2 is row index 1, conversation 24; the click stores it in forumSession and
        // opens its web page with ACTION_VIEW.
        list.performItemClick(null, 2, 0);
        assertEquals("24", StandIns.app().forumSession.currentConversation.id);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected address is the server URL with /xmlrpc replaced by /conversation/24.
        assertEquals(server.getUrl().replace("/xmlrpc", "/conversation/24"), view.getDataString());

        list.setSelection(0);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh returns the list to its first page, 21 positions, with Chat number 25 on top
        // again.
        StandIns.waitUntil(() -> list.getCount() == 21);
        assertEquals("Chat number 25", row(0, R.id.conversationtitle));
        // a failed later page keeps the rows shown; the next scroll asks again
        StandIns.forumConfig(server, "conversations", false);
        // With conversations turned off, the next-page request fails with the server's message as
        // a toast while the list stays visible.
        list.setSelection(20);
        StandIns.waitUntil(() -> "Conversations are not available.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.getVisibility());
        StandIns.forumConfig(server, "conversations", true);
        // After conversations are turned back on, a different selection, 19, brings the full 26
        // positions.
        list.setSelection(19);
        StandIns.waitUntil(() -> list.getCount() == 26);
    }

    // Job: a sent conversation shows after the reload.
    @Test
    public void sendsANewConversationAndReloads() {
        open("alice", "secret");
        StandIns.waitUntil(() -> list.getCount() == 22);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        var sent = shadowOf(activity).getNextStartedActivityForResult();
        // The new-conversation menu item starts its form for result with request code 8.
        assertEquals(8, sent.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, sent.intent).setup().get();
        ((EditText) form.findViewById(R.id.edit_recipient)).setText("bob");
        ((EditText) form.findViewById(R.id.edit_title)).setText("Weekend plans");
        ((EditText) form.findViewById(R.id.edit_text)).setText("Any ideas?");
        form.findViewById(R.id.button_submit).performClick();
        StandIns.waitUntil(form::isFinishing);
        // Result code 1 is RESULT_FIRST_USER; the same code is fed back to the list activity
        // below.
        assertEquals(1, shadowOf(form).getResultCode());

        shadowOf(activity).receiveResult(sent.intent, 1, null);
        // After the reload, the count is 22 again and the sent conversation is row 0.
        StandIns.waitUntil(() -> list.getCount() == 22 && row(0, R.id.conversationtitle).equals("Weekend plans"));
    }

    // Job: signed out: server message, empty view; new opens sign-in.
    @Test
    public void signedOutShowsTheServerMessageAndOpensSignIn() {
        open(null, null);
        StandIns.waitUntil(() -> "Please sign in to see your conversations.".equals(ShadowToast.getTextOfLatestToast()));
        // The server's refusal appears as a toast, and the list's empty view is visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // While signed out, the menu item starts the sign-in screen through the application
        // instead of the form.
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(StandIns.app()).getNextStartedActivity().getComponent().getClassName());
    }

    // Job: no conversations: the empty view, no error.
    @Test
    public void showsTheEmptyViewWithoutConversations() {
        open("grace", "grace123");
        StandIns.waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        // getLatestToast is null when no toast was shown, so an empty inbox raises no message.
        assertEquals(null, ShadowToast.getLatestToast());
    }
}
