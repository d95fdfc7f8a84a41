/*
 * Static helpers that look up attributes in a context's current theme, with fallbacks when a
 * lookup finds nothing (0, or alpha 0.5), plus a wrapper that puts another theme over a context.
 */
package net.talnevik.soundtrackofpes2011;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        // The attribute array has one element, so index 0 reads it; an unset colour comes back as
        // 0, which is transparent black.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // recycle sits in finally so the TypedArray is given back even when getColor throws.
            array.recycle();
        }
    }

    /**
     * Returns 0 when the theme does not set the attribute.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Only the resource id is read, so an attribute that holds an inline value rather than
            // a resource also yields 0.
            return value.resourceId;
        }
        return 0;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour dimmed by the theme's disabledAlpha, as for an inactive control.
     */
    static int getSecondaryColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // When disabledAlpha resolves, its float scales the alpha and 0.5 is used otherwise. For
        // example, an opaque 255 at 0.5 gives Math.round(127.5) = 128, and the RGB parts stay the
        // same.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
