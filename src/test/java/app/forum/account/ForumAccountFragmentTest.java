/*
 * Drives the account tab of MainActivity under Robolectric against a ForumServer that is started
 * before each test and stopped after it. start sets the saved credentials, builds the activity,
 * and waits for its first list. It can then turn every forum feature flag off, selects bottom tab
 * index 5, and waits until the account card shows the expected row labels. The row helpers read
 * labels from the second child of a card view. tap, open, form and submit click a row, capture the
 * intent it starts, and build the target activity; for forms they also feed the result back to
 * MainActivity. Each wait polls through StandIns.waitUntil rather than assuming when a load ends.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Intent;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.appyet.StandIns;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.hovatek.mobile.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.core.data.forum.ForumModule;
import stub.forum.ForumServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * Row labels expected on the account card once signed in; waitRows compares them in order,
     * because list equality from Arrays.asList is ordered.
     */
    private static final String[] IN = {"Messages", "Conversations", "Profile", "Sign out"};
    private ForumServer server;
    private ApplicationContext app;
    private ForumModule module;
    /**
     * Set only by start, so every helper below needs start to have run first.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        server = StandIns.startForum();
        app = StandIns.app();
        // Fetched before start so its credentials and config can be changed before or after the
        // activity is built.
        module = app.forumManager.getForumModule(1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ForumAccountFragment start(boolean signedIn, boolean flags, String... rows) {
        // A null user name is how start leaves the app signed out; the password is stored either
        // way.
        app.credentials.setUserName(module, signedIn ? "alice" : null);
        app.credentials.setPassword(module, "secret");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls until the main list shows three items, so the flag change and tab switch below
        // happen after the activity's first load.
        StandIns.waitUntil(() -> ((ListView) main.findViewById(R.id.list)).getCount() == 3);
        if (!flags) {
            // Sets every entry of forumConfig to false; the flags test expects this to hide the
            // forum card rows and the search item.
            module.forumConfig.replaceAll((k, v) -> false);
        }
        ((TabLayout) main.findViewById(R.id.bottom_panel)).getTabAt(5).select();
        // Waiting for the exact labels confirms the account fragment has rendered before it is
        // looked up below.
        waitRows(rows);
        // The fragment sits in the forum_content container of the child fragment manager of the
        // fragment tagged Module.
        return (ForumAccountFragment) main.getSupportFragmentManager().findFragmentByTag("Module")
                .getChildFragmentManager().findFragmentById(R.id.forum_content);
    }

    private ViewGroup rowViews(int card) {
        View view = main.findViewById(card);
        // A missing or not-visible card yields a fresh empty LinearLayout, so rows returns an
        // empty list instead of throwing; otherwise the rows are the card's child at index 1.
        return view == null || view.getVisibility() != View.VISIBLE ? new LinearLayout(app) : (ViewGroup) ((ViewGroup) view).getChildAt(1);
    }

    private List<String> rows(int card) {
        List<String> labels = new ArrayList<>();
        // rowViews is called again on each pass, so every iteration reads the current view tree.
        for (int i = 0; i < rowViews(card).getChildCount(); i++) {
            labels.add(((TextView) rowViews(card).getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }

    private void waitRows(String... rows) {
        StandIns.waitUntil(() -> rows(R.id.card_account).equals(Arrays.asList(rows)));
    }

    private String header() {
        return ((TextView) main.findViewById(R.id.card_header_title)).getText().toString();
    }

    private void tap(String label) {
        // A label found on the account card is tapped there; any other label is looked up on the
        // forum card, which holds People and Statistics.
        int card = rows(R.id.card_account).contains(label) ? R.id.card_account : R.id.card_forum;
        rowViews(card).getChildAt(rows(card).indexOf(label)).performClick();
    }

    private Activity open(String label, Class<? extends Activity> screen) {
        tap(label);
        // The target is read from the application's shadow, where Robolectric records the next
        // activity it started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of 0 makes a missing module extra fail, since the expected id is 1.
        assertEquals(1, intent.getLongExtra("ARG_MODULE_ID", 0));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void list(Activity activity, int count) {
        StandIns.waitUntil(() -> ((ListView) activity.findViewById(R.id.list)).getCount() == count);
    }

    private Activity form(String label, int code, Class<? extends Activity> screen) {
        tap(label);
        // Forms are started for result from main, so the request comes from main's shadow; the
        // tests expect code 3 for sign-in and 7 for sign-up.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);
        Activity form = Robolectric.buildActivity(screen, request.intent).setup().get();
        // Each form is first submitted with user name x and an empty password, which must raise
        // the fill-in-every-field toast before the real attempts.
        submit(form, "Please fill in every field", "x", "");
        return form;
    }

    private void submit(Activity form, String toast, String... values) {
        // Values map in order onto user name, password and e-mail; with two values, the e-mail
        // field keeps whatever it held.
        int[] ids = {R.id.edit_user_name, R.id.edit_password, R.id.edit_email};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        form.findViewById(R.id.button_submit).performClick();
        // A null toast means success is expected, so the wait ends when the form finishes;
        // otherwise it ends when the latest toast text equals the given message.
        StandIns.waitUntil(() -> toast == null ? form.isFinishing() : toast.equals(ShadowToast.getTextOfLatestToast()));
        if (toast == null) {
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // Robolectric does not deliver the result by itself, so it is handed to main with the
            // intent the form was built from.
            shadowOf(main).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
            waitRows(IN);
            // On success the card header shows the submitted user name and the credential store
            // holds the submitted password.
            assertEquals(values[0], header());
            assertEquals(values[1], app.credentials.getPassword(module));
        }
    }

    @Test // signed-out rows, refused sign-ins, then a good one shows the signed-in card
    public void signsIn() {
        start(false, true, "Sign in", "Sign up");
        assertEquals("Account", header());
        Activity form = form("Sign in", 3, ForumSignInActivity.class);
        // The same form instance is submitted again, so the second call overwrites the refused
        // password.
        submit(form, "Incorrect user name or password.", "alice", "wrong");
        submit(form, null, "alice", "secret");
    }

    @Test // sign up refuses a taken name, registers a new one and signs in
    public void signsUp() {
        start(false, true, "Sign in", "Sign up");
        Activity form = form("Sign up", 7, ForumSignUpActivity.class);
        submit(form, "The user name Alice is already taken.", "Alice", "pw", "a@x.y");
        submit(form, null, "frank", "pw", "f@x.y");
    }

    @Test // each row and the search item start their screen with its extras
    public void rowsOpenTheirScreens() {
        ForumAccountFragment account = start(true, true, IN);
        list(open("Messages", ForumMessageActivity.class), 3);
        open("Conversations", ForumConversationActivity.class);
        Activity person = open("Profile", ForumProfileActivity.class);
        // The profile row passes the user id as a string extra, "1" here.
        assertEquals("1", person.getIntent().getStringExtra("ARG_USER_ID"));
        assertEquals("alice", ((TextView) person.findViewById(R.id.profile_name)).getText().toString());
        list(person, 9);
        // The replied button switches the profile list from 9 rows to 5.
        person.findViewById(R.id.button_replied).performClick();
        list(person, 5);
        // People and Statistics are not account rows, so tap finds them on the forum card.
        list(open("People", ForumPeopleActivity.class), 6);
        open("Statistics", ForumStatisticsActivity.class);
        // The settings screen is built by hand from the profile intent, which carries the module
        // id extra.
        Robolectric.buildActivity(ForumSettingsActivity.class, person.getIntent()).setup();
        assertTrue(account.searchMenuItem.isVisible());
        // The second argument submits the query, which starts the search screen with the text as
        // ARG_SEARCH_QUERY.
        account.searchView.setQuery("hiking", true);
        assertEquals("hiking", shadowOf(app).getNextStartedActivity().getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test // sign out asks, then clears the account and the saved credentials
    public void signsOut() {
        start(true, true, IN);
        tap("Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the dialog's positive button confirms sign-out, and the card falls back to the
        // two signed-out rows.
        waitRows("Sign in", "Sign up");
        assertNull(app.credentials.getUserName(module));
        assertFalse(app.forumManager.isSignedIn());
    }

    @Test // disabled features hide their rows and search; refresh reloads the cards
    public void followsTheFlagsAndRefreshes() {
        // With every flag off, the signed-out account card holds only Sign in and the forum card
        // is empty.
        ForumAccountFragment account = start(false, false, "Sign in");
        assertEquals(Collections.emptyList(), rows(R.id.card_forum));
        assertFalse(account.searchMenuItem.isVisible());
        // Signs in through forumManager without the UI; the card only shows the change after the
        // refresh menu item.
        assertTrue(app.forumManager.signIn("bob", "hunter2").success);
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        // With flags off, the signed-in card has just Profile and Sign out rather than the full IN
        // list.
        waitRows("Profile", "Sign out");
        assertEquals("bob", header());
    }
}
