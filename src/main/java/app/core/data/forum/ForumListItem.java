/*
 * Plain data for one row of a topic list, with public fields and no logic. The fields fall into a
 * forum group (forumId to forumIconUrl) and a topic group (topicId onward), and type tells which
 * kind of row this is. Every field starts at Java's default until set.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * One row of a topic list: a forum (Subscribed mode shows them on top) or a topic.
 */
public class ForumListItem {

    /**
     * Forum marks a forum row and Topic a topic row; nothing here stops fields of the other group
     * from being set too.
     */
    public enum ListItemType {
        Forum, Topic
    }

    public ListItemType type;

    public String forumId;
    public String forumName;
    public String forumDescription;
    public String forumIconUrl;
    public boolean hasNewPost;

    public String topicId;
    public String title;
    public String authorId;
    public String authorName;
    public String postAuthorName;
    public String authorUserName;
    public String shortContent;
    public String iconUrl;
    public Date lastReplyTime;
    public Date postTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
}
