package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lordevia.wrapper.otp.OtpHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for the sender backend, which can't be had: an HTTP server on 127.0.0.1 that answers
 * "/config", "/list" and "/broadcast" from a data file of apps (API key, company id, app id) and
 * each company's messages. One-time codes are checked with the library's OtpHelper against the
 * company's keys, for the current or the previous step.
 */
public class BackendServer {
    private final JsonObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    /**
     * Starts serving dataFile on port, or on a free port when it is 0.
     */
    public BackendServer(int port, String dataFile) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        JsonObject answer = path.equals("/config") ? config(request)
                : path.equals("/list") ? list(request)
                : path.equals("/broadcast") ? broadcast(request) : null;

        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 403 : 200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonObject config(JsonObject request) {
        for (JsonElement app : data.getAsJsonArray("apps")) {
            if (app.getAsJsonObject().get("api_key").equals(request.get("api_key"))) {
                JsonObject answer = new JsonObject();
                answer.add("company_id", app.getAsJsonObject().get("company_id"));
                answer.add("app_id", app.getAsJsonObject().get("app_id"));
                return answer;
            }
        }
        return null;
    }

    private JsonObject list(JsonObject request) {
        if (!codeIsValid(request)) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.add("item_list", messages(request));
        return answer;
    }

    private JsonObject broadcast(JsonObject request) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "0");
        if (codeIsValid(request)) {
            for (JsonElement message : messages(request)) {
                if (message.getAsJsonObject().get("message_number").getAsString().equals(request.get("message_id").getAsString())) {
                    answer.addProperty("status", "1");
                    answer.addProperty("otp", String.format("%06d", random.nextInt(1000000)));
                }
            }
        }
        return answer;
    }

    private JsonArray messages(JsonObject request) {
        JsonArray messages = data.getAsJsonObject("messages").getAsJsonArray(request.get("company_id").getAsString());
        return messages == null ? new JsonArray() : messages;
    }

    /**
     * Whether the request's code is that of a key of its company, now or one step ago.
     */
    private boolean codeIsValid(JsonObject request) {
        long step = System.currentTimeMillis() / OtpHelper.STEP_MILLIS;
        try {
            for (JsonElement app : data.getAsJsonArray("apps")) {
                if (app.getAsJsonObject().get("company_id").equals(request.get("company_id"))) {
                    String key = app.getAsJsonObject().get("api_key").getAsString();
                    if (OtpHelper.generateOtp(key, step).equals(request.get("otp").getAsString())
                            || OtpHelper.generateOtp(key, step - 1).equals(request.get("otp").getAsString())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
