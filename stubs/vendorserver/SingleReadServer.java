/*
 * Stand-in for the vendor's usage-report endpoint, single_read.php (the vendor's server is not
 * here). A JDK HttpServer bound to 127.0.0.1 that keeps what each report says per uniqueID: a
 * report with "oper" 1 stores the device, app, version, location and address fields and marks the
 * phone online; "oper" 0 marks it offline. Each answer is the JSON it then holds for that uniqueID.
 * Point the app at it with the system property expert.server (see README).
 */
package vendorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SingleReadServer {

    public static final String PATH = "/app/webroot/api/single_read.php";
    private static final String[] FIELDS = {"idFirebase", "language", "device", "deviceID", "manufacture", "model",
            "app", "appVersion", "latitude", "longitude", "address", "city", "state", "country"};

    private final HttpServer server;
    private final Map<String, JSONObject> phones = new HashMap<>();
    private int reports;

    public SingleReadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give expert.server, e.g. "http://127.0.0.1:8089". */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the server holds for this uniqueID, or null. */
    public synchronized JSONObject phone(String uniqueID) {
        return phones.get(uniqueID);
    }

    /** How many reports have arrived. */
    public synchronized int reports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = report(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString();
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject report(JSONObject report) throws JSONException {
        String uniqueID = report.getString("uniqueID");
        String oper = report.getString("oper");
        if (!oper.equals("0") && !oper.equals("1")) throw new JSONException("unknown oper " + oper);
        reports++;
        JSONObject phone = phones.get(uniqueID);
        if (phone == null) {
            phone = new JSONObject().put("uniqueID", uniqueID);
            phones.put(uniqueID, phone);
        }
        if (oper.equals("1")) {
            for (String field : FIELDS) {
                if (report.has(field)) phone.put(field, report.get(field));
            }
        }
        phone.put("online", oper.equals("1"));
        return phone;
    }

    public static void main(String[] args) throws IOException {
        SingleReadServer server = new SingleReadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        server.start();
        System.out.println("single_read.php stand-in at " + server.origin() + PATH);
    }
}
