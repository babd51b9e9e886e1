/*
 * Volley request for an API whose replies are an object with a success flag and a data field; it
 * hands the data array to a listener. The constructor picks POST when form params are given and
 * GET otherwise, and every instance sends the same Cache-Control header. parseNetworkResponse
 * decodes the body, turns a success value other than 1 into an ApiError, and may override the
 * cache lifetime. deliverResponse and deliverError then pass the outcome, with the request itself,
 * to the listener. cancel clears the listener, so nothing is delivered after it.
 */
package com.jalmevio.songfanatik.net;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.jalmevio.songfanatik.SfApplication;
import com.jalmevio.songfanatik.etc.App;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonArrayRequest extends Request<JSONArray> implements Cloneable {

    public interface Listener {
        void onResponse(ApiJsonArrayRequest request, JSONArray result);
        void onErrorResponse(ApiJsonArrayRequest request, VolleyError error);
    }

    /**
     * One map shared by every instance and returned as-is from getHeaders, so a change made to it
     * affects all requests.
     */
    private static final Map<String, String> DEFAULT_HEADERS = new ArrayMap<>(1);
    static {
        //keep response in cache for up to 4 weeks
        DEFAULT_HEADERS.put("Cache-Control", "max-stale=" + SfApplication.MAX_STALE);
    }

    private final Map<String, String> params;
    /**
     * Zero keeps the lifetime parsed from the response headers; any other value is copied into
     * both ttl and softTtl of the cache entry.
     */
    private long cacheTtl;
    private Listener resultListener;

    public ApiJsonArrayRequest(String url, Map<String, String> params) {
        // A null map means a GET with no body; any non-null map, even an empty one, makes a POST
        // whose form body Volley builds from getParams.
        super(params != null ? Method.POST : Method.GET, url, null);

        setCacheTtl(0);

        this.params = params;
    }

    @Override
    public Map<String, String> getHeaders() {
        return DEFAULT_HEADERS;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * Set a custom ttl & soft-ttl value for the cache. If the value is set
     * to zero (default) then it will not override the default value.
     *
     * @param ttl
     */
    public void setCacheTtl(long ttl) {
        this.cacheTtl = ttl;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> result;

        try {
            // parseCharset falls back to Volley's default when the Content-Type header names no
            // charset.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            String rawData = new String(response.data, charset);
            JSONObject json = new JSONObject(rawData);
            // getInt throws JSONException when success is missing or not numeric, and the catch
            // below reports that as an ApiError.
            if (json.getInt("success") == 1) {
                JSONArray serverData = json.getJSONArray("data");
                // May be null, for example when the headers forbid caching; the data is still
                // delivered, just without a cache entry or ttl override.
                Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response);
                if (cache != null && cacheTtl != 0) {
                    cache.ttl = cacheTtl;
                    cache.softTtl = cacheTtl;
                }

                result = Response.success(serverData, cache);
            } else {
                result = Response.error(new ApiError(json));
            }
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException e) {
            // Malformed JSON or missing fields surface as an ApiError rather than Volley's
            // ParseError, so ParseError means only an unsupported charset.
            result = Response.error(new ApiError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        // Null after cancel, so a response that arrives late is dropped.
        if (resultListener != null) {
            resultListener.onResponse(this, response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Errors are only logged while a listener is still attached.
        if (resultListener != null) {
            Log.e(App.TAG_HTTP, getUrl() + "\n" + error.toString());
            resultListener.onErrorResponse(this, error);
        }
    }

    /**
     * Sets the listener for when the response arrives.
     * Note: You should not try to reuse the same request twice.
     * Instead, create a new instance of ApiJsonArrayRequest by calling {@link #clone()}.
     *
     * @param callback
     */
    public void setListener(Listener callback) {
        resultListener = callback;
    }

    /**
     * Creates a copy of the current request, including its listener.
     */
    @Override
    public ApiJsonArrayRequest clone() {
        // The copy shares the same params map object with the original.
        ApiJsonArrayRequest clone = new ApiJsonArrayRequest(getUrl(), params);
        clone.setCacheEntry(getCacheEntry());
        clone.setCacheTtl(cacheTtl);
        clone.setListener(resultListener);
        clone.setShouldCache(shouldCache());
        clone.setTag(getTag());
        return clone;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing the listener stops delivery even if Volley has already parsed a response.
        resultListener = null;
    }
}
