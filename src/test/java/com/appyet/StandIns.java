package com.appyet;

import com.appyet.context.ApplicationContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.forum.ForumHandler;
import stub.forum.ForumServer;

import static org.junit.Assert.fail;

/**
 * Starts the forum stand-in on a free port and points the app's forum module at it; waits for
 * background work while running the main looper.
 */
public final class StandIns {
    public static final long FORUM = 1;

    public static ForumServer startForum() {
        // Port 0 asks for a free port; getUrl then gives the URL with the port that was chosen.
        ForumServer server = ForumServer.start(0);
        app().forumManager.getForumModule(FORUM).forumUrl = server.getUrl();
        return server;
    }

    /** Turns one of the forum stand-in's features on or off, as its seed file's config lines do. */
    @SuppressWarnings("unchecked")
    public static void forumConfig(ForumServer server, String key, boolean on) throws ReflectiveOperationException {
        // The private field is looked up by name, so renaming config in ForumHandler makes this
        // throw NoSuchFieldException at run time.
        Field config = ForumHandler.class.getDeclaredField("config");
        config.setAccessible(true);
        ((Map<String, Boolean>) config.get(server.forum)).put(key, on);
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public static void waitUntil(BooleanSupplier condition) {
        // One 15-second limit covers the whole wait.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Main-thread work posted from background threads, such as a timeline adapter's
            // results, only runs when the looper is idled here.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting");
            }
            try {
                // Polls every 20 ms so background threads can make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
