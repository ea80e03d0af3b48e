package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * A forum or category in the forum tree. parentId is "0" or empty for top-level entries.
 */
public class ForumInfo {
    public String forumId;
    public String forumName;
    public String description;
    public String iconUrl;
    public String parentId;
    public boolean isCategory;
    public boolean hasNewPost;
    public List<ForumInfo> children = new ArrayList<>();
}
