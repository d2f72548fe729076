package com.renverix.Tiger.Shroff.Jai.Jai.Shivshankar;

import android.content.Context;

class ActivityNames {

    /**
     * The string resource named after the screen's class, {@code <class>_activity_title}; an empty
     * string for an index outside activity_000_classes.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title",
                "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
