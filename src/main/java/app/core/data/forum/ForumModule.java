package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * State of one forum module: its endpoint, the server's config, the signed-in account and the
 * loaded forum tree.
 */
public class ForumModule {
    public long moduleId;
    public String forumUrl;
    public Map<String, Object> forumConfig;
    public ForumAccount accountInfo;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;

    // session: the token the server gave at sign-in, sent with every call; null when signed out
    public String sessionToken;

    /**
     * Means the account details are loaded, not just that a token exists. signIn clears
     * accountInfo, so this stays false until loadAccount succeeds.
     */
    public boolean isSignedIn() {
        return accountInfo != null;
    }

    public boolean canSignUp() {
        return getFlag("sign_up");
    }

    public boolean canMessage() {
        return getFlag("private_messages");
    }

    public boolean canConversation() {
        return getFlag("conversations");
    }

    public boolean isPeopleEnabled() {
        return getFlag("people");
    }

    public boolean isStatisticsEnabled() {
        return getFlag("statistics");
    }

    public boolean isUnreadSupported() {
        return getFlag("unread");
    }

    public boolean isGuestSearchAllowed() {
        return getFlag("guest_search");
    }

    /**
     * A missing config, a missing key or an unknown type reads as false. True values are Boolean
     * true, non-zero numbers, and "1" or "true" in any case, also when sent as bytes.
     */
    public boolean getFlag(String key) {
        if (forumConfig == null) {
            return false;
        }
        Object value = forumConfig.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof byte[]) {
            value = new String((byte[]) value);
        }
        if (value instanceof String) {
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        return false;
    }
}
