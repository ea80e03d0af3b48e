package app.core.data.forum;

import java.util.ArrayList;

/**
 * One page of conversations; total is the number of conversations on the server.
 */
public class ForumConversationPage {
    public ArrayList<ForumConversation> conversations = new ArrayList<>();
    public int total;
}
