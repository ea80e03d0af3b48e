/*
 * Plain topic row that ForumRepository.parseTopic fills from one struct of a server topic list: a
 * missing key leaves text null, flags false and counts 0, and a time not sent as a Date leaves the
 * date null.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * One row of a topic list. authorName is the topic starter, postAuthorName the last poster.
 */
public class TopicItem {
    public String forumId;
    public String topicId;
    public String title;
    public String authorName;
    public String postAuthorName;
    /**
     * parseTopic copies authorName here, so both fields hold the same text.
     */
    public String authorUserName;
    public String authorId;
    public String shortContent;
    public String iconUrl;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean hasNewPost;
    public boolean isSubscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
}
