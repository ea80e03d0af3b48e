package app.core.data.forum;

/**
 * A forum user: the signed-in account, or one row of the members list.
 */
public class ForumAccount {
    /**
     * Filled from the server's user_id, username and icon_url; any of them may be null.
     */
    public String userName;
    public String userId;
    public String avatarUrl;
}
