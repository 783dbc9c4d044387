package god.utils;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtils {

    /**
     * Returns the colour that the context's theme gives the attribute, or defaultColor.
     */
    public static int getThemeColor(Context context, int attribute, int defaultColor) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[]{attribute});
        try {
            return attributes.getColor(0, defaultColor);
        } finally {
            attributes.recycle();
        }
    }
}
