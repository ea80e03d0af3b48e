package app.core.config;

public class Constants {

    /**
     * Which list of topics a ForumTopicFragment shows.
     */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /**
     * Screens reported to analytics; only the feed article view is listed.
     */
    public enum AnalyticsScreen {
        FeedArticleView
    }
}
