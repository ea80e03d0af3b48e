/*
 * Runs ForumRepository against a local test forum server, with a fresh server and repository for
 * each test and module id 1 pointing at it. The tests cover signing in and out, calls refused
 * without a user, the forum config and forum tree, paging and topic kinds, the signed-in user's
 * lists, posting and registering, and the web addresses built from the forum address. The expected
 * counts and ids are what that server serves.
 */
package app.core.service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.model.forum.ForumStatisticsData;
import app.core.service.ForumRepository.ApiResult;
import stub.forum.ForumServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each call of the forum client against the forum stand-in. */
public class ForumRepositoryTest {
    /**
     * These are recreated before each test, so posts, subscriptions and registrations made in one
     * test never reach another.
     */
    private ForumServer server;
    private ForumRepository repository;
    private ForumModule module;

    @Before
    public void setUp() {
        server = ForumServer.start(0);
        repository = new ForumRepository();
        // Every call below passes module id 1, the module registered here.
        module = repository.addModule(1, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Collects topic ids in list order so that results compare as plain lists.
     */
    private static List<String> ids(List<TopicItem> topics) {
        List<String> ids = new ArrayList<>();
        for (TopicItem topic : topics) {
            ids.add(topic.topicId);
        }
        return ids;
    }

    private void signIn(String user, String password) {
        assertTrue(repository.signIn(user, password).success);
        // loadAccount fills module.accountInfo, which the account checks read.
        repository.loadAccount(1);
    }

    @Test
    public void signInChecksThePasswordAndKeepsTheSession() {
        ApiResult<Void> wrong = repository.signIn("alice", "nope");
        assertFalse(wrong.success);
        // A wrong password fails with a message, and an empty user name also fails; both leave the
        // repository signed out.
        assertEquals("Incorrect user name or password.", wrong.message);
        assertFalse(repository.signIn("", "secret").success);
        assertFalse(repository.isSignedIn());

        signIn("alice", "secret");
        assertTrue(repository.isSignedIn());
        assertTrue(module.isSignedIn());
        assertEquals("alice", module.accountInfo.userName);

        // clearAccount reports true and drops the account info, so both the repository and the
        // module read as signed out.
        assertTrue(repository.clearAccount(1));
        assertFalse(repository.isSignedIn());
        assertNull(module.accountInfo);
    }

    @Test
    public void callsThatNeedAUserFailSignedOut() {
        ApiResult<ForumConversationPage> conversations = repository.getConversations(1, 0, 20);
        assertFalse(conversations.success);
        assertNotNull(conversations.message);
        // Without a user, the subscribed topics come back as an empty list rather than as a failed
        // result.
        assertTrue(repository.getSubscribedTopics(1, 0, 20).isEmpty());
        assertFalse(repository.subscribeTopic(1, "101").success);
        assertFalse(repository.newTopic(1, "2", "t", "x").success);
        // Loading the account while signed out leaves accountInfo null.
        repository.loadAccount(1);
        assertNull(module.accountInfo);
    }

    @Test
    public void configAndForumTree() {
        // The capability flags are checked only after loadForumConfig has run.
        repository.loadForumConfig(1);
        assertTrue(module.canSignUp() && module.canMessage() && module.canConversation() && module.isPeopleEnabled()
                && module.isStatisticsEnabled() && module.isUnreadSupported() && module.isGuestSearchAllowed());
        // There are three top-level forums. getForumInfo also finds ids "6" and "7", and returns
        // null for an unknown id.
        assertEquals(3, module.forums.size());
        assertTrue(repository.getForumInfo(1, "1").isCategory);
        ForumInfo technical = repository.getForumInfo(1, "6");
        assertEquals("Technical Questions", technical.forumName);
        assertEquals(2, technical.children.size());
        assertEquals("Android", repository.getForumInfo(1, "7").forumName);
        assertNull(repository.getForumInfo(1, "99"));
    }

    @Test
    public void forumTopicsArePagedAndSplitByKind() {
        // Pages count from 0: forum 2 gives 20 normal topics on page 0 and 5 on page 1.
        assertEquals(20, repository.getForumTopics(1, "2", 0, 20, "").size());
        assertEquals(5, repository.getForumTopics(1, "2", 1, 20, "").size());
        TopicItem deleted = null;
        List<TopicItem> all = repository.getForumTopics(1, "2", 0, 40, "");
        // The normal list leaves out topic 126, which is listed under TOP, but keeps a deleted
        // topic and flags it with isDeleted.
        assertFalse(ids(all).contains("126"));
        for (TopicItem topic : all) {
            if ("115".equals(topic.topicId)) {
                deleted = topic;
            }
        }
        assertTrue(deleted.isDeleted);
        // The ids are sorted because only which ids come back is checked, not their order.
        assertEquals(List.of("126", "128"), ids(repository.getForumTopics(1, "2", 0, 20, "TOP")).stream().sorted().toList());
        assertEquals(List.of("127"), ids(repository.getForumTopics(1, "2", 0, 20, "ANN")));
        assertEquals(List.of("105"), ids(repository.searchTopics(1, 0, 20, "HIKING")));
        // The timeline fills the whole 20-row page.
        assertEquals(20, repository.getTimelineTopics(1, 0, 20).size());
    }

    @Test
    public void listsOfTheSignedInUser() {
        signIn("alice", "secret");
        assertEquals(List.of("125", "202", "302", "703"), ids(repository.getUnreadTopics(1, 0, 20)).stream().sorted().toList());
        assertEquals(13, repository.getParticipatedTopics(1, 0, 20, null, null).size());
        // The by-user calls take a user name and an id and return an ApiResult, with the rows in
        // data.
        assertEquals(5, repository.getTopicsRepliedBy(1, "alice", "1").data.size());
        assertEquals(8, repository.getTopicsStartedBy(1, "bob", "2").data.size());

        assertEquals(3, repository.getSubscribedTopics(1, 0, 20).size());
        // Subscribing and unsubscribing show up in the very next list read.
        assertTrue(repository.subscribeTopic(1, "101").success);
        assertTrue(ids(repository.getSubscribedTopics(1, 0, 20)).contains("101"));
        assertTrue(repository.unsubscribeTopic(1, "105").success);
        assertFalse(ids(repository.getSubscribedTopics(1, 0, 20)).contains("105"));
        // getSubscribedForums reads what loadSubscribedForums fetched, so the load must come
        // first.
        repository.loadSubscribedForums(1);
        assertEquals(2, repository.getSubscribedForums(1).size());

        ApiResult<ForumConversationPage> page = repository.getConversations(1, 1, 20);
        // Page 1 of size 20 holds 5 conversations, so this user has 25 in all.
        assertEquals(5, page.data.conversations.size());
        HashMap<?, ?> profile = (HashMap<?, ?>) page.data.conversations.get(0).userProfiles.get(page.data.conversations.get(0).author);
        // The user name in a conversation's profile map stays as raw bytes rather than a string.
        assertTrue(profile.get("username") instanceof byte[]);
        assertEquals("Cards", repository.getMessages(1).data.get(0).title);
        assertEquals(6, repository.getMembers(1).data.size());
    }

    @Test
    public void postingChangesWhatTheForumReports() {
        signIn("alice", "secret");
        ApiResult<String> posted = repository.newTopic(1, "9", "Fresh", "text");
        assertTrue(posted.success);
        // The new topic comes first on page 0 of forum 9, and posted.data is its id.
        assertEquals(posted.data, repository.getForumTopics(1, "9", 0, 20, "").get(0).topicId);
        ForumStatisticsData stats = repository.getForumStatistics(1).data;
        // The statistics count the topic just posted, and one user is online.
        assertEquals(38, stats.totalThreads.intValue());
        assertEquals(54, stats.totalPosts.intValue());
        assertEquals(1, stats.totalOnline.intValue());

        // The new conversation heads the list, and a conversation with an unknown recipient is
        // refused.
        assertTrue(repository.newConversation(1, "bob", "Hi", "there").success);
        assertEquals("Hi", repository.getConversations(1, 0, 20).data.conversations.get(0).title);
        assertFalse(repository.newConversation(1, "nobody", "Hi", "there").success);

        ApiResult<Void> taken = repository.register(1, "Alice", "pw", "a@example.org");
        assertFalse(taken.success);
        // Alice is refused while alice exists, so the taken check ignores case; the message uses
        // the spelling that was requested.
        assertEquals("The user name Alice is already taken.", taken.message);
        assertTrue(repository.register(1, "heidi", "pw", "h@example.org").success);
        // A newly registered user can sign in at once.
        assertTrue(repository.signIn("heidi", "pw").success);
    }

    @Test
    public void webAddressesFollowTheForumAddress() {
        // Both addresses are built from the module's forum address, here the local server's port.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/topic/101", ForumRepository.getTopicUrl(module, "101", "t", "2", false));
        assertEquals("http://127.0.0.1:" + server.getPort() + "/conversation/7", ForumRepository.getConversationUrl(module, "7"));
    }
}
