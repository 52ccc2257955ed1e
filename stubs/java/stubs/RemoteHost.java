/*
 * Stand-in for the remote host that the track arrays name (http://localhost:18080/): a plain file
 * server of the folder stubs/www, which holds the remote track, the .m3u list, the live stream and
 * the Shoutcast /7.html status page. It is not part of the app; the tests and the README's start
 * command run it on this machine.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class RemoteHost {

    public static final int PORT = 18080;

    private static HttpServer server;

    private RemoteHost() {
    }

    /** Starts the server once per process; a server already on the port (another run) is used as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        File root = new File(System.getProperty("stubs.www", "stubs/www")).getAbsoluteFile();
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", found ? contentType(file.getName()) : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Serving " + System.getProperty("stubs.www", "stubs/www") + " on http://localhost:" + PORT + "/");
    }
}
