package app.core.model.forum;

/**
 * Forum statistics as counted by the server; a field is null when the server did not send it.
 */
public class ForumStatisticsData {
    /**
     * Integer rather than int, so a missing count stays null instead of reading as 0.
     */
    public Integer totalThreads;
    public Integer totalPosts;
    public Integer totalMembers;
    public Integer activeMembers;
    public Integer totalOnline;
    public Integer guestOnline;
}
