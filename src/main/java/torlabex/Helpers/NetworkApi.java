/*
 * Sends JSON requests to the REST server through one shared HttpClient and parses the replies with
 * org.json. Each public method builds its request with request(), which sets JSON content and
 * accept headers, then passes it to send(). send() blocks until the reply arrives and throws for
 * any status of 400 or more, so callers parse only successful bodies.
 */
package torlabex.Helpers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking JSON calls to the REST server, made on the controller's worker threads. A status of 400
 * or more throws an Exception whose message is the response body as the server sent it.
 */
public class NetworkApi {

    private static final HttpClient client = HttpClient.newHttpClient();

    public static JSONObject httpGet(String url) throws Exception {
        // A reply body that is not a JSON object makes the JSONObject constructor throw a
        // JSONException.
        return new JSONObject(send(request(url).GET()).body());
    }

    public static JSONArray httpGetArray(String url) throws Exception {
        return new JSONArray(send(request(url).GET()).body());
    }

    public static JSONObject httpPostToGet(JSONObject payload, String url) throws Exception {
        return new JSONObject(send(request(url).POST(HttpRequest.BodyPublishers.ofString(payload.toString()))).body());
    }

    public static JSONObject httpPutToGet(JSONObject payload, String url) throws Exception {
        return new JSONObject(send(request(url).PUT(HttpRequest.BodyPublishers.ofString(payload.toString()))).body());
    }

    /**
     * Returns only the status code and drops the body; any code it returns is below 400, because
     * send throws on higher ones.
     */
    public static Integer httpDelete(String url) throws Exception {
        return send(request(url).DELETE()).statusCode();
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new Exception(response.body());
        }
        return response;
    }
}
