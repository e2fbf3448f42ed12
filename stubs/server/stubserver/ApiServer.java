/*
 * Stand-in for the API server that the library's URLs name (api.sender.example and
 * dev.sender.example), which cannot be reached from here. An HTTPS server on 127.0.0.1:443 over the
 * apps in apps.json beside this file; the build's hosts file points those names here and the JVM
 * trusts its key (made by keytool during the build) through javax.net.ssl.trustStore.
 * POST /api/v1/config: the app of a known apiKey, else refused;
 * POST /api/v1/message/list: the app's messages when the signature holds (keyed with its appId);
 * POST /api/v1/message/broadcast: status 1 and a fresh 6-digit otp when the signature holds
 * (keyed with its apiKey) and the message is the app's, else status 0.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    private static HttpsServer server;
    private static JsonArray apps;
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        apps = new Gson().fromJson(new FileReader("stubs/server/apps.json"), JsonArray.class);
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        handle("/api/v1/config", ApiServer::config);
        handle("/api/v1/message/list", ApiServer::list);
        handle("/api/v1/message/broadcast", ApiServer::broadcast);
        server.start();
    }

    /** Answers each POST with what the handler makes of its JSON body; null is a refusal (403). */
    private static void handle(String path, Function<JsonObject, JsonObject> handler) {
        server.createContext(path, exchange -> {
            JsonObject answer;
            try (InputStreamReader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                answer = handler.apply(new Gson().fromJson(body, JsonObject.class));
            } catch (RuntimeException e) {
                answer = null;
            }
            byte[] out = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 403 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
    }

    private static JsonObject config(JsonObject request) {
        for (JsonElement element : apps) {
            JsonObject app = element.getAsJsonObject();
            if (app.get("apiKey").getAsString().equals(request.get("apiKey").getAsString())) {
                JsonObject config = app.deepCopy();
                config.remove("apiKey");
                config.remove("messages");
                return config;
            }
        }
        return null;
    }

    private static JsonObject list(JsonObject request) {
        JsonObject app = signedBy(request, "appId", "companyId", "userId", "branchId");
        if (app == null) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.add("itemList", app.get("messages"));
        return answer;
    }

    private static JsonObject broadcast(JsonObject request) {
        JsonObject app = signedBy(request, "apiKey", "companyId", "userId", "branchId", "messageId");
        boolean known = false;
        for (JsonElement message : app == null ? new JsonArray() : app.getAsJsonArray("messages")) {
            known |= message.getAsJsonObject().get("messageId").getAsString().equals(request.get("messageId").getAsString());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", known ? "1" : "0");
        if (known) {
            answer.addProperty("otp", String.format("%06d", random.nextInt(1000000)));
        }
        return answer;
    }

    /** The app of the request's company whose secret signs the fields as the request's signature says. */
    private static JsonObject signedBy(JsonObject request, String secret, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            text.append(text.length() == 0 ? "" : "|").append(request.get(field).getAsString());
        }
        for (JsonElement element : apps) {
            JsonObject app = element.getAsJsonObject();
            if (app.get("companyId").getAsString().equals(request.get("companyId").getAsString())
                    && hmac(app.get(secret).getAsString(), text.toString()).equals(request.get("signature").getAsString())) {
                return app;
            }
        }
        return null;
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
