package com.appyet.context;

/**
 * Settings from the config file; searchMode is 1 when the file leaves it out.
 */
public class UiSettings {
    /**
     * 1: search from the action bar's search item; 2: also from the search box of the top panel.
     */
    public int searchMode;

    public int getSearchMode() {
        return searchMode;
    }
}
