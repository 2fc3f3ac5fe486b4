/*
 * Logs every cookie lookup and store at error level but keeps no cookies; put only logs, and get
 * hands back the request's own headers.
 */
package ua.zaltato.me;

import android.util.Log;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.List;
import java.util.Map;

class MeCookieManager extends CookieHandler
{

    // Header values can carry session cookies, so only the header names are logged
    @Override
    public Map<String, List<String>> get(
            URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Log.e(getClass().getName(), "get "+uri.toString()+" "+requestHeaders.keySet().toString());
        // Returns the very map it was given, so nothing comes from stored cookies.
        return  requestHeaders;
    }

    @Override
    public void put(
            URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Nothing is saved here, so later get calls have no saved response cookies.
        Log.e(getClass().getName(), "put "+uri.toString()+" "+responseHeaders.keySet().toString());
    }
}
