// Stand-in for the PPOB customer service, which this program calls but cannot reach here.
// Single-file Java program: java stubs/PpobStub.java [port] [customers file]
// GET /customer?msisdn=N and GET /saldo?msisdn=N look the number up (by msisdn or idPel) in the
// customers file (msisdn|idPel|name|segmentPower|saldo per line) and answer key=value lines;
// an unknown number gets 404 "customer not found".
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class PpobStub {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/ppob-customers.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : List.of("/customer", "/saldo")) {
            server.createContext(path, exchange -> {
                String query = exchange.getRequestURI().getRawQuery();
                String msisdn = query == null ? "" : URLDecoder.decode(query.replaceFirst("^msisdn=", ""), StandardCharsets.UTF_8).trim();
                String[] found = Files.readAllLines(file).stream().map(l -> l.split("\\|"))
                    .filter(f -> f.length == 5 && (f[0].equals(msisdn) || f[1].equals(msisdn))).findFirst().orElse(null);
                String body = found == null ? "customer not found"
                    : path.equals("/customer")
                        ? "name=" + found[2] + "\nmsisdn=" + found[0] + "\nidPel=" + found[1] + "\nsegmentPower=" + found[3] + "\n"
                        : "name=" + found[2] + "\nsaldo=" + found[4] + "\n";
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(found == null ? 404 : 200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        server.start();
        System.out.println("PPOB stand-in on http://127.0.0.1:" + port);
    }
}
