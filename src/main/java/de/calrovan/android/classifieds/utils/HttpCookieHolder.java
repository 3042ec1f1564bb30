/*
 * Wraps an HttpCookie with a flag set once by one of two factories, marking it as a session cookie
 * or not; the private constructor leaves those factories as the only way to build one.
 */
package de.calrovan.android.classifieds.utils;

import java.net.HttpCookie;

public class HttpCookieHolder {

    public static final HttpCookieHolder forCookie(HttpCookie cookie) {
        return new HttpCookieHolder(cookie, false);
    }

    public static final HttpCookieHolder forSessionCookie(HttpCookie cookie) {
        return new HttpCookieHolder(cookie, true);
    }

    private final HttpCookie cookie;
    private final boolean isSessionCookie;

    private HttpCookieHolder(HttpCookie cookie, boolean isSessionCookie) {
        this.cookie = cookie;
        this.isSessionCookie = isSessionCookie;
    }

    public HttpCookie getCookie() {
        return cookie;
    }

    public boolean isSessionCookie() {
        return isSessionCookie;
    }

    /**
     * A session cookie counts as expired whatever its own expiry says; any other cookie defers to
     * HttpCookie.hasExpired.
     */
    public boolean hasExpired() {
        return isSessionCookie || cookie.hasExpired();
    }
}
