package com.mivorio.dev377547.app659475;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Looks up a screen among the app's top-level screens (R.array.activity_000_classes, class names
 * relative to the package), and the theme colour and name of the app.
 */
public class ActivityIdResolver {

    /** The index of the context's own class among the top-level screens, or -1. */
    public static int resolve(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        String own = context.getClass().getName();
        for (int i = 0; i < classNames.length; i++) {
            if (own.equals(context.getPackageName() + "." + classNames[i])) {
                return i;
            }
        }
        return -1;
    }

    /** The class name of the top-level screen at the index, or null when there is none. */
    public static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return index >= 0 && index < classNames.length ? classNames[index] : null;
    }

    /** The theme's primary colour, or -1 when the theme sets none. */
    public static int getThemeColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /** The app's name; the theme colour does not change it. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
