/*
 * Stand-in for the camera server www.camserver.example (/mg/reg.php, /mg/getid.php) and for the
 * webcams that the camera list points at, none of which can be reached here. The app's JVM is sent
 * here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so requests arrive in absolute form.
 * Run from the project's root: java stubs/CamServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

public class CamServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Properties ids = new Properties();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ids.load(Files.newBufferedReader(Paths.get("stubs/ids.txt")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", CamServer::handle);
        server.start();
        System.out.println("camera server stand-in on port " + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        System.out.println(ex.getRequestMethod() + " " + uri);
        Map<String, String> q = query(uri.getRawQuery());
        if ("www.camserver.example".equals(uri.getHost()) && "/mg/reg.php".equals(uri.getPath())) {
            reply(ex, 200, register(q.get("login"), q.get("passw"), q.get("email")).getBytes(StandardCharsets.UTF_8));
        } else if ("www.camserver.example".equals(uri.getHost()) && "/mg/getid.php".equals(uri.getPath())) {
            String address = ids.getProperty(String.valueOf(q.get("id")));
            if (!String.valueOf(q.get("passw")).equals(passwords.get(String.valueOf(q.get("login"))))) {
                reply(ex, 403, "unknown login".getBytes(StandardCharsets.UTF_8));
            } else if (null == address) {
                reply(ex, 404, "unknown camera".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, address.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            reply(ex, 200, picture(uri.toString()));
        }
    }

    /** A reply that starts with '1' registers the login, one that starts with '0' refuses it. */
    static synchronized String register(String login, String password, String email) {
        if (null == login || null == password || null == email || login.isEmpty()) {
            return "0Login, password and e-mail are needed.";
        }
        if (passwords.containsKey(login)) {
            return "0The login " + login + " is taken.";
        }
        passwords.put(login, password);
        return "1The login " + login + " is registered.";
    }

    /** A webcam frame: larger than the phone's screen, with the address and the time drawn on it. */
    static byte[] picture(String address) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x3a6ea5));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.drawRect(4, 4, 311, 231);
        g.drawString(address, 10, 30);
        g.drawString(new Date().toString(), 10, 220);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (null != raw) {
            for (String pair : raw.split("&")) {
                int p = pair.indexOf('=');
                if (p > 0) {
                    q.put(pair.substring(0, p), URLDecoder.decode(pair.substring(p + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
