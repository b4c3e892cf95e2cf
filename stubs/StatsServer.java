// A stand-in for the stats server that StatsSender pings (the real one is outside, where no machine here reaches).
// It listens on this machine only, takes GET /stats.php with serverId and time, keeps and prints each ping,
// and answers how many pings it holds from that server id. Start: java -cp target/test-classes StatsServer [port]
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

public class StatsServer {

    static final Map<String, List<String>> pings = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    }

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/stats.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            String serverId = query.get("serverId");
            List<String> times = pings.computeIfAbsent(serverId, id -> new CopyOnWriteArrayList<>());
            times.add(query.get("time"));
            System.out.println("Ping from " + serverId + " at " + query.get("time"));
            byte[] body = ("pings from " + serverId + ": " + times.size()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Stats server on http://127.0.0.1:" + server.getAddress().getPort() + "/stats.php");
        return server;
    }
}
