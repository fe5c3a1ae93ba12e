// Stand-in for the collector server (https://collector.example:8018): a small HTTPS server on 127.0.0.1
// that answers 200 to each GET, prints each request's path and query, and keeps them to be read. Its key is
// the PKCS12 file named by property collector.keystore (password collector.storepass), made by the build.
package collector;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Collector {
    private static final List<String> received = new ArrayList<>();
    private static HttpsServer server;

    /** Starts the server once, on the port of property collector.port (8018 by default). */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("collector.port", 8018);
        char[] password = System.getProperty("collector.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("collector.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String hit = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                hit += "?" + query;
            }
            System.out.println("collector: " + exchange.getRequestMethod() + " " + hit);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            synchronized (received) {
                received.add(hit);
                received.notifyAll();
            }
        });
        server.start();
    }

    /** Forgets the requests received so far. */
    public static void clear() {
        synchronized (received) {
            received.clear();
        }
    }

    /** Waits up to ten seconds for count requests, then returns those received. */
    public static List<String> await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            long left;
            while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
                received.wait(left);
            }
            return new ArrayList<>(received);
        }
    }
}
