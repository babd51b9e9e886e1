/*
 * Sends the app's named analytics events through FuseAPI. Each public method passes an event name
 * and alternating parameter names and values to register, which builds the parameter map.
 */
package com.jalmevio.songfanatik.net;

import com.fusepowered.fuseapi.FuseAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics events the app sends. Tab times are in milliseconds.
 */
public final class FuseBoxx {
    private FuseBoxx() {
    }

    public static void registerLoadTabEvent(String tab) {
        register("Load Tab", "Tab", tab);
    }

    public static void registerOpenTabEvent(String tab) {
        register("Open Tab", "Tab", tab);
    }

    /**
     * time goes into the map boxed as a Long under "Time", next to the tab's name.
     */
    public static void registerCloseTabEvent(String tab, long time) {
        register("Close Tab", "Tab", tab, "Time", time);
    }

    public static void registerUnloadTabEvent(String tab, long totalTime) {
        register("Unload Tab", "Tab", tab, "Time", totalTime);
    }

    public static void registerSearchEvent(String type) {
        register("Search", "Type", type);
    }

    public static void registerShareEvent(String type) {
        register("Share", "Type", type);
    }

    public static void registerCommentEvent(String type) {
        register("Comment", "Type", type);
    }

    public static void registerFollowEvent(boolean follow) {
        // The boolean picks the event name, and the parameter map is sent empty.
        register(follow ? "Follow" : "Unfollow");
    }

    /**
     * keysAndValues alternate: a parameter's name, then its value.
     */
    private static void register(String event, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Names and values must come in pairs, and each name must be a String. Otherwise
        // keysAndValues[i + 1] or the cast throws. For example, ("Tab", "Home", "Time", 1500L)
        // becomes {Tab=Home, Time=1500}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        FuseAPI.registerEvent(event, params);
    }
}
