/*
 * Holds the theme values that loadConfig reads: the dark flag, which is false until set, and two
 * colour strings, which are null until set. Plain getters expose them.
 */
package com.appyet.context;

/**
 * The app's theme from the config file.
 */
public class ThemeManager {

    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public boolean darkTheme;
    public final ThemeConfig themeConfig = new ThemeConfig();

    public boolean isDarkTheme() {
        return darkTheme;
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }
}
