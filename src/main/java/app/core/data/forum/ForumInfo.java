package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * A forum or category in the forum tree.
 */
public class ForumInfo {
    public String forumId;
    public String forumName;
    public String description;
    public String iconUrl;
    public boolean isCategory;
    public boolean hasNewPost;
    /**
     * Never null after parsing: empty for a leaf. findForum recurses into it.
     */
    public List<ForumInfo> children = new ArrayList<>();
}
