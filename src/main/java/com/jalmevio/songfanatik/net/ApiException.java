package com.jalmevio.songfanatik.net;

import java.io.IOException;

import org.json.JSONObject;

/**
 * An API failure ("success" other than 1) met on a network thread.
 */
public class ApiException extends IOException {

    private static final long serialVersionUID = 4150412377604911553L;

    public ApiException(String message) {
        super(message);
    }

    /**
     * Carries the server's "message", if any.
     */
    public ApiException(JSONObject json) {
        super(json.optString("message"));
    }
}
