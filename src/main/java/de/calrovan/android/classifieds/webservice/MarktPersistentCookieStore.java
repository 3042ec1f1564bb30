/*
 * Cookie store for java.net that keeps each cookie as a JSON string in a named preference store,
 * under the key "cookie_" plus the cookie name. It accepts writes, reads and removals only for the
 * webservice host. Cookies are serialized and parsed by the shared parser. Constructing the store
 * purges values that can't be parsed and persistent cookies that have expired. Every read parses
 * all stored values again. Because the key holds only the cookie name, a later cookie with the
 * same name replaces an earlier one whatever its domain or path.
 */
package de.calrovan.android.classifieds.webservice;

import de.calrovan.android.classifieds.Application;
import de.calrovan.android.classifieds.factory.PulseFactory;
import de.calrovan.android.classifieds.persistence.PreferencesManager;
import de.calrovan.android.classifieds.utils.Assert;
import de.calrovan.android.classifieds.utils.Filter;
import de.calrovan.android.classifieds.utils.HttpCookieHolder;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * {@link CookieStore} which saves the cookies permanently in SharedPreferences. If a cookie has
 * expired it will be removed from the store.
 * 
 */
public class MarktPersistentCookieStore implements CookieStore {

    private static final String SHARED_PREFERENCES_NAME = "marktCookiePreferences";
    private static final String COOKIE_NAME_PREFIX = "cookie_";

    private final PreferencesManager preferencesManager = new PreferencesManager(SHARED_PREFERENCES_NAME);

    private final Parser parser = PulseFactory.getParser();

    public MarktPersistentCookieStore() {
        // The purge runs once per instance, so cookies that expire later stay stored until the
        // next construction, though reads skip them.
        clearExpired();
    }

    private void clearExpired() {
        preferencesManager.removeValues(new Filter<Object>() {

            @Override
            public boolean check(Object value) {
                // unparseable values and expired persistent cookies are removed
                boolean remove = true;
                if (value instanceof String) {
                    final HttpCookieHolder cookieHolder = parseCookie((String) value);
                    // Traced cases: a value that isn't a String or fails to parse keeps remove
                    // true; a session cookie is kept; a persistent cookie is removed only when
                    // hasExpired() is true.
                    if (cookieHolder != null) {
                        if (!cookieHolder.isSessionCookie()) {
                            remove = cookieHolder.hasExpired();
                        }
                    }
                }
                return remove;
            }

        });
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        if (Application.isWebserviceHost(uri)) {
            // Cookies for any other host are dropped without notice; e.g. a cookie named "sid" is
            // stored under "cookie_sid" and overwrites any earlier "sid".
            preferencesManager.setString(COOKIE_NAME_PREFIX + cookie.getName(), serializeCookie(cookie));
        }
    }

    private String serializeCookie(final HttpCookie cookie) {
        try {
            // A JSON failure becomes an unchecked exception, so add() throws instead of storing a
            // partial value.
            return parser.serializeCookie(cookie).toString();
        } catch (JSONException e) {
            throw new IllegalStateException("couldn't serialize a cookie", e);
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // get() requires a URI, while getCookies() passes null to mean every stored cookie with no
        // host filtering.
        Assert.assertNotNull(uri);
        return getCookiesInternal(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return getCookiesInternal(null);
    }

    private final List<HttpCookie> getCookiesInternal(URI uri) {
        final List<HttpCookie> cookies;
        // A URI for another host gets an empty list without reading the preferences.
        if (uri != null && !Application.isWebserviceHost(uri)) {
            cookies = Collections.emptyList();
        } else {
            final Collection<Object> rawValues = preferencesManager.getAllValues();
            if (Assert.isEmpty(rawValues)) {
                cookies = Collections.emptyList();
            } else {
                cookies = new LinkedList<HttpCookie>();
                for (Object object : rawValues) {
                    if (object instanceof String) {
                        final HttpCookieHolder cookieHolder = parseCookie((String) object);
                        if (cookieHolder != null) {
                            // Session cookies are returned even when hasExpired() reports true;
                            // persistent cookies are returned only while they have not expired.
                            if (!cookieHolder.hasExpired() || cookieHolder.isSessionCookie()) {
                                final HttpCookie cookie = cookieHolder.getCookie();
                                if (uri == null || HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
                                    cookies.add(cookie);
                                }
                            }
                        }
                    }
                }
            }
        }
        return cookies;
    }

    /**
     * Malformed JSON gives null instead of an exception, so the purge removes the entry and reads
     * skip it.
     */
    private HttpCookieHolder parseCookie(final String cookieJson) {
        HttpCookieHolder holder = null;
        try {
            holder = parser.parseCookie(new JSONObject(cookieJson));
        } catch (JSONException e) {
        }
        return holder;
    }

    @Override
    public List<URI> getURIs() {
        // URIs are not supported for webservice host cookies
        return Collections.emptyList();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        boolean removed;
        if (!Application.isWebserviceHost(uri)) {
            removed = false;
        } else {
            // Clears the entry by storing null under the name key, so domain and path are ignored
            // and true is returned even when no such cookie was stored.
            preferencesManager.setString(COOKIE_NAME_PREFIX + cookie.getName(), null);
            removed = true;
        }
        return removed;
    }

    @Override
    public boolean removeAll() {
        // Clears the whole preference store and always reports true.
        preferencesManager.removeAll();
        return true;
    }

}
