/*
 * Checks ForumStatisticsActivity for module 1 against a ForumServer. The tests cover the
 * statistics card's label=value rows, their refresh after new topics, the cutting of long values,
 * and the empty view on failure. setUp waits until the card has rows, so each test starts from a
 * loaded card. rows reads each row's label and value from the card's second child, or returns
 * nothing while the card is not visible.
 */
package app.forum.account;

import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.Drawable;
import android.view.*;
import android.widget.*;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.appyet.StandIns;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.hovatek.mobile.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

import app.core.model.StatisticRow;
import stub.forum.*;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    private ForumServer server;
    private ForumStatisticsActivity activity;

    @Before
    public void setUp() {
        server = StandIns.startForum();
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, new Intent().putExtra("ARG_MODULE_ID", 1L)).setup().get();
        StandIns.waitUntil(() -> !rows().isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View card() {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private ViewGroup rowViews() {
        // A card that is not visible yields a fresh empty LinearLayout, so rows returns an empty
        // list.
        return card().getVisibility() == View.VISIBLE ? (ViewGroup) ((ViewGroup) card()).getChildAt(1) : new LinearLayout(activity);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rowViews().getChildCount(); i++) {
            View row = rowViews().getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_label)).getText() + "=" + ((TextView) row.findViewById(R.id.row_value)).getText());
        }
        return rows;
    }

    @Test // the card shows the stand-in's counts; a refresh shows new topics, digits grouped
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheCountsAndRefreshes() {
        // the refresh icon is drawn white on the app's dark blue action bar
        Drawable icon = ((ActionMenuItemView) activity.findViewById(R.id.menu_refresh)).getItemData().getIcon();
        Bitmap drawn = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 24, 24);
        icon.draw(new Canvas(drawn));
        // Samples the centre pixel (12, 12) of the 24 by 24 bitmap the icon was drawn into.
        assertEquals(Color.WHITE, drawn.getPixel(12, 12));
        assertEquals(Arrays.asList("Threads=37", "Posts=53", "Members=6", "Active members=5", "Online=0", "Guests online=3"), rows());
        // Logs in on the server object itself and uses its token to add 1000 topics to forum 2
        // without going through the app.
        String token = (String) server.forum.login("bob", "hunter2").get("token");
        for (int i = 0; i < 1000; i++) {
            server.forum.newTopic(token, "2", "New " + i, "Text");
        }
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Threads and Posts each rise by 1000 and are shown with comma grouping (37 becomes
        // 1,037); Online goes from 0 to 1 after the login.
        List<String> rows = Arrays.asList("Threads=1,037", "Posts=1,053", "Members=6", "Active members=5", "Online=1", "Guests online=3");
        StandIns.waitUntil(() -> rows().equals(rows));
    }

    @Test // values over 20 characters are cut with "..." and a tap toasts the full value
    public void cutsLongValues() {
        StatisticRow cut = new StatisticRow();
        cut.label = "A";
        // The value has 21 characters, one over the limit, so the row shows the first 19 followed
        // by "...".
        cut.value = "123456789012345678901";
        ForumStatisticsFragment shown = (ForumStatisticsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // An inner-class card is built on the shown fragment and swapped in, so no server call is
        // involved.
        ForumStatisticsFragment.StatisticsCard card = shown.new StatisticsCard(activity);
        card.setItems(Arrays.asList(cut));
        shown.statsCard.replaceCard(card);
        assertEquals(Arrays.asList("A=1234567890123456789..."), rows());
        rowViews().getChildAt(0).performClick();
        assertEquals(cut.value, ShadowToast.getTextOfLatestToast());
    }

    @Test // a failed call hides the card and shows the empty view and the server's message
    public void showsTheServersMessageOnFailure() throws Exception {
        StandIns.forumConfig(server, "statistics", false);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        StandIns.waitUntil(() -> "Statistics are not available.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed call leaves the card gone (not just invisible) and the empty view shown.
        assertEquals(View.GONE, card().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }
}
