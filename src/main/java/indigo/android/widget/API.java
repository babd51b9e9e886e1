package indigo.android.widget;

import android.os.Build;

/**
 * The platform level the app runs on.
 */
public final class API {

    /** Honeycomb (API 11) or later. */
    public static final boolean HC_OR_GREATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    /** Ice Cream Sandwich (API 14) or later. */
    public static final boolean ICS_OR_GREATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private API() {
    }

}
