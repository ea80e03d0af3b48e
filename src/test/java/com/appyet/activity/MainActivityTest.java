package com.appyet.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.appyet.StandIns;
import com.google.android.material.tabs.TabLayout;
import com.hovatek.mobile.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stub.forum.ForumServer;

import static org.junit.Assert.assertEquals;

/**
 * The app starts on the forum module with its tabs; the README's start command runs this and
 * keeps the picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private ForumServer server;

    @Before
    public void setUp() {
        // Each test gets a fresh server on a free port, and that URL is written into the forum
        // module, so tearDown must stop it again.
        server = StandIns.startForum();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsOnTheForumModuleWithItsTabs() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills only after background loading, so waitUntil idles the main looper and
        // polls, for up to 15 seconds, until the list has exactly three rows.
        StandIns.waitUntil(() -> {
            ListView list = activity.findViewById(R.id.list);
            return list != null && list.getCount() == 3;
        });

        TabLayout tabs = activity.findViewById(R.id.bottom_panel);
        String[] titles = {"Browse", "Timeline", "Unread", "Subscribed", "Participated", "Account"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals("Forum", activity.getSupportActionBar().getTitle().toString());

        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on setup() having
        // laid out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
