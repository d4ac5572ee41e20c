package at.belnetia.castcontroller.android;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers every http and https request of the tests from here, so nothing reaches the network:
 * the ad filter lists are served from LISTS, any other address fails as an unreachable host.
 */
class ServedLists implements URLStreamHandlerFactory {
    static final String HOSTS = "http://pgl.yoyo.org/adservers/serverlist.php?hostformat=nohtml&showintro=0";
    static final String EASYLIST = "https://easylist.to/easylist/easylist.txt";
    static final Map<String, String> LISTS = new HashMap<>();

    static {
        LISTS.put(HOSTS, "ads.example.net\n\ntracker.example.org\n");
        LISTS.put(EASYLIST, "! Title: EasyList\n||banner.example.com^$popup,third-party\n/adframe/*$script\n||*^$popup\n"
                + "@@||allowed.example.com^\n||after.example.com^\n");
        // easyprivacy.txt is not served: that download fails
    }

    static void install() {
        try {
            URL.setURLStreamHandlerFactory(new ServedLists());
        } catch (Error alreadyInstalled) {
            // one factory per JVM; an earlier sandbox installed it
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("http") && !protocol.equals("https")) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(final URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        String body = LISTS.get(url.toString());
                        if (body == null) throw new IOException("not served: " + url);
                        return new ByteArrayInputStream(body.getBytes("UTF-8"));
                    }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        };
    }
}
