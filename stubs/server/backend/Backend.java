package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend and the carrier's side of the world (servers that can't be had
 * here): a small HTTP server on 127.0.0.1 that answers by looking things up in a properties file
 * (backend.properties beside this file) and keeps what changes while it runs.
 * Run: java stubs/server/backend/Backend.java [port] [data file]
 */
public class Backend {
    public static final String DATA_FILE = "stubs/server/backend/backend.properties";
    /** The port of the app's backend_url setting. */
    public static final int PORT = 8377;

    /** The data: read from the file, changed by subscriptions and issued lifecycle ids. */
    public final java.util.Properties data = new java.util.Properties();
    private final String mDataFile;
    private final HttpServer mServer;

    public Backend(String dataFile, int port) throws IOException {
        mDataFile = dataFile;
        reset();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new Backend(args.length > 1 ? args[1] : DATA_FILE, port);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Reloads the data file, dropping what changed while running. */
    public synchronized void reset() throws IOException {
        data.clear();
        try (Reader reader = Files.newBufferedReader(Paths.get(mDataFile))) {
            data.load(reader);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null)
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        String[] path = uri.getPath().substring(1).split("/", 2);
        String arg = path.length > 1 ? path[1] : "";
        String reply;
        synchronized (this) {
            reply = answer(path[0], arg, query, exchange);
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        if (exchange.getResponseCode() == -1)
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("backend: " + uri + " -> " + exchange.getResponseCode());
    }

    /** The reply body, or null for 404; a redirect is sent here. */
    private String answer(String path, String arg, Map<String, String> query, HttpExchange exchange) throws IOException {
        String networkMsisdn = data.getProperty("network.msisdn", "");
        switch (path) {
            case "config": {
                List<String> keys = new ArrayList<>();
                for (String key : data.stringPropertyNames())
                    if (key.startsWith("config."))
                        keys.add(key.substring("config.".length()));
                return "{" + json("config.", keys) + "}";
            }
            case "subscribed": {
                String[] subscriber = subscriber(query.get("msisdn"));
                return String.valueOf(subscriber != null && subscriber[0].equals(query.get("carrier")) && Boolean.parseBoolean(subscriber[1]));
            }
            case "subscription-info": {
                String carrier = query.get("carrier");
                return data.getProperty("carrier." + carrier + ".cgUrl") == null ? null
                        : "{" + json("carrier." + carrier + ".", List.of("cgUrl", "smsSubsShortNumber", "smsSubsKeyword", "smsSubsResponse")) + "}";
            }
            case "he": {
                // The carrier of the number that the mobile network gives the caller.
                String[] subscriber = subscriber(networkMsisdn);
                if (subscriber == null)
                    return null;
                String carrier = subscriber[0];
                if (data.getProperty("carrier." + carrier + ".externalUrlForMsisdn") != null)
                    return "{\"carrier\":" + quote(carrier) + "," + json("carrier." + carrier + ".", List.of("externalUrlForMsisdn", "returnUrl")) + "}";
                return "{\"carrier\":" + quote(carrier) + ",\"msisdn\":" + quote(networkMsisdn) + ",\"isSubscribed\":" + subscriber[1] + "}";
            }
            case "carrier": {
                // The carrier's own page: back to the return url with the number or a lifecycle id.
                String returnUrl = data.getProperty("carrier." + arg + ".returnUrl");
                if (returnUrl == null || subscriber(networkMsisdn) == null)
                    return null;
                String parameter = data.getProperty("carrier." + arg + ".gives", "msisdn");
                String value = networkMsisdn;
                if (parameter.equals("lcid")) {
                    value = UUID.randomUUID().toString();
                    data.setProperty("lcid." + value, networkMsisdn);
                }
                exchange.getResponseHeaders().set("Location", returnUrl + "?" + parameter + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(302, -1);
                return "";
            }
            case "lcid":
                return data.getProperty("lcid." + query.get("lcid"));
            case "cg": {
                // The carrier's CG page subscribes the number that the mobile network gives.
                String[] subscriber = subscriber(networkMsisdn);
                if (subscriber == null || !arg.equals(subscriber[0]))
                    return null;
                data.setProperty("subscriber." + networkMsisdn, arg + ",true");
                return "<html><body>Subscribed</body></html>";
            }
            case "sms":
                // The carrier's SMS gateway: an SMS from the phone to a short number, answered with
                // the carrier's reply (empty for none).
                for (String key : data.stringPropertyNames()) {
                    if (!key.endsWith(".smsSubsShortNumber") || !data.getProperty(key).equals(query.get("to")))
                        continue;
                    String prefix = key.substring(0, key.length() - "smsSubsShortNumber".length());
                    if (query.get("text").equalsIgnoreCase(data.getProperty(prefix + "smsSubsKeyword")))
                        return data.getProperty(prefix + "smsConfirmation");
                    if (query.get("text").equalsIgnoreCase(data.getProperty(prefix + "smsSubsResponse")) && subscriber(networkMsisdn) != null)
                        data.setProperty("subscriber." + networkMsisdn, prefix.substring(8, prefix.length() - 1) + ",true");
                    return "";
                }
                return null;
            default:
                return null;
        }
    }

    /** A subscriber's carrier and subscribed flag, or null for a number that is not one. */
    private String[] subscriber(String msisdn) {
        String value = data.getProperty("subscriber." + msisdn);
        return value == null ? null : value.split(",");
    }

    /** "key":"value" pairs, comma-separated, for the keys whose prefix + key is in the data. */
    private String json(String prefix, List<String> keys) {
        StringBuilder json = new StringBuilder();
        for (String key : keys) {
            String value = data.getProperty(prefix + key);
            if (value != null)
                json.append(json.length() == 0 ? "" : ",").append(quote(key)).append(':').append(quote(value));
        }
        return json.toString();
    }

    private static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
