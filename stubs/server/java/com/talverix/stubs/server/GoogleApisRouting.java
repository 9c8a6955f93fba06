// Stand-in for the route to https://maps.googleapis.com: on the host side, sends the app's fixed Google URLs to GoogleWebServicesStub on 127.0.0.1 instead of the Internet.
package com.talverix.stubs.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class GoogleApisRouting {

    private static final String GOOGLE_HOST = "maps.googleapis.com";
    private static final String INSTALLED_PROPERTY = "talverix.stubs.googleApisRouting";

    private GoogleApisRouting() {
    }

    /**
     * Installs, once per JVM, a URL stream handler factory whose "https" handler opens
     * http://127.0.0.1:port + path and query for maps.googleapis.com, and the JDK's own https handler
     * for every other host. The JDK handler is reached without reflection: a URL made before the
     * factory is installed keeps it, and URLs built against that URL as context inherit it.
     */
    public static synchronized void install(int port) {
        if (System.getProperty(INSTALLED_PROPERTY) != null)
            return;
        final URL jdkHttps;
        try {
            jdkHttps = new URL("https://" + GOOGLE_HOST + "/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        final String target = "http://127.0.0.1:" + port;
        URLStreamHandler https = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return resolve(u).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return resolve(u).openConnection(p);
            }

            @Override
            protected int getDefaultPort() {
                return 443;
            }

            private URL resolve(URL u) throws MalformedURLException {
                return GOOGLE_HOST.equalsIgnoreCase(u.getHost()) ? new URL(target + u.getFile()) : new URL(jdkHttps, u.toExternalForm());
            }
        };
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equalsIgnoreCase(protocol) ? https : null);
        } catch (Error e) {
            // A copy of this class in another class loader (e.g. another Robolectric sandbox) got here first.
            System.err.println("GoogleApisRouting: a URL stream handler factory was already installed: " + e.getMessage());
        }
        System.setProperty(INSTALLED_PROPERTY, target);
    }

    public static void install() {
        install(GoogleWebServicesStub.PORT);
    }
}
