/*
 * Stand-in for the ENOVIA web server: an HTTP server on the loopback that serves the
 * server archive folder (properties, version file, jars, documents) and answers the
 * licence service (POST .../licensingServices) always with a refusal.
 * Usage: ENOVWebServerStandIn FOLDER [PORT]   (PORT 0 or none: a free port)
 */
package enovwebstubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class ENOVWebServerStandIn {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("ENOVWebServer: http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger sessions = new AtomicInteger();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            if (path.endsWith("/licensingServices")) {
                reply(exchange, 403, "Licence refused by the stand-in licence server".getBytes());
                return;
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!exchange.getRequestMethod().equals("GET") || !file.isFile()
                    || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                reply(exchange, 404, ("Not found: " + path).getBytes());
                return;
            }
            exchange.getResponseHeaders().add("Set-Cookie", "ENOVIAWebSession=" + sessions.incrementAndGet());
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
