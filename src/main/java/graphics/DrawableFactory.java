/*
 * Small helpers the screens share: a new GradientDrawable of a given shape that the caller then
 * colours, strokes and rounds, and the trimmed text of an input field.
 */
package graphics;

import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

public final class DrawableFactory {

    private DrawableFactory() {}

    public static GradientDrawable createShape(int shape) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        return drawable;
    }

    public static GradientDrawable createGradient(int shape) {
        return createShape(shape);
    }

    public static String textOf(EditText input) {
        return input.getText().toString().trim();
    }
}
