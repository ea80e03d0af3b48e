package app.core.data.forum;

/**
 * What the user opened last, for the screen that shows it.
 */
public class ForumSession {
    public ForumListItem selectedTopic;
    /**
     * Holds either a conversation or a private message, since both are parsed into
     * ForumConversation.
     */
    public ForumConversation currentConversation;
}
