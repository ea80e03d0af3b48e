package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A conversation, or a private message (title = subject, author = sender).
 * userProfiles is keyed by the author key (the user name); each value is a HashMap with
 * "username" (byte[]) and "icon_url" (String).
 */
public class ForumConversation {
    public String id;
    public String title;
    public String author;
    public Date time;
    /**
     * Never null once parsed: an empty map when the server lists no participants.
     */
    public HashMap<String, Object> userProfiles;
}
