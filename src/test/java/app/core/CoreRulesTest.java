/*
 * A Robolectric test of shared helpers. It checks colour contrast and darkening, checks that
 * AsyncLoadTask runs tasks in order and that a task cancelled in onPreExecute never records
 * anything, and checks same-day dates. Recorder notes each background and post step of a task in
 * one shared list.
 */
package app.core;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.core.common.AsyncLoadTask;
import app.core.helper.ColorHelper;
import app.core.util.ColorUtils;
import app.core.util.DateFormatUtils;

import static com.appyet.StandIns.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the screens rest on: icon contrast, background task order and cancelling, dates. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void contrastColourFollowsBrightness() {
        // Dark blue gets white and white gets black, with or without the leading hash and also
        // from an int colour.
        assertEquals(Color.WHITE, ColorUtils.getContrastColor("#1565C0"));
        assertEquals(Color.BLACK, ColorUtils.getContrastColor("FFFFFF"));
        assertEquals(Color.BLACK, ColorUtils.getContrastColor(Color.YELLOW));
        // Darkening by 0.2 keeps 80% of each channel: 100 becomes 80, 50 becomes 40, and 0 stays
        // 0.
        assertEquals(Color.rgb(80, 40, 0), ColorHelper.darken(Color.rgb(100, 50, 0), 0.2));
    }

    @Test
    public void tasksRunInOrderAndACancelledOneNeverReportsBack() {
        final List<String> seen = new ArrayList<>();
        AsyncLoadTask<Void, Void, String> first = new Recorder(seen, "first", false);
        AsyncLoadTask<Void, Void, String> cancelled = new Recorder(seen, "cancelled", true);
        AsyncLoadTask<Void, Void, String> second = new Recorder(seen, "second", false);
        first.execute();
        cancelled.execute();
        second.execute();
        // Cancelling inside onPreExecute finishes the task before execute returns.
        assertEquals(AsyncLoadTask.TaskStatus.FINISHED, cancelled.getStatus());
        waitUntil(() -> second.getStatus() == AsyncLoadTask.TaskStatus.FINISHED);
        // There are four entries: background and post for first and for second, and none for the
        // cancelled task.
        assertEquals(4, seen.size());
        assertTrue(seen.indexOf("first:background") < seen.indexOf("second:background"));
        assertTrue(seen.indexOf("first:post") < seen.indexOf("second:post"));
    }

    @Test
    public void sameDayNeedsTheSameYear() {
        // Milliseconds in a day.
        long day = 24L * 3600 * 1000;
        Date date = new Date(1700000000000L);
        assertTrue(DateFormatUtils.isSameDay(date, new Date(date.getTime())));
        // A date 365 days later must not count as the same day.
        assertFalse(DateFormatUtils.isSameDay(date, new Date(date.getTime() + 365 * day)));
    }

    /**
     * Records each step under the task's name; cancelEarly cancels the task before its background
     * work.
     */
    static class Recorder extends AsyncLoadTask<Void, Void, String> {
        final List<String> seen;
        final String name;
        final boolean cancelEarly;

        Recorder(List<String> seen, String name, boolean cancelEarly) {
            this.seen = seen;
            this.name = name;
            this.cancelEarly = cancelEarly;
        }

        @Override
        public void onPreExecute() {
            if (cancelEarly) {
                cancel(false);
            }
        }

        @Override
        public String doInBackground(Void... params) {
            // Several tasks add to this list from background work and from post steps, so each add
            // locks it.
            synchronized (seen) {
                seen.add(name + ":background");
            }
            return name + ":post";
        }

        @Override
        public void onPostExecute(String result) {
            synchronized (seen) {
                seen.add(result);
            }
        }
    }
}
