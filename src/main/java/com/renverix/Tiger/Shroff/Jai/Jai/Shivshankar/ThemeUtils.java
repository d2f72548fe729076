package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

class ThemeUtils {

    /**
     * The color a theme attribute of the context's theme holds; 0 when it holds none.
     */
    static int getColor(Context context, int attr) {
        return getThemeColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource a theme attribute points at; 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the given theme or overlay applied on top.
     */
    static Resources.Theme getThemeColors(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getThemeColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getAccentColor(Resources.Theme theme, int fallback) {
        return getThemeColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
