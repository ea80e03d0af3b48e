package app.core.helper;

import android.graphics.Color;

public class ColorHelper {

    /**
     * Moves each channel towards black by the given fraction (0 keeps the colour, 1 gives black).
     */
    public static int darken(int color, double fraction) {
        double keep = 1.0 - fraction;
        // Alpha is kept. Example: 0xFF804020 at 0.5 gives 0xFF402010.
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep),
                (int) Math.round(Color.blue(color) * keep));
    }
}
