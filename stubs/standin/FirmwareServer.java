package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the firmware (OTA) information servers behind CloudApi's global.ota.example and
 * mainland.ota.example. It runs on this machine and answers GET /api/firmware/latest/?company=&device_name=&model=
 * from the entries a test or try puts in: 200 {"productmodel": entry}, or 404 when it has none.
 */
public class FirmwareServer {

    private final HttpServer server;
    private final Map<List<String>, JSONObject> entries = new ConcurrentHashMap<>();

    /** Starts the server on 127.0.0.1 at port (0: any free port). */
    public static FirmwareServer start(int port) throws IOException {
        return new FirmwareServer(port);
    }

    private FirmwareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/firmware/latest/", this::latest);
        server.start();
    }

    /** http://127.0.0.1:port, the base address to give CloudApi for the hosts it stands in for */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The latest firmware of a device: productmodel holds version, file_checksum, file_size, url,
     * summary, description, ios_version, android_version.
     */
    public void put(String company, String deviceName, String model, JSONObject productmodel) {
        entries.put(Arrays.asList(company, deviceName, model), productmodel);
    }

    private void latest(HttpExchange exchange) throws IOException {
        Map<String, String> query = AccountServer.params(exchange.getRequestURI().getRawQuery());
        JSONObject entry = entries.get(Arrays.asList(query.get("company"), query.get("device_name"), query.get("model")));
        if (entry == null) {
            AccountServer.send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
        } else {
            AccountServer.send(exchange, 200, "application/json",
                    new JSONObject(Collections.singletonMap("productmodel", entry)).toString());
        }
    }
}
