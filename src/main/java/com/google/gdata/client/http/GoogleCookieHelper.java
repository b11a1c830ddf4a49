package com.google.gdata.client.http;

/**
 * Hands on the value of a {@link GoogleGDataRequest.GoogleCookie}, whose getter is only visible
 * inside this package.
 */
public class GoogleCookieHelper {

    /**
     * A null cookie throws a NullPointerException here.
     */
    public static String getValue(GoogleGDataRequest.GoogleCookie cookie) {
        return cookie.getValue();
    }
}
