package app.core.data.forum;

import java.util.ArrayList;

/**
 * One page of conversations.
 */
public class ForumConversationPage {
    /**
     * Starts empty, so an answer with no conversations gives an empty page, not null.
     */
    public ArrayList<ForumConversation> conversations = new ArrayList<>();
}
