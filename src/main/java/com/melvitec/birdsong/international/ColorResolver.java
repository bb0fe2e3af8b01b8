package com.melvitec.birdsong.international;

import android.content.Context;

/** The app's label for the players' share text ("Listening to ..."). */
public class ColorResolver {

    /** The string resource of the app's label. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a label resource that {@link #resolve(Context)} gave. */
    public static String resolve(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
