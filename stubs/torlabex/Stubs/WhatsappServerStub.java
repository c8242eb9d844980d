/*
 * Serves the /whatsapp addresses with the JDK HttpServer on localhost and keeps connections in
 * memory, in insertion order, with ids counted from 1. The synchronized handle reads the body as
 * JSON, turning a blank body into an empty object, and passes the method and path segments to
 * route. Route gives the setup info or lists, creates, updates, deletes or registers a connection.
 * A Refusal is answered with its status and message, a JSONException with 400, and any other
 * result as JSON with 200.
 */
package torlabex.Stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the project's REST server, which is not in this repository: it serves the WhatsApp
 * webhook addresses of ExternalRoute on this machine, keeps the connections in memory while it runs,
 * and stands in for Meta when a number is registered. The port comes from the system property
 * `stub.port` (default 8080).
 */
public class WhatsappServerStub {

    public final Map<String, JSONObject> connections = new LinkedHashMap<>();
    public final HttpServer server;
    public final String verifyToken = UUID.randomUUID().toString();
    private int nextId = 1;

    public WhatsappServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/whatsapp/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WhatsappServerStub stub = new WhatsappServerStub(Integer.parseInt(System.getProperty("stub.port", "8080")));
        System.out.println("Server stand-in on http://localhost:" + stub.server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath().split("/"),
                    body.isBlank() ? new JSONObject() : new JSONObject(body));
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JSONObject().put("message", refusal.getMessage());
        } catch (JSONException ex) {
            status = 400;
            answer = new JSONObject().put("message", "Requete invalide.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // path is "", "whatsapp", then "setup-info" or "connections" [, id [, "register"]]
    private Object route(String method, String[] path, JSONObject body) {
        String call = method + " " + String.join("/", Arrays.copyOfRange(path, 2, path.length));
        if (call.equals("GET setup-info")) {
            return new JSONObject()
                    .put("callback_url", "http://localhost:" + server.getAddress().getPort() + "/whatsapp/webhook")
                    .put("verify_token", verifyToken);
        }
        if (call.equals("GET connections")) {
            return new JSONArray(connections.values());
        }
        if (call.equals("POST connections")) {
            if (body.optString("phone_number_id").isEmpty() || body.optString("access_token").isEmpty()) {
                throw new Refusal(400, "Phone Number ID et access token obligatoires.");
            }
            JSONObject connection = new JSONObject().put("id", String.valueOf(nextId++)).put("is_active", true);
            connections.put(connection.getString("id"), connection);
            return update(connection, body);
        }
        JSONObject connection = path.length > 3 ? connections.get(path[3]) : null;
        if (connection == null || !path[2].equals("connections")) {
            throw new Refusal(404, "Connexion introuvable.");
        }
        if (call.equals("PUT connections/" + path[3])) {
            return update(connection, body);
        }
        if (call.equals("DELETE connections/" + path[3])) {
            return connections.remove(path[3]);
        }
        if (call.equals("POST connections/" + path[3] + "/register")) {
            if (!body.optString("pin").matches("\\d{6}")) {
                throw new Refusal(400, "Le PIN doit contenir 6 chiffres.");
            }
            if (!connection.optBoolean("has_token")) {
                throw new Refusal(400, "Aucun token Meta pour ce numero.");
            }
            return connection.put("registered", true);
        }
        throw new Refusal(404, "Adresse inconnue.");
    }

    // Takes the fields that the body holds; an absent or empty token keeps the stored one.
    private JSONObject update(JSONObject connection, JSONObject body) {
        for (String key : new String[] {"phone_number_id", "display_phone_number", "waba_id", "agent_instructions_md", "is_active"}) {
            if (body.has(key)) {
                connection.put(key, body.get(key));
            }
        }
        if (!body.optString("access_token").isEmpty()) {
            connection.put("access_token", body.getString("access_token"));
        }
        return connection.put("has_token", !connection.optString("access_token").isEmpty());
    }

    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
