// Stand-in for the push notification server that com.tutk.tutkpush.PushManager calls at
// {host}/tpns (cmd=client, mapping, mapsync, rm_mapping), on the JDK's HTTP server. It keeps the
// registered clients and the device UIDs mapped to each, and sends no notification itself.
// Every answer has HTTP status 200 and a body that starts with its code: "200 Success", or
// "404 Unknown client" before cmd=client, or "400 reason" for a request it cannot read. The app
// reads only the body, and would turn an error status into exception text.
// Tests start it with start(0); a start command runs main [port]. The setting "tutkpush.host"
// (see PushManager) points the app at url().
package tpns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TpnsServer {
    private static final String OK = "200 Success";
    private static final Pattern MAP_UID = Pattern.compile("\"uid\":\"([^\"]*)\"");

    private final HttpServer http;
    /** Push token of each registered client, by os/appid/udid. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Device UIDs mapped to each registered client, by the same key. */
    private final Map<String, Set<String>> mappings = new HashMap<>();

    private TpnsServer(HttpServer http) {
        this.http = http;
    }

    public static TpnsServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TpnsServer server = new TpnsServer(http);
        http.createContext("/tpns", server::handle);
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        TpnsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("push server at " + server.url() + " (run the app with -Dtutkpush.host=" + server.url() + ")");
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens.values());
    }

    public synchronized Set<String> mappedUids() {
        Set<String> uids = new HashSet<>();
        for (Set<String> mapped : mappings.values()) {
            uids.addAll(mapped);
        }
        return uids;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            answer = answer(parse(exchange.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            answer = "400 " + e.getMessage();
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(Map<String, String> query) {
        String cmd = query.get("cmd");
        String appId = query.get("appid");
        String udid = query.get("udid");
        if (isEmpty(appId) || isEmpty(udid)) {
            return "400 appid and udid are required";
        }
        String client = query.get("os") + "/" + appId + "/" + udid;
        if ("client".equals(cmd)) {
            if (isEmpty(query.get("token"))) {
                return "400 token is required";
            }
            tokens.put(client, query.get("token"));
            mappings.putIfAbsent(client, new HashSet<>());
            return OK;
        }
        Set<String> mapped = mappings.get(client);
        if (mapped == null) {
            return "404 Unknown client";
        }
        String uid = query.get("uid");
        if ("mapsync".equals(cmd)) {
            String map = new String(Base64.getDecoder().decode(String.valueOf(query.get("map"))), StandardCharsets.UTF_8);
            mapped.clear();
            Matcher matcher = MAP_UID.matcher(map);
            while (matcher.find()) {
                mapped.add(matcher.group(1));
            }
            return OK;
        }
        if (!"mapping".equals(cmd) && !"rm_mapping".equals(cmd)) {
            return "400 Unknown cmd";
        }
        if (isEmpty(uid)) {
            return "400 uid is required";
        }
        if ("mapping".equals(cmd)) {
            mapped.add(uid);
        } else {
            // a UID that is not mapped (its notifications were off) is unmapped already: removing
            // the device waits for this answer
            mapped.remove(uid);
        }
        return OK;
    }

    /** The app puts Base64 values in the query unescaped, so "+" stays "+" here. */
    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(key, URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
