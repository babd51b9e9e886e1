/*
 * Pins down how Utils turns Volley errors and plain exceptions into text for the user, and which
 * failures it counts as worth retrying. In the cases shown, transport failures map to their string
 * resources, HTTP failure statuses to a "code reason" line, and API refusals to the generic
 * unexpected-error string. isUserRecoverable answers true for timeouts, lost connections and a
 * plain IOException, and false for server and API failures.
 */
package com.jalmevio.songfanatik.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.jalmevio.songfanatik.R;
import com.jalmevio.songfanatik.net.ApiError;
import com.jalmevio.songfanatik.net.ApiException;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Resources of the Robolectric application; Utils receives the same object, so expected
     * strings come from the same resource table.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Builds a ServerError that carries only a status code: empty body, no headers and a
     * not-modified flag of false, so the message can depend on the status alone.
     */
    private static ServerError serverError(int status) {
        return new ServerError(new NetworkResponse(status, new byte[0], Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void volleyErrorsGetTheirMessage() {
        assertEquals(res.getString(R.string.error_connection), Utils.getMessage(new NoConnectionError(), res));
        assertEquals(res.getString(R.string.error_timeout), Utils.getMessage(new TimeoutError(), res));
        // Statuses 404 and 599 both yield the code and its reason phrase, while 302, not a failure
        // status, falls back to the generic network message.
        assertEquals("404 Not Found", Utils.getMessage(serverError(404), res));
        assertEquals("599 Server Error", Utils.getMessage(serverError(599), res));
        assertEquals(res.getString(R.string.error_network), Utils.getMessage(serverError(302), res));
        assertEquals(res.getString(R.string.error_unexpected), Utils.getMessage(new ApiError("refused"), res));
    }

    @Test
    public void exceptionsGetTheirMessage() {
        // EOFException is an IOException, yet it maps to the timeout text, so Utils has to tell it
        // apart from the general IOException case below, which maps to the connection text.
        assertEquals(res.getString(R.string.error_timeout), Utils.getMessage(new EOFException(), res));
        assertEquals("503 Service Unavailable", Utils.getMessage(new HttpResponseException(503, "x"), res));
        assertEquals(res.getString(R.string.error_connection), Utils.getMessage(new IOException(), res));
        assertEquals(res.getString(R.string.error_unexpected), Utils.getMessage(new ApiException("refused"), res));
    }

    @Test
    public void onlyTransportFailuresAreWorthRetrying() {
        assertTrue(Utils.isUserRecoverable(new TimeoutError()));
        assertTrue(Utils.isUserRecoverable(new NoConnectionError()));
        assertFalse(Utils.isUserRecoverable(serverError(500)));
        assertTrue(Utils.isUserRecoverable(new IOException()));
        assertFalse(Utils.isUserRecoverable(new ApiException("refused")));
        // HttpResponseException extends IOException, yet unlike the plain IOException above it is
        // not recoverable, so the HTTP status case has to win over the IOException case.
        assertFalse(Utils.isUserRecoverable(new HttpResponseException(500, "x")));
    }
}
