// The in-memory forum behind the forum server stand-in (ForumServer); for tests, not the real server.
package stub.forum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The forum data and its XML-RPC methods ("forum.NAME"). Every public method is a remote method.
 * Calls that act for a user take the session token from login first ("" for a guest; an unknown
 * token counts as a guest). Results are structs with "result" (boolean) and, on failure,
 * "result_text"; text that users see (titles, names, contents) is sent as base64 (byte[]).
 * Lists are paged with 0-based start and end indexes, both included.
 */
public class ForumHandler {

    static class User {
        int id;
        String name, password, role, avatar;
        Set<Integer> read = new HashSet<>();
        Set<Integer> topicSubs = new HashSet<>();
        Set<Integer> forumSubs = new HashSet<>();
    }

    static class Forum {
        int id, parentId;
        boolean category;
        String name, description;
    }

    static class Reply {
        User author;
        Date time;
    }

    static class Topic {
        int id, forumId, views, likes;
        User author;
        Date time;
        boolean sticky, announcement, closed, deleted;
        String title, text;
        List<Reply> replies = new ArrayList<>();
    }

    static class Conversation {
        int id;
        User starter;
        List<User> participants = new ArrayList<>();
        Date time;
        String title, text;
    }

    static class Message {
        int id;
        User from, to;
        Date time;
        String subject, text;
    }

    /**
     * All state lives only in memory and comes from the seed. The remote methods change it, but
     * nothing is written back.
     */
    Map<String, Boolean> config = new LinkedHashMap<>();
    int guestsOnline;
    List<User> users = new ArrayList<>();
    List<Forum> forums = new ArrayList<>();
    List<Topic> topics = new ArrayList<>();
    List<Conversation> conversations = new ArrayList<>();
    List<Message> messages = new ArrayList<>();
    Map<String, User> sessions = new HashMap<>();

    ForumHandler(InputStream seed) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        BufferedReader reader = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8));
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps empty trailing fields, so a record that ends in '|' still has
            // that field, as an empty string.
            String[] f = line.split("\\|", -1);
            try {
                readRecord(f, format);
            } catch (ParseException | RuntimeException ex) {
                // Any bad record stops the load with its line number. This covers a missing field
                // (index out of bounds), a bad number or date, an unknown user, or a reply to an
                // unknown topic (a null topic throws NullPointerException).
                throw new IOException("forum-seed.txt line " + lineNo + ": " + ex.getMessage(), ex);
            }
        }
    }

    void readRecord(String[] f, SimpleDateFormat format) throws ParseException {
        switch (f[0]) {
            case "config":
                config.put(f[1], Boolean.parseBoolean(f[2]));
                break;
            case "guests":
                guestsOnline = Integer.parseInt(f[1]);
                break;
            case "user": {
                User u = new User();
                u.id = Integer.parseInt(f[1]);
                u.name = f[2];
                u.password = f[3];
                // Field 4 of a user record is never read.
                u.role = f[5];
                u.avatar = f[6];
                users.add(u);
                break;
            }
            case "forum": {
                Forum forum = new Forum();
                forum.id = Integer.parseInt(f[1]);
                forum.parentId = Integer.parseInt(f[2]);
                forum.category = f[3].equals("category");
                forum.name = f[4];
                forum.description = f[5];
                forums.add(forum);
                break;
            }
            case "topic": {
                Topic t = new Topic();
                t.id = Integer.parseInt(f[1]);
                t.forumId = Integer.parseInt(f[2]);
                // seedUser and findTopic search only the records loaded so far. A user must appear
                // in the seed before any record that names them, and a topic before its replies.
                t.author = seedUser(f[3]);
                t.time = format.parse(f[4]);
                List<String> flags = Arrays.asList(f[5].split(","));
                t.sticky = flags.contains("sticky");
                t.announcement = flags.contains("announcement");
                t.closed = flags.contains("closed");
                t.deleted = flags.contains("deleted");
                t.views = Integer.parseInt(f[6]);
                t.likes = Integer.parseInt(f[7]);
                t.title = f[8];
                t.text = f[9];
                topics.add(t);
                break;
            }
            case "reply": {
                Reply r = new Reply();
                r.author = seedUser(f[2]);
                r.time = format.parse(f[3]);
                findTopic(Integer.parseInt(f[1])).replies.add(r);
                break;
            }
            case "read":
                for (String id : f[2].split(",")) {
                    seedUser(f[1]).read.add(Integer.parseInt(id));
                }
                break;
            case "subscribe":
                if (f[2].equals("forum")) {
                    seedUser(f[1]).forumSubs.add(Integer.parseInt(f[3]));
                } else {
                    seedUser(f[1]).topicSubs.add(Integer.parseInt(f[3]));
                }
                break;
            case "conversation": {
                Conversation c = new Conversation();
                c.id = Integer.parseInt(f[1]);
                c.starter = seedUser(f[2]);
                c.participants.add(c.starter);
                for (String name : f[3].split(",")) {
                    c.participants.add(seedUser(name));
                }
                c.time = format.parse(f[4]);
                c.title = f[5];
                c.text = f[6];
                conversations.add(c);
                break;
            }
            case "message": {
                Message m = new Message();
                m.id = Integer.parseInt(f[1]);
                m.from = seedUser(f[2]);
                m.to = seedUser(f[3]);
                m.time = format.parse(f[4]);
                m.subject = f[5];
                m.text = f[6];
                messages.add(m);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    User seedUser(String name) {
        User u = findUser(name, "");
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + name);
        }
        return u;
    }

    // ---- lookups ----

    User findUser(String name, String id) {
        // A non-empty id wins and the name is then ignored. For example, findUser("alice", "7")
        // returns user 7 whatever that user is called. With no id, names match ignoring case.
        for (User u : users) {
            if ((id != null && !id.isEmpty() && String.valueOf(u.id).equals(id))
                    || ((id == null || id.isEmpty()) && u.name.equalsIgnoreCase(name))) {
                return u;
            }
        }
        return null;
    }

    Forum findForum(String id) {
        for (Forum forum : forums) {
            if (String.valueOf(forum.id).equals(id)) {
                return forum;
            }
        }
        return null;
    }

    Topic findTopic(int id) {
        for (Topic t : topics) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    User me(String token) {
        return token == null ? null : sessions.get(token);
    }

    boolean flag(String key) {
        return Boolean.TRUE.equals(config.get(key));
    }

    static Date lastPostTime(Topic t) {
        Date last = t.time;
        for (Reply r : t.replies) {
            if (r.time.after(last)) {
                last = r.time;
            }
        }
        return last;
    }

    static String lastPoster(Topic t) {
        User last = t.author;
        Date time = t.time;
        for (Reply r : t.replies) {
            // Uses !before, so a reply at the same minute as the current latest still wins. Of
            // several posts with equal times, the one listed last is reported.
            if (!r.time.before(time)) {
                last = r.author;
                time = r.time;
            }
        }
        return last.name;
    }

    static boolean postedIn(Topic t, User u) {
        for (Reply r : t.replies) {
            if (r.author == u) {
                return true;
            }
        }
        return false;
    }

    /** Newest activity first. */
    static void sortLatest(List<Topic> list) {
        list.sort((a, b) -> {
            int c = lastPostTime(b).compareTo(lastPostTime(a));
            return c != 0 ? c : Integer.compare(b.id, a.id);
        });
    }

    // ---- structs ----

    static byte[] text(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, Object> ok() {
        Map<String, Object> map = new HashMap<>();
        map.put("result", true);
        return map;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", false);
        map.put("result_text", message);
        return map;
    }

    Map<String, Object> userStruct(User u) {
        Map<String, Object> map = ok();
        map.put("user_id", String.valueOf(u.id));
        map.put("username", text(u.name));
        map.put("icon_url", u.avatar);
        return map;
    }

    Map<String, Object> profile(User u) {
        Map<String, Object> map = new HashMap<>();
        map.put("username", text(u.name));
        map.put("icon_url", u.avatar);
        return map;
    }

    Map<String, Object> topicStruct(Topic t, User me) {
        // Every can_* permission depends only on the role being exactly "moderator". Guests and
        // all other roles get false for all of them.
        boolean moderator = me != null && me.role.equals("moderator");
        Map<String, Object> map = new HashMap<>();
        map.put("forum_id", String.valueOf(t.forumId));
        map.put("topic_id", String.valueOf(t.id));
        map.put("title", text(t.title));
        map.put("author_name", text(t.author.name));
        map.put("author_id", String.valueOf(t.author.id));
        map.put("last_poster", text(lastPoster(t)));
        map.put("short_content", text(t.text.length() > 100 ? t.text.substring(0, 100) : t.text));
        map.put("icon_url", t.author.avatar);
        map.put("is_sticky", t.sticky);
        map.put("is_announcement", t.announcement);
        map.put("is_closed", t.closed);
        map.put("is_deleted", t.deleted);
        // Read state changes only through the seed and newTopic. No call here marks an existing
        // topic as read, so new_post stays true until the seed changes.
        map.put("new_post", me != null && !me.read.contains(t.id));
        map.put("is_subscribed", me != null && me.topicSubs.contains(t.id));
        map.put("can_subscribe", me != null);
        map.put("can_close", moderator);
        map.put("can_delete", moderator);
        map.put("can_stick", moderator);
        map.put("can_move", moderator);
        map.put("can_rename", moderator);
        map.put("can_approve", moderator);
        map.put("reply_count", t.replies.size());
        map.put("view_count", t.views);
        map.put("like_count", t.likes);
        map.put("last_reply_time", lastPostTime(t));
        map.put("post_time", t.time);
        return map;
    }

    /** A page of topics: items start..end (0-based, both included). */
    Map<String, Object> topicPage(List<Topic> list, int start, int end, User me) {
        List<Object> page = new ArrayList<>();
        // The bounds are clamped. For 5 topics, start -2 and end 1 gives items 0 and 1, while
        // start 3 and end 99 gives items 3 and 4. If start is greater than end, the page is empty
        // but still succeeds.
        for (int i = Math.max(start, 0); i <= end && i < list.size(); i++) {
            page.add(topicStruct(list.get(i), me));
        }
        Map<String, Object> map = ok();
        map.put("topics", page.toArray());
        return map;
    }

    boolean hasNewPost(Forum forum, User me) {
        if (me == null) {
            return false;
        }
        for (Topic t : topics) {
            if (t.forumId == forum.id && !t.deleted && !me.read.contains(t.id)) {
                return true;
            }
        }
        for (Forum child : forums) {
            if (child.parentId == forum.id && hasNewPost(child, me)) {
                return true;
            }
        }
        return false;
    }

    Map<String, Object> forumStruct(Forum forum, User me, boolean withChildren) {
        Map<String, Object> map = new HashMap<>();
        map.put("forum_id", String.valueOf(forum.id));
        map.put("forum_name", text(forum.name));
        map.put("description", text(forum.description));
        // Forum icons are always an empty string in this stub.
        map.put("icon_url", "");
        map.put("is_category", forum.category);
        map.put("new_post", hasNewPost(forum, me));
        if (withChildren) {
            map.put("children", childForums(forum.id, me));
        }
        return map;
    }

    Object[] childForums(int parentId, User me) {
        List<Object> list = new ArrayList<>();
        for (Forum forum : forums) {
            if (forum.parentId == parentId) {
                list.add(forumStruct(forum, me, true));
            }
        }
        return list.toArray();
    }

    // ---- remote methods: account ----

    public synchronized Map<String, Object> getConfig() {
        return new HashMap<String, Object>(config);
    }

    public synchronized Map<String, Object> login(String name, String password) {
        User u = findUser(name, "");
        if (u == null || !u.password.equals(password)) {
            return fail("Incorrect user name or password.");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        Map<String, Object> map = userStruct(u);
        map.put("token", token);
        return map;
    }

    public synchronized Map<String, Object> logout(String token) {
        sessions.remove(token);
        return ok();
    }

    /** The user with the given id, else the given name; with neither, the signed-in user. */
    public synchronized Map<String, Object> getUser(String token, String name, String id) {
        // name and id must not be null, because isEmpty would throw. Empty strings mean the value
        // is not given.
        User u = name.isEmpty() && id.isEmpty() ? me(token) : findUser(name, id);
        if (u == null) {
            return fail(name.isEmpty() && id.isEmpty() ? "Please sign in." : "User not found.");
        }
        return userStruct(u);
    }

    public synchronized Map<String, Object> register(String name, String password, String email) {
        if (!flag("sign_up")) {
            return fail("Sign up is closed.");
        }
        name = name.trim();
        if (name.isEmpty() || password.isEmpty() || email.trim().isEmpty()) {
            return fail("Please enter a user name, a password and an email address.");
        }
        if (findUser(name, "") != null) {
            return fail("The user name " + name + " is already taken.");
        }
        User u = new User();
        for (User other : users) {
            // The new id is one more than the highest id present. For ids 3 and 7 it is 8; with no
            // users it is 1.
            u.id = Math.max(u.id, other.id);
        }
        u.id++;
        u.name = name;
        u.password = password;
        u.role = "member";
        // The email is only checked for being non-blank. It is not stored.
        u.avatar = "";
        users.add(u);
        return userStruct(u);
    }

    /**
     * The token is ignored, so guests get the same full list as signed-in users.
     */
    public synchronized Map<String, Object> getMembers(String token) {
        if (!flag("people")) {
            return fail("The members list is not available.");
        }
        List<Object> list = new ArrayList<>();
        for (User u : users) {
            list.add(userStruct(u));
        }
        Map<String, Object> map = ok();
        map.put("users", list.toArray());
        return map;
    }

    public synchronized Map<String, Object> getStatistics(String token) {
        if (!flag("statistics")) {
            return fail("Statistics are not available.");
        }
        int threads = 0;
        int posts = 0;
        Set<User> active = new HashSet<>();
        for (Topic t : topics) {
            if (t.deleted) {
                continue;
            }
            threads++;
            posts += 1 + t.replies.size();
            active.add(t.author);
            for (Reply r : t.replies) {
                active.add(r.author);
            }
        }
        Map<String, Object> map = ok();
        map.put("total_threads", threads);
        map.put("total_posts", posts);
        map.put("total_members", users.size());
        map.put("active_members", active.size());
        // Counts distinct signed-in users, so one user holding two tokens counts once.
        // guest_online is the seeded number, and no call changes it.
        map.put("total_online", new HashSet<>(sessions.values()).size());
        map.put("guest_online", guestsOnline);
        return map;
    }

    // ---- remote methods: forums and topics ----

    public synchronized Object[] getForums(String token) {
        return childForums(0, me(token));
    }

    public synchronized Map<String, Object> getSubscribedForums(String token) {
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to see your subscriptions.");
        }
        List<Object> list = new ArrayList<>();
        for (Forum forum : forums) {
            if (me.forumSubs.contains(forum.id)) {
                list.add(forumStruct(forum, me, false));
            }
        }
        Map<String, Object> map = ok();
        map.put("forums", list.toArray());
        return map;
    }

    /** mode "TOP": sticky topics, "ANN": announcements, anything else: the other topics, deleted included. */
    public synchronized Map<String, Object> getTopics(String token, String forumId, int start, int end, String mode) {
        Forum forum = findForum(forumId);
        if (forum == null) {
            return fail("Forum not found.");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (t.forumId != forum.id) {
                continue;
            }
            boolean wanted;
            // Deleted topics are not filtered in any mode. A topic that is both sticky and an
            // announcement appears under TOP and under ANN, but not in the plain list.
            if (mode.equals("TOP")) {
                wanted = t.sticky;
            } else if (mode.equals("ANN")) {
                wanted = t.announcement;
            } else {
                wanted = !t.sticky && !t.announcement;
            }
            if (wanted) {
                list.add(t);
            }
        }
        sortLatest(list);
        return topicPage(list, start, end, me(token));
    }

    public synchronized Map<String, Object> getSubscribedTopics(String token, int start, int end) {
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to see your subscriptions.");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.deleted && me.topicSubs.contains(t.id)) {
                list.add(t);
            }
        }
        sortLatest(list);
        return topicPage(list, start, end, me);
    }

    /** Topics the user started or replied to; with no name and id, the signed-in user's. */
    public synchronized Map<String, Object> getParticipatedTopics(String token, String name, String id, int start, int end) {
        User me = me(token);
        User u = name.isEmpty() && id.isEmpty() ? me : findUser(name, id);
        if (u == null) {
            return fail(name.isEmpty() && id.isEmpty() ? "Please sign in." : "User not found.");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.deleted && (t.author == u || postedIn(t, u))) {
                list.add(t);
            }
        }
        sortLatest(list);
        return topicPage(list, start, end, me);
    }

    public synchronized Map<String, Object> getUnreadTopics(String token, int start, int end) {
        if (!flag("unread")) {
            return fail("Unread topics are not available.");
        }
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to see unread topics.");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.deleted && !me.read.contains(t.id)) {
                list.add(t);
            }
        }
        sortLatest(list);
        return topicPage(list, start, end, me);
    }

    public synchronized Map<String, Object> getLatestTopics(String token, int start, int end) {
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.deleted) {
                list.add(t);
            }
        }
        sortLatest(list);
        return topicPage(list, start, end, me(token));
    }

    public synchronized Map<String, Object> getTopicsStartedBy(String token, String name, String id) {
        return topicsBy(token, name, id, true);
    }

    public synchronized Map<String, Object> getTopicsRepliedBy(String token, String name, String id) {
        return topicsBy(token, name, id, false);
    }

    Map<String, Object> topicsBy(String token, String name, String id, boolean started) {
        User me = me(token);
        User u = name.isEmpty() && id.isEmpty() ? me : findUser(name, id);
        if (u == null) {
            return fail(name.isEmpty() && id.isEmpty() ? "Please sign in." : "User not found.");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.deleted && (started ? t.author == u : postedIn(t, u))) {
                list.add(t);
            }
        }
        sortLatest(list);
        // Paging is ignored here: every matching topic is returned, from 0 to size-1.
        return topicPage(list, 0, list.size() - 1, me);
    }

    /** Topics whose title or text contains the query, ignoring case. */
    public synchronized Map<String, Object> searchTopics(String token, String query, int start, int end) {
        User me = me(token);
        if (me == null && !flag("guest_search")) {
            return fail("Please sign in to search.");
        }
        String q = query.trim().toLowerCase();
        if (q.isEmpty()) {
            return fail("Please enter a search term.");
        }
        List<Topic> list = new ArrayList<>();
        for (Topic t : topics) {
            if (!t.deleted && (t.title.toLowerCase().contains(q) || t.text.toLowerCase().contains(q))) {
                list.add(t);
            }
        }
        sortLatest(list);
        return topicPage(list, start, end, me);
    }

    public synchronized Map<String, Object> subscribeTopic(String token, String topicId) {
        return setSubscribed(token, topicId, true);
    }

    public synchronized Map<String, Object> unsubscribeTopic(String token, String topicId) {
        return setSubscribed(token, topicId, false);
    }

    Map<String, Object> setSubscribed(String token, String topicId, boolean subscribed) {
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to subscribe.");
        }
        // A topicId that is not all digits is looked up as -1 instead of being parsed, which
        // avoids a NumberFormatException.
        Topic t = findTopic(topicId.matches("\\d+") ? Integer.parseInt(topicId) : -1);
        if (t == null || t.deleted) {
            return fail("Topic not found.");
        }
        if (subscribed) {
            me.topicSubs.add(t.id);
        } else {
            me.topicSubs.remove(t.id);
        }
        return ok();
    }

    public synchronized Map<String, Object> newTopic(String token, String forumId, String subject, String text) {
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to post.");
        }
        Forum forum = findForum(forumId);
        if (forum == null) {
            return fail("Forum not found.");
        }
        if (forum.category) {
            return fail("Topics cannot be posted in a category.");
        }
        if (subject.trim().isEmpty()) {
            return fail("Please enter a subject.");
        }
        Topic t = new Topic();
        for (Topic other : topics) {
            t.id = Math.max(t.id, other.id);
        }
        t.id++;
        t.forumId = forum.id;
        t.author = me;
        t.time = new Date();
        t.title = subject.trim();
        t.text = text;
        topics.add(t);
        me.read.add(t.id);
        Map<String, Object> map = ok();
        map.put("topic_id", String.valueOf(t.id));
        return map;
    }

    // ---- remote methods: conversations and private messages ----

    public synchronized Map<String, Object> getConversations(String token, int start, int end) {
        if (!flag("conversations")) {
            return fail("Conversations are not available.");
        }
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to see your conversations.");
        }
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations) {
            if (c.participants.contains(me)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> {
            int c = b.time.compareTo(a.time);
            return c != 0 ? c : Integer.compare(b.id, a.id);
        });
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(start, 0); i <= end && i < list.size(); i++) {
            Conversation c = list.get(i);
            Map<String, Object> profiles = new HashMap<>();
            for (User u : c.participants) {
                profiles.put(u.name, profile(u));
            }
            Map<String, Object> item = new HashMap<>();
            item.put("conv_id", String.valueOf(c.id));
            item.put("title", text(c.title));
            item.put("author", c.starter.name);
            // Conversations hold no replies, so last_time is always the time the conversation was
            // started.
            item.put("last_time", c.time);
            item.put("participants", profiles);
            page.add(item);
        }
        Map<String, Object> map = ok();
        map.put("conversations", page.toArray());
        return map;
    }

    public synchronized Map<String, Object> newConversation(String token, String recipient, String title, String text) {
        if (!flag("conversations")) {
            return fail("Conversations are not available.");
        }
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to start a conversation.");
        }
        User to = findUser(recipient.trim(), "");
        if (to == null) {
            return fail("User not found: " + recipient);
        }
        if (title.trim().isEmpty()) {
            return fail("Please enter a title.");
        }
        Conversation c = new Conversation();
        for (Conversation other : conversations) {
            c.id = Math.max(c.id, other.id);
        }
        c.id++;
        c.starter = me;
        c.participants.add(me);
        // Starting a conversation with yourself gives a single participant.
        if (to != me) {
            c.participants.add(to);
        }
        c.time = new Date();
        c.title = title.trim();
        c.text = text;
        conversations.add(c);
        Map<String, Object> map = ok();
        map.put("conv_id", String.valueOf(c.id));
        return map;
    }

    /** The signed-in user's received private messages, newest first. */
    public synchronized Map<String, Object> getMessages(String token) {
        if (!flag("private_messages")) {
            return fail("Private messages are not available.");
        }
        User me = me(token);
        if (me == null) {
            return fail("Please sign in to see your messages.");
        }
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.to == me) {
                list.add(m);
            }
        }
        list.sort((a, b) -> {
            int c = b.time.compareTo(a.time);
            return c != 0 ? c : Integer.compare(b.id, a.id);
        });
        List<Object> items = new ArrayList<>();
        for (Message m : list) {
            Map<String, Object> profiles = new HashMap<>();
            profiles.put(m.from.name, profile(m.from));
            Map<String, Object> item = new HashMap<>();
            item.put("msg_id", String.valueOf(m.id));
            item.put("subject", text(m.subject));
            item.put("from", m.from.name);
            item.put("sent", m.time);
            item.put("participants", profiles);
            items.add(item);
        }
        Map<String, Object> map = ok();
        map.put("messages", items.toArray());
        return map;
    }
}
