/*
 * Wraps Android theme lookups. resolveThemeId finds the resource an attribute points to,
 * themedContext wraps a context in a given theme, and the color methods read a single attribute
 * through obtainStyledAttributes, using a fallback color when the theme does not set it.
 */
package nl.nordato.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and themes from theme attributes.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The theme or style an attribute refers to, or 0 when the theme does not set it.
     */
    public static int resolveThemeId(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows references, so resourceId is the final
        // theme or style; when the lookup returns false the method returns 0.
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int primaryTextColor(Context context) {
        // A fallback of 0 means an unset attribute gives color int 0, not an error.
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int secondaryTextColor(Context context, int fallbackColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallbackColor);
    }

    public static int resolveColor(Context context, int attrRes) {
        return resolveColor(context, attrRes, 0);
    }

    private static int resolveColor(Context context, int attrRes, int fallbackColor) {
        // The array holds one attribute, so its color is at index 0; finally recycles the
        // TypedArray even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attrRes});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
