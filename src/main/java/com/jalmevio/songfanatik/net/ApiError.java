/*
 * Represents API failures as a Volley error so they reach the listeners through Volley's error
 * path; the JSON constructor builds the message from a server failure reply.
 */
package com.jalmevio.songfanatik.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ApiError extends VolleyError {

    private static final long serialVersionUID = -7972588630996249453L;

    public ApiError() {
    }

    public ApiError(NetworkResponse response) {
        super(response);
    }

    public ApiError(String exceptionMessage) {
        super(exceptionMessage);
    }

    public ApiError(Throwable cause) {
        super(cause);
    }

    public ApiError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
    }

    /**
     * Takes the reply's message field; optString falls back to its default when that field is
     * missing.
     */
    public ApiError(JSONObject json) {
        super(json.optString("message"));
    }
}
