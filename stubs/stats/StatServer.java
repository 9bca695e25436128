// Stand-in for the stats server behind SendStat (http://stats.example/), which can't be had here.
// tip.php answers the promotions in a JSON data file (promo.json beside this file by default),
// promo.png is their image, and stat.php records and prints each posted form.
// Alone: java stubs/stats/StatServer.java [port], with stats.example resolved to this machine.
package stats;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatServer {

    /** Every request seen, as its path and query, then the posted form if any. */
    public final List<String> seen = new CopyOnWriteArrayList<String>();
    /** The JSON array that tip.php answers. */
    public Path promotions = Path.of("stubs/stats/promo.json");
    private final HttpServer server;

    public StatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestURI() + (form.isEmpty() ? "" : " " + form);
            seen.add(request);
            System.out.println(exchange.getRequestMethod() + " " + request);
            byte[] body;
            if (path.equals("/tip.php")) {
                body = Files.readAllBytes(promotions);
            } else if (path.equals("/stat.php")) {
                body = "ok".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/promo.png")) {
                body = Files.readAllBytes(promotions.resolveSibling("promo.png"));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StatServer(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }
}
