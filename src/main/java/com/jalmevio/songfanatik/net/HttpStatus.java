package com.jalmevio.songfanatik.net;

import java.util.Locale;

import org.apache.http.impl.EnglishReasonPhraseCatalog;

/**
 * An HTTP status code and its reason phrase.
 */
public final class HttpStatus {

    private final int code;

    private HttpStatus(int code) {
        this.code = code;
    }

    public static HttpStatus valueOf(int code) {
        return new HttpStatus(code);
    }

    /**
     * The standard phrase, e.g. "Not Found" for 404; a code without one gets its class's name.
     */
    public String getReasonPhrase() {
        String phrase = EnglishReasonPhraseCatalog.INSTANCE.getReason(code, Locale.ENGLISH);
        return phrase != null ? phrase : code < 500 ? "Client Error" : "Server Error";
    }
}
