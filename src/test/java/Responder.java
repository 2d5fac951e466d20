/*
 * A local HTTP server that records every request URI. It answers the camera server's registration
 * and ID lookup, and serves a blank picture for any other address. The MIDlet reaches it because
 * start sets the http.proxy properties, so requests arrive with the full address in the URI and
 * the tests can match on host names.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The tests' own HTTP responder, reached through the proxy settings as the stand-in is. */
final class Responder {
    /**
     * A copy-on-write list is used because server threads add to it while test threads count it.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Milliseconds that a picture reply waits before it is sent. */
    static volatile long delay = 0;

    static void start() throws IOException {
        // If a proxy port is already set, whether by an earlier call or at JVM start, start keeps
        // that setting and opens no second server.
        if (null != System.getProperty("http.proxyPort")) {
            return;
        }
        // Port 0 lets the system choose a free port. The port is read back below for the proxy
        // property.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", Responder::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    static long count(String part) {
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    static void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        requests.add(uri);
        byte[] body;
        int status = 200;
        if (uri.contains("/mg/reg.php")) {
            // A reply starting with '0' refuses the registration and one starting with '1' accepts
            // it. Only the login "taken" is refused.
            body = (uri.contains("login=taken") ? "0taken" : "1registered").getBytes();
        } else if (uri.contains("/mg/getid.php")) {
            // Only an ID of 1001 at the end of the URI succeeds. Any other ID gets 404 with the
            // same body.
            status = uri.endsWith("id=1001") ? 200 : 404;
            body = "http://cam.tverskaya.example/street.png".getBytes();
        } else {
            try {
                // delay holds back picture replies so ServerJobsTest can stop a download midway.
                // An interrupt simply ends the wait early.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 320 x 240 PNG, larger than the 176-pixel screen used in CanvasRulesTest.
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", out);
            body = out.toByteArray();
        }
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
