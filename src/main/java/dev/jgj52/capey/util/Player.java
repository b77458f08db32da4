/*
 * Keeps one Player per uuid. On request, it fetches that player's data from the service on a
 * virtual thread and hands the parsed JSON object to the client thread, which stores it in
 * Capey.local under the uuid string. The caller never waits on the network. A non-200 reply or a
 * failure is printed and leaves any earlier data untouched.
 */
package dev.jgj52.capey.util;

import com.google.gson.JsonParser;

import dev.jgj52.capey.Capey;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;

/**
 * A player's data on the cape service, kept in Capey.local under the player's uuid.
 */
public class Player {
    private static final Minecraft mc = Minecraft.getInstance();
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ExecutorService fetcher = Executors.newVirtualThreadPerTaskExecutor();
    private static final Map<UUID, Player> players = new ConcurrentHashMap<>();

    private final UUID uuid;

    private Player(UUID uuid) {
        this.uuid = uuid;
    }

    public static Player of(UUID uuid) {
        // computeIfAbsent makes of return the same instance for a uuid every time, even when
        // called from several threads at once.
        return players.computeIfAbsent(uuid, Player::new);
    }

    /**
     * Fetches the player off the render thread; the result is stored on the client thread.
     */
    public void reFetch() {
        // Each call starts its own task, so calls made close together may finish in any order, and
        // whichever mc.execute runs last decides what local holds.
        fetcher.submit(() -> {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(new URI("https://api.mod-backend.example/v1/player/" + uuid))
                        .build();

                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() != 200) {
                    System.out.println(response.statusCode());
                    System.out.println(response.body());
                } else {
                    var data = JsonParser.parseString(response.body()).getAsJsonObject();
                    // Routing the write through mc.execute keeps every change to local on the
                    // client thread; add replaces any earlier entry for this uuid.
                    mc.execute(() -> Capey.local.get().add(uuid.toString(), data));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
