// Stand-in for the cape service and its sign-in: HTTPS on 127.0.0.1:443, data in memory. Its key
// is the keystore that the JVM is given as its trust store (stubs/api.p12).
package capeservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CapeService {
    /** A player may hold this many uploaded capes. */
    private static final int CAP = 5;

    private record Cape(String name, UUID uploader, boolean elytra, byte[] png) {
    }

    private final Map<UUID, Cape> capes = new LinkedHashMap<>();
    /** Token to the player it was given to. */
    private final Map<String, UUID> tokens = new HashMap<>();
    private final HttpsServer server;

    private CapeService(HttpsServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    public static CapeService start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        CapeService service = new CapeService(server);
        server.createContext("/v1/", service::handle);
        server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] out = new byte[0];
        try {
            // "/v1/cape/<uuid>" gives the route "cape/" and the id.
            String[] route = path.substring("/v1/".length()).split("/", 2);
            UUID id = route.length > 1 ? UUID.fromString(route[1]) : null;
            UUID player = tokens.get(headers.getFirst("Authorization"));
            String name = headers.getFirst("X-Cape-Name");
            boolean elytra = Boolean.parseBoolean(headers.getFirst("X-Cape-Change-Elytra"));
            switch (method + " " + route[0] + (id == null ? "" : "/")) {
                case "POST login" -> {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, UUID.fromString(headers.getFirst("X-UUID")));
                    out = token.getBytes(StandardCharsets.UTF_8);
                }
                case "GET capes" -> {
                    JsonArray list = new JsonArray();
                    capes.forEach((uuid, cape) -> {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("uuid", uuid.toString());
                        entry.addProperty("name", cape.name());
                        entry.addProperty("uploader", cape.uploader().toString());
                        entry.addProperty("elytra", cape.elytra());
                        list.add(entry);
                    });
                    out = list.toString().getBytes(StandardCharsets.UTF_8);
                }
                case "GET cape/" -> {
                    if (capes.containsKey(id)) out = capes.get(id).png();
                    else status = 404;
                }
                case "GET player/" -> {
                    JsonArray uploaded = new JsonArray();
                    capes.forEach((uuid, cape) -> {
                        if (cape.uploader().equals(id)) uploaded.add(uuid.toString());
                    });
                    JsonObject data = new JsonObject();
                    data.add("capes", uploaded);
                    out = data.toString().getBytes(StandardCharsets.UTF_8);
                }
                case "POST cape" -> {
                    if (player == null) status = 401;
                    else if (capes.values().stream().filter(cape -> cape.uploader().equals(player)).count() >= CAP) status = 403;
                    else {
                        UUID uuid = UUID.randomUUID();
                        capes.put(uuid, new Cape(name, player, elytra, body));
                        out = uuid.toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
                case "POST cape/", "DELETE cape/" -> {
                    Cape cape = capes.get(id);
                    if (player == null) status = 401;
                    else if (cape == null) status = 404;
                    else if (!cape.uploader().equals(player)) status = 403;
                    else if (method.equals("DELETE")) capes.remove(id);
                    else capes.put(id, new Cape(name, player, elytra, body));
                }
                default -> status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        System.out.println(method + " " + path + " " + status);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
