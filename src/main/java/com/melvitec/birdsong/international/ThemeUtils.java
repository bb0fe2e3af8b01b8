package com.melvitec.birdsong.international;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the players' colours from the theme: the toolbar theme's text colours tint the controls. */
public class ThemeUtils {

    /** The resource id a theme attribute points at, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context under the given theme (style) on top of its own. */
    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, for controls that are off; defaultColor when unset. */
    public static int getInactiveColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /** The colour a theme attribute names, e.g. R.attr.colorPrimary; 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
