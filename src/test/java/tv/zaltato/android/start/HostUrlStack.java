/*
 * Part of the Android host: Android's own URL stack (its okhttp, in android-all) for the hosts whose
 * requests the JDK's stack cannot send. The Facebook SDK opens every Graph API connection in
 * chunked streaming mode, GET requests too; Android's stack sends such a GET, the JDK's refuses it
 * ("cannot write to a URLConnection if doOutput=false"). Every other address keeps the JDK's stack.
 */
package tv.zaltato.android.start;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Set;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class HostUrlStack {
    private static final Set<String> ANDROID_HOSTS = Set.of("graph.facebook.com");

    private HostUrlStack() {}

    /** Installs the URL stack for https once in this JVM (a later call keeps the first). */
    public static void install() throws IOException {
        URL jdk = new URL("https://localhost/");   // holds the JDK's handler
        URLStreamHandler android = new com.android.okhttp.HttpsHandler();
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return ANDROID_HOSTS.contains(u.getHost())
                            ? ReflectionHelpers.callInstanceMethod(android, "openConnection", ClassParameter.from(URL.class, u))
                            : new URL(jdk, u.toString()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // the JVM keeps the factory of the first start
        }
    }
}
