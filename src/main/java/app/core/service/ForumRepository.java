/*
 * Keeps a table of forum modules keyed by id and makes blocking XML-RPC calls to each module's
 * endpoint, turning the answer structs into the forum data classes. The id-taking methods look
 * their module up through getForumModule, which also makes it currentModule, the module signIn and
 * isSignedIn use, so a module has to be selected before signing in. Calls for a user go through
 * callAsUser, which puts the module's session token first; signIn stores that token, loadAccount
 * fills the account from it and clearAccount drops both. Converters (text, bool, number, array)
 * turn missing or odd values into null, false, 0 or empty, and results carry success, the server's
 * result_text and the data.
 */
package app.core.service;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.data.forum.ForumAccount;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumConversationPage;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.model.forum.ForumStatisticsData;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

/**
 * Talks to each forum module's XML-RPC endpoint. The session is a token the server hands out at
 * sign-in; it is kept on the module and sent first with every call, so calls for a signed-in user
 * are made as that user. All methods block and are meant for background threads. Failures come
 * back as success=false (with the server's message where there is one), null or empty lists.
 */
public class ForumRepository {

    /**
     * Outcome of one call: success is true only when the answer's result is Boolean true; message
     * holds result_text, or the exception's text without its code after a failure; data is filled
     * only on success.
     */
    public static class ApiResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * Like ApiResult but without data; topicAction fills it.
     */
    public static class TopicActionResult {
        public boolean success;
        public String message;
    }

    /**
     * Given to the client for every call; a call with no answer within this many seconds ends in
     * an exception, which the methods report as failure.
     */
    public static final int TIMEOUT_SECONDS = 30;

    /**
     * addModule replaces any earlier module with the same id, and with it that module's token,
     * account and caches. The map is concurrent, so lookups and additions from different threads
     * need no lock.
     */
    public Map<Long, ForumModule> modules = new ConcurrentHashMap<>();
    // the module most recently named by a call; signIn and isSignedIn act on it
    public volatile ForumModule currentModule;

    public ForumRepository() {
    }

    /**
     * The new module has no config, tree, token or account yet; it also becomes currentModule, so
     * a signIn right after addModule acts on it.
     */
    public ForumModule addModule(long moduleId, String forumUrl) {
        ForumModule module = new ForumModule();
        module.moduleId = moduleId;
        module.forumUrl = forumUrl;
        modules.put(moduleId, module);
        currentModule = module;
        return module;
    }

    /**
     * An unknown id returns null and leaves currentModule as it was; a hit makes the module
     * current, which is how an id-taking call selects the module for a later signIn.
     */
    public ForumModule getForumModule(long id) {
        ForumModule module = modules.get(id);
        if (module != null) {
            currentModule = module;
        }
        return module;
    }

    // ---- calls ----

    public Object call(ForumModule module, String method, Object... params) throws XMLRPCException {
        // A new client is made for every call from the module's forumUrl, and the method name gets
        // the forum. prefix, so getConfig is sent as forum.getConfig. An address that cannot be
        // parsed, null included, becomes an XMLRPCException, so callers handle one checked type
        // plus whatever their casts throw.
        try {
            XMLRPCClient client = new XMLRPCClient(new URL(module.forumUrl), XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
            client.setTimeout(TIMEOUT_SECONDS);
            return client.call("forum." + method, params);
        } catch (java.net.MalformedURLException ex) {
            throw new XMLRPCException("Bad forum address: " + module.forumUrl, ex);
        }
    }

    /** Calls a method that answers with a result struct; the token goes first. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> callAsUser(ForumModule module, String method, Object... params) throws XMLRPCException {
        // Builds an array one longer than params with the token in slot 0: params (5, 0, 19) with
        // token abc go out as (abc, 5, 0, 19). The final cast throws ClassCastException when the
        // answer isn't a struct, and the callers' catch of Exception turns that into a failed
        // result.
        Object[] all = new Object[params.length + 1];
        all[0] = token(module);
        System.arraycopy(params, 0, all, 1, params.length);
        return (Map<String, Object>) call(module, method, all);
    }

    /**
     * Signed-out calls send an empty string in the token's place, so the argument positions stay
     * the same.
     */
    public static String token(ForumModule module) {
        return module.sessionToken == null ? "" : module.sessionToken;
    }

    /**
     * Only a Boolean true counts; a null map, a missing key or an integer 1 are all failure.
     */
    public static boolean isOk(Map<String, Object> map) {
        return map != null && Boolean.TRUE.equals(map.get("result"));
    }

    /**
     * Goes through text, so a byte-array value is decoded as UTF-8; null when the map or the key
     * is missing.
     */
    public static String resultText(Map<String, Object> map) {
        return map == null ? null : text(map.get("result_text"));
    }

    /** Fault messages from aXMLRPC end in " [code]"; the user only needs the text. */
    public static String errorMessage(Exception ex) {
        // An exception message "Invalid login [-32]" becomes "Invalid login"; only a trailing
        // space with a bracketed, optionally negative number is removed, and a null message stays
        // null.
        String message = ex.getMessage();
        if (message != null) {
            message = message.replaceFirst(" \\[-?\\d+\\]$", "");
        }
        return message;
    }

    /**
     * Byte arrays are decoded as UTF-8; any other value uses toString, so a number becomes its
     * decimal text.
     */
    public static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    /**
     * A number is true when its int value is non-zero; otherwise the text must be 1 or true in any
     * letter case, so yes, 2 as text, and null all give false.
     */
    public static boolean bool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return "1".equals(text(value)) || "true".equalsIgnoreCase(text(value));
    }

    /**
     * Numbers are cut to int, so 3.9 gives 3; other values are parsed from their trimmed text, so
     * " 12 " gives 12 while null, empty text or 1.5 give 0.
     */
    public static int number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(text(value).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Keeps absence apart from zero: null stays null and anything else goes through number, so
     * unparsable text still becomes 0.
     */
    public static Integer optionalNumber(Object value) {
        return value == null ? null : number(value);
    }

    /**
     * Accepts an Object[] or a List; anything else, null included, gives an empty array, so a loop
     * over a missing key simply does nothing.
     */
    public static Object[] array(Object value) {
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        if (value instanceof List) {
            return ((List<?>) value).toArray();
        }
        return new Object[0];
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---- forum config and tree ----

    @SuppressWarnings("unchecked")
    public void loadForumConfig(long id) {
        // Looking the module up here also makes it currentModule.
        ForumModule module = getForumModule(id);
        if (module == null) {
            return;
        }
        try {
            // getConfig is sent without a token and getForums with one. The config is stored
            // before getForums runs, so if getForums fails the module keeps the new config beside
            // the previous tree; a failure of either call is swallowed.
            module.forumConfig = (Map<String, Object>) call(module, "getConfig");
            Object[] top = (Object[]) call(module, "getForums", token(module));
            module.forums = parseForums(top);
        } catch (Exception ex) {
            // leave what was loaded before
        }
    }

    @SuppressWarnings("unchecked")
    public List<ForumInfo> parseForums(Object[] items) {
        // Recurses into each item's children; a missing children key gives an empty array, so the
        // recursion stops there and children is never null. An item that is not a struct throws
        // ClassCastException to the caller.
        List<ForumInfo> list = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> map = (Map<String, Object>) item;
            ForumInfo info = new ForumInfo();
            info.forumId = text(map.get("forum_id"));
            info.forumName = text(map.get("forum_name"));
            info.description = text(map.get("description"));
            info.iconUrl = text(map.get("icon_url"));
            info.isCategory = bool(map.get("is_category"));
            info.hasNewPost = bool(map.get("new_post"));
            info.children = parseForums(array(map.get("children")));
            list.add(info);
        }
        return list;
    }

    public ForumInfo getForumInfo(long id, String forumId) {
        ForumModule module = getForumModule(id);
        if (module == null || forumId == null) {
            return null;
        }
        // The tree is loaded on first use; if that load fails, forums stays null, the method
        // returns null and the next call tries again.
        if (module.forums == null) {
            loadForumConfig(id);
        }
        return module.forums == null ? null : findForum(module.forums, forumId);
    }

    /**
     * Depth-first: a forum is checked before its children and earlier siblings before later ones,
     * so with duplicate ids the first one met wins. forumId must not be null.
     */
    public static ForumInfo findForum(List<ForumInfo> forums, String forumId) {
        for (ForumInfo info : forums) {
            if (forumId.equals(info.forumId)) {
                return info;
            }
            ForumInfo found = findForum(info.children, forumId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- account ----

    public ApiResult<Void> signIn(String userName, String password) {
        ApiResult<Void> result = new ApiResult<>();
        // Works on currentModule rather than an id, so a module has to be selected first by
        // addModule or an id-taking call; with none, nothing is sent.
        ForumModule module = currentModule;
        if (module == null) {
            result.message = "No forum selected.";
            return result;
        }
        // Whitespace-only names are refused before any call; the name is sent trimmed and a null
        // password as an empty string.
        if (userName == null || userName.trim().isEmpty()) {
            result.message = "Please enter a user name.";
            return result;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) call(module, "login", userName.trim(), orEmpty(password));
            if (isOk(map)) {
                // An answer without a token key leaves sessionToken null, so isSignedIn stays
                // false despite success. accountInfo is cleared so that loadAccount must run to
                // fetch the new user.
                module.sessionToken = text(map.get("token"));
                module.accountInfo = null;
                result.success = true;
            } else {
                // The server's text may be null, and then the result carries no message.
                result.message = resultText(map);
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    /**
     * Checks the token, while ForumModule.isSignedIn checks accountInfo: right after signIn this
     * is true and that one is false until loadAccount succeeds.
     */
    public boolean isSignedIn() {
        ForumModule module = currentModule;
        return module != null && module.sessionToken != null;
    }

    public void loadAccount(long id) {
        ForumModule module = getForumModule(id);
        if (module == null) {
            return;
        }
        // Without a token there is no user to ask about, so no call is made.
        if (module.sessionToken == null) {
            module.accountInfo = null;
            return;
        }
        try {
            Map<String, Object> map = callAsUser(module, "getUser", "", "");
            if (isOk(map)) {
                module.accountInfo = parseAccount(map);
            } else {
                // the server no longer knows this session
                module.accountInfo = null;
                // A refused getUser drops the token too, so isSignedIn turns false; an exception
                // such as a timeout clears only the account and keeps the token for a later try.
                module.sessionToken = null;
            }
        } catch (Exception ex) {
            module.accountInfo = null;
        }
    }

    /**
     * Reads user_id, username and icon_url; used both for the signed-in user and for each row of
     * getMembers.
     */
    public static ForumAccount parseAccount(Map<String, Object> map) {
        ForumAccount account = new ForumAccount();
        account.userId = text(map.get("user_id"));
        account.userName = text(map.get("username"));
        account.avatarUrl = text(map.get("icon_url"));
        return account;
    }

    public boolean clearAccount(long id) {
        ForumModule module = getForumModule(id);
        if (module == null) {
            return false;
        }
        // Starts true so that a module without a token counts as signed out with no call made.
        boolean loggedOut = true;
        if (module.sessionToken != null) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) call(module, "logout", module.sessionToken);
                loggedOut = isOk(map);
            } catch (Exception ex) {
                loggedOut = false;
            }
        }
        // Local state is cleared whether or not the server confirmed; the return value only
        // reports whether logout answered with result true.
        module.sessionToken = null;
        module.accountInfo = null;
        return loggedOut;
    }

    /**
     * Drops only the subscribed-forum list of every module; config, tree, tokens and accounts
     * stay, and each module's next getSubscribedForums asks the server again.
     */
    public void clearCache() {
        for (ForumModule module : modules.values()) {
            module.subscribedForums = null;
        }
    }

    /**
     * Uses call rather than callAsUser, so no token is sent, and it does not sign in; null fields
     * go as empty strings and success and message come straight from the answer.
     */
    public ApiResult<Void> register(long id, String userName, String password, String email) {
        ApiResult<Void> result = new ApiResult<>();
        ForumModule module = getForumModule(id);
        if (module == null) {
            result.message = "No forum selected.";
            return result;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) call(module, "register",
                    orEmpty(userName), orEmpty(password), orEmpty(email));
            result.success = isOk(map);
            result.message = resultText(map);
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    public ApiResult<List<ForumAccount>> getMembers(long id) {
        ApiResult<List<ForumAccount>> result = new ApiResult<>();
        try {
            Map<String, Object> map = callAsUser(requireModule(id), "getMembers");
            result.success = isOk(map);
            result.message = resultText(map);
            if (result.success) {
                result.data = new ArrayList<>();
                // Each users entry becomes a ForumAccount through parseAccount; a successful
                // answer without users gives an empty list.
                for (Object item : array(map.get("users"))) {
                    result.data.add(parseAccount(castMap(item)));
                }
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    public ApiResult<ForumStatisticsData> getForumStatistics(long id) {
        ApiResult<ForumStatisticsData> result = new ApiResult<>();
        try {
            Map<String, Object> map = callAsUser(requireModule(id), "getStatistics");
            result.success = isOk(map);
            result.message = resultText(map);
            if (result.success) {
                ForumStatisticsData data = new ForumStatisticsData();
                // Each count goes through optionalNumber, so a key the server left out stays null
                // instead of reading as 0.
                data.totalThreads = optionalNumber(map.get("total_threads"));
                data.totalPosts = optionalNumber(map.get("total_posts"));
                data.totalMembers = optionalNumber(map.get("total_members"));
                data.activeMembers = optionalNumber(map.get("active_members"));
                data.totalOnline = optionalNumber(map.get("total_online"));
                data.guestOnline = optionalNumber(map.get("guest_online"));
                result.data = data;
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    /**
     * Throwing XMLRPCException lets each caller's single catch turn an unknown id into a failed
     * result whose message names the id, with no network call.
     */
    public ForumModule requireModule(long id) throws XMLRPCException {
        ForumModule module = getForumModule(id);
        if (module == null) {
            throw new XMLRPCException("Unknown forum module " + id);
        }
        return module;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> castMap(Object value) {
        // Unchecked: a value that isn't a map throws ClassCastException at this cast or at the
        // first use of the result.
        return (Map<String, Object>) value;
    }

    // ---- topics ----

    public static TopicItem parseTopic(Map<String, Object> map) {
        // Flags default to false and counts to 0 when a key is missing; a time that did not arrive
        // as a Date gives null.
        TopicItem t = new TopicItem();
        t.forumId = text(map.get("forum_id"));
        t.topicId = text(map.get("topic_id"));
        t.title = text(map.get("title"));
        t.authorName = text(map.get("author_name"));
        t.authorUserName = t.authorName;
        t.postAuthorName = text(map.get("last_poster"));
        t.authorId = text(map.get("author_id"));
        t.shortContent = text(map.get("short_content"));
        t.iconUrl = text(map.get("icon_url"));
        t.isSticky = bool(map.get("is_sticky"));
        t.isAnnouncement = bool(map.get("is_announcement"));
        t.isClosed = bool(map.get("is_closed"));
        t.isDeleted = bool(map.get("is_deleted"));
        t.hasNewPost = bool(map.get("new_post"));
        t.isSubscribed = bool(map.get("is_subscribed"));
        t.canSubscribe = bool(map.get("can_subscribe"));
        t.canClose = bool(map.get("can_close"));
        t.canDelete = bool(map.get("can_delete"));
        t.canStick = bool(map.get("can_stick"));
        t.canMove = bool(map.get("can_move"));
        t.canRename = bool(map.get("can_rename"));
        t.canApprove = bool(map.get("can_approve"));
        t.replyCount = number(map.get("reply_count"));
        t.viewCount = number(map.get("view_count"));
        t.likeCount = number(map.get("like_count"));
        t.lastReplyTime = map.get("last_reply_time") instanceof Date ? (Date) map.get("last_reply_time") : null;
        t.postTime = map.get("post_time") instanceof Date ? (Date) map.get("post_time") : null;
        return t;
    }

    /** Calls a method that answers with a list of topics; data is null when the call fails. */
    public ApiResult<List<TopicItem>> topicList(long id, String method, Object... params) {
        // data stays null on a refused answer or an exception; a successful answer without a
        // topics key gives an empty list.
        ApiResult<List<TopicItem>> result = new ApiResult<>();
        try {
            Map<String, Object> map = callAsUser(requireModule(id), method, params);
            result.success = isOk(map);
            result.message = resultText(map);
            if (result.success) {
                result.data = new ArrayList<>();
                for (Object item : array(map.get("topics"))) {
                    result.data.add(parseTopic(castMap(item)));
                }
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    /** Paged topic list: page p of size n is items p*n .. p*n+n-1; empty list on failure. */
    public List<TopicItem> topicPage(long id, String method, int page, int pageSize, Object... params) {
        // Appends the first and last index after the caller's params, and the last is inclusive:
        // page 2 with size 20 sends 40 and 59, page 0 sends 0 and 19.
        int start = page * pageSize;
        Object[] all = new Object[params.length + 2];
        System.arraycopy(params, 0, all, 0, params.length);
        all[params.length] = start;
        all[params.length + 1] = start + pageSize - 1;
        ApiResult<List<TopicItem>> result = topicList(id, method, all);
        return result.data != null ? result.data : new ArrayList<TopicItem>();
    }

    public List<TopicItem> getForumTopics(long id, String forumId, int page, int pageSize, String mode) {
        // Argument order is forumId, start, end, mode, with the mode after the range unlike
        // topicPage; null forumId or mode go as empty strings. A failed call returns an empty
        // list, the same as a forum without topics.
        int start = page * pageSize;
        ApiResult<List<TopicItem>> result = topicList(id, "getTopics", orEmpty(forumId), start,
                start + pageSize - 1, orEmpty(mode));
        return result.data != null ? result.data : new ArrayList<TopicItem>();
    }

    public List<TopicItem> getSubscribedTopics(long id, int page, int pageSize) {
        // No extra params, so only the token and the range are sent.
        return topicPage(id, "getSubscribedTopics", page, pageSize);
    }

    public List<TopicItem> getParticipatedTopics(long id, int page, int pageSize, String userName, String userId) {
        // The user name and id go before the range, each as an empty string when null.
        return topicPage(id, "getParticipatedTopics", page, pageSize, orEmpty(userName), orEmpty(userId));
    }

    public List<TopicItem> getUnreadTopics(long id, int page, int pageSize) {
        return topicPage(id, "getUnreadTopics", page, pageSize);
    }

    public List<TopicItem> getTimelineTopics(long id, int page, int pageSize) {
        // The timeline is served by the server's getLatestTopics method.
        return topicPage(id, "getLatestTopics", page, pageSize);
    }

    public List<TopicItem> searchTopics(long id, int page, int pageSize, String query) {
        int start = page * pageSize;
        // Query first, then the range: the same order topicPage would produce, built here
        // directly.
        ApiResult<List<TopicItem>> result = topicList(id, "searchTopics", orEmpty(query), start, start + pageSize - 1);
        return result.data != null ? result.data : new ArrayList<TopicItem>();
    }

    public ApiResult<List<TopicItem>> getTopicsStartedBy(long id, String userName, String userId) {
        // No paging: the whole list comes in one call, and the ApiResult is returned so the caller
        // can show the server's message.
        return topicList(id, "getTopicsStartedBy", orEmpty(userName), orEmpty(userId));
    }

    public ApiResult<List<TopicItem>> getTopicsRepliedBy(long id, String userName, String userId) {
        return topicList(id, "getTopicsRepliedBy", orEmpty(userName), orEmpty(userId));
    }

    public TopicActionResult subscribeTopic(long id, String topicId) {
        return topicAction(id, "subscribeTopic", topicId);
    }

    public TopicActionResult unsubscribeTopic(long id, String topicId) {
        return topicAction(id, "unsubscribeTopic", topicId);
    }

    public TopicActionResult topicAction(long id, String method, String topicId) {
        // Shared by subscribe and unsubscribe; a null topic id is sent as an empty string and the
        // server's answer alone decides success.
        TopicActionResult result = new TopicActionResult();
        try {
            Map<String, Object> map = callAsUser(requireModule(id), method, orEmpty(topicId));
            result.success = isOk(map);
            result.message = resultText(map);
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    public ApiResult<String> newTopic(long id, String forumId, String subject, String text) {
        // The new topic's id is read from the answer's topic_id key.
        return postCall(id, "newTopic", "topic_id", orEmpty(forumId), orEmpty(subject), orEmpty(text));
    }

    public ApiResult<String> newConversation(long id, String recipient, String title, String text) {
        // The new conversation's id is read from the answer's conv_id key.
        return postCall(id, "newConversation", "conv_id", orEmpty(recipient), orEmpty(title), orEmpty(text));
    }

    /**
     * idKey names the answer key that holds the new item's id; data is set only on success and is
     * still null when that key is missing.
     */
    public ApiResult<String> postCall(long id, String method, String idKey, Object... params) {
        ApiResult<String> result = new ApiResult<>();
        try {
            Map<String, Object> map = callAsUser(requireModule(id), method, params);
            result.success = isOk(map);
            result.message = resultText(map);
            if (result.success) {
                result.data = text(map.get(idKey));
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    // ---- subscribed forums (cached per module) ----

    public void loadSubscribedForums(long id) {
        ForumModule module = getForumModule(id);
        if (module == null) {
            return;
        }
        try {
            Map<String, Object> map = callAsUser(module, "getSubscribedForums");
            // A refused call caches an empty list, which stays until cleared; an exception leaves
            // null so the next getSubscribedForums tries again.
            module.subscribedForums = isOk(map) ? parseForums(array(map.get("forums"))) : new ArrayList<ForumInfo>();
        } catch (Exception ex) {
            module.subscribedForums = null;
        }
    }

    public List<ForumInfo> getSubscribedForums(long id) {
        ForumModule module = getForumModule(id);
        if (module == null) {
            return new ArrayList<>();
        }
        // Loads on first use; the module's cached list object itself is returned, or a new empty
        // list when the module is unknown or the load threw.
        if (module.subscribedForums == null) {
            loadSubscribedForums(id);
        }
        return module.subscribedForums != null ? module.subscribedForums : new ArrayList<ForumInfo>();
    }

    /**
     * Drops this module's cached subscribed forum list, so the next getSubscribedForums for it
     * reloads from the server.
     */
    public void clearSubscribedTopics(long id) {
        ForumModule module = getForumModule(id);
        if (module != null) {
            module.subscribedForums = null;
        }
    }

    // ---- conversations and private messages ----

    public ApiResult<ForumConversationPage> getConversations(long id, int page, int pageSize) {
        ApiResult<ForumConversationPage> result = new ApiResult<>();
        try {
            // Page 1 with size 25 asks for items 25 to 49; the answer keys conv_id, title, author
            // and last_time fill id, title, author and time.
            int start = page * pageSize;
            Map<String, Object> map = callAsUser(requireModule(id), "getConversations", start, start + pageSize - 1);
            result.success = isOk(map);
            result.message = resultText(map);
            if (result.success) {
                ForumConversationPage data = new ForumConversationPage();
                for (Object item : array(map.get("conversations"))) {
                    Map<String, Object> c = castMap(item);
                    data.conversations.add(parseConversation(c, "conv_id", "title", "author", "last_time"));
                }
                result.data = data;
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    /**
     * No paging; the answer keys msg_id, subject, from and sent fill id, title, author and time.
     */
    public ApiResult<List<ForumConversation>> getMessages(long id) {
        ApiResult<List<ForumConversation>> result = new ApiResult<>();
        try {
            Map<String, Object> map = callAsUser(requireModule(id), "getMessages");
            result.success = isOk(map);
            result.message = resultText(map);
            if (result.success) {
                result.data = new ArrayList<>();
                for (Object item : array(map.get("messages"))) {
                    result.data.add(parseConversation(castMap(item), "msg_id", "subject", "from", "sent"));
                }
            }
        } catch (Exception ex) {
            result.message = errorMessage(ex);
        }
        return result;
    }

    /**
     * The key names are passed in so conversations and messages share one parser. Only
     * participants whose value is a struct are copied, each into its own shallow HashMap under the
     * participant's key; without a participants map userProfiles is empty, never null.
     */
    public static ForumConversation parseConversation(Map<String, Object> map, String idKey, String titleKey,
            String authorKey, String timeKey) {
        ForumConversation c = new ForumConversation();
        c.id = text(map.get(idKey));
        c.title = text(map.get(titleKey));
        c.author = text(map.get(authorKey));
        c.time = map.get(timeKey) instanceof Date ? (Date) map.get(timeKey) : null;
        c.userProfiles = new HashMap<>();
        Object participants = map.get("participants");
        if (participants instanceof Map) {
            for (Map.Entry<String, Object> e : castMap(participants).entrySet()) {
                if (e.getValue() instanceof Map) {
                    c.userProfiles.put(e.getKey(), new HashMap<String, Object>(castMap(e.getValue())));
                }
            }
        }
        return c;
    }

    // ---- links ----

    /** The topic's web address: the forum's scheme, host and port with the path /topic/ID. */
    public static String getTopicUrl(ForumModule module, String topicId, String title, String forumId,
            boolean isAnnouncement) {
        // The path and query of forumUrl are replaced by /topic/ and the id, keeping scheme, host
        // and port.
        return webAddress(module, "/topic/", topicId);
    }

    /**
     * The web address of a conversation, beside the topics' ones.
     */
    public static String getConversationUrl(ForumModule module, String conversationId) {
        return webAddress(module, "/conversation/", conversationId);
    }

    private static String webAddress(ForumModule module, String path, String id) {
        // Returns null when the module, its forumUrl or the id is missing, or when forumUrl
        // doesn't parse, so callers must handle null.
        if (module == null || module.forumUrl == null || id == null) {
            return null;
        }
        try {
            URL url = new URL(module.forumUrl);
            // getPort gives -1 when forumUrl names no port, and the built address then has none
            // either.
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), path + id).toString();
        } catch (java.net.MalformedURLException ex) {
            return null;
        }
    }
}
