package com.appyet.data;

/**
 * One module of the app from the config file: a forum or a Twitter timeline.
 */
public class Module {
    public long id;
    public String guid;
    public String name;
    public String type;
    /**
     * null for a module that is not a forum.
     */
    public String forumUrl;

    public String getName() {
        return name;
    }

    public String getGuid() {
        return guid;
    }
}
