package app.core.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * White on dark colours, black on light ones, by the colour's perceived brightness.
     */
    public static int getContrastColor(int color) {
        double brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000.0;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    public static int getContrastColor(String color) {
        return getContrastColor(parseColor(color));
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name; a missing '#' is added.
     */
    public static int parseColor(String color) {
        String value = color.trim();
        if (!value.startsWith("#") && value.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            value = "#" + value;
        }
        return Color.parseColor(value);
    }
}
