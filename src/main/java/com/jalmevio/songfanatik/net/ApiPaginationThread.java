/*
 * Loads a list endpoint one page at a time for its pagination base class. Each requestPage call
 * sends the current page token, offset and page size plus the caller's params, then checks the
 * success flag. It converts every element of the named array with the supplied parser and keeps
 * the cursor the server returns for the next call. initRequestParams resets that cursor to the
 * first page, so it has to run before a listing is restarted.
 */
package com.jalmevio.songfanatik.net;

import android.text.TextUtils;
import android.util.Patterns;

import com.jalmevio.songfanatik.SfApplication;
import com.squareup.okhttp.FormEncodingBuilder;

import java.io.IOError;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiPaginationThread<T> extends BasePaginationThread<T> {

    public static interface JsonParser<T> {
        T parseJson(JSONObject json) throws JSONException;
    }

    protected final URL url;
    protected final String arrayName;
    protected final JsonParser<T> parser;

    private String pageToken = "";
    private String offset = "0";

    public ApiPaginationThread(String url, String arrayName, JsonParser<T> parser) {
        // Patterns.WEB_URL accepts "example.com" without a scheme, but new URL rejects it, so that
        // case still ends in the IOError below.
        if (TextUtils.isEmpty(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            throw new IllegalArgumentException("invalid URL");
        }

        if (TextUtils.isEmpty(arrayName)) {
            throw new IllegalArgumentException("invalid arrayName");
        }

        if (parser == null) {
            throw new IllegalArgumentException("parser cannot be null");
        }

        try {
            this.url = new URL(url);
            this.arrayName = arrayName;
            this.parser = parser;

            final String query = this.url.getQuery();
            setTag(this.url.getPath() + (query != null ? "?" + query : ""));

        } catch (MalformedURLException e) {
            throw new IOError(e);
        }
    }

    @Override
    public void initRequestParams(Map<String, Object> params) {
        super.initRequestParams(params);
        // Restores the first-page cursor that the previous listing advanced.
        pageToken = "";
        offset = "0";
    }

    @Override
    protected boolean requestPage(List<T> holder, Map<String, Object> params) throws IOException, JSONException {
        FormEncodingBuilder form = new FormEncodingBuilder();
        form.add("page_token", pageToken);
        form.add("offset", offset);
        form.add("limit", Integer.toString(SfApplication.RECORDS_PER_PAGE));

        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Caller params follow the paging fields, and a repeated key is added twice;
                // String.valueOf turns a null value into "null".
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
        }

        JSONObject json = performRequest(url, form.build());

        //check for error
        if (json.getInt("success") != 1) {
            throw new ApiException(json);
        }

        JSONObject data = json.getJSONObject("data");
        JSONArray items = data.getJSONArray(arrayName);
        for (int i = 0; i < items.length(); ++i) {
            holder.add(parser.parseJson(items.getJSONObject(i)));
        }

        // optString yields an empty string for a missing field, so a reply without next_offset
        // makes requestPage return true, which marks this as the last page.
        pageToken = data.optString("page_token");
        offset = data.optString("next_offset");

        return offset.isEmpty();
    }
}
