package com.appyet.metadata;

/**
 * A Twitter module's settings: the API keys and which timeline it shows (User, Search,
 * Collection or List, with its values).
 */
public class MetadataModuleTwitter {
    /**
     * Values as read from the config; empty when a key is absent.
     */
    public String ConsumerKey;
    public String ConsumerSecret;
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
