package app.support;

import android.graphics.Color;

// Осветление / затемнение цвета (яркость в HSV)
public class ColorUtils {

    public static int lighten(int color, double amount) {
        return changeBrightness(color, amount);
    }

    public static int darken(int color, double amount) {
        return changeBrightness(color, -amount);
    }

    private static int changeBrightness(int color, double amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) Math.max(0.0, Math.min(1.0, hsv[2] + amount));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
