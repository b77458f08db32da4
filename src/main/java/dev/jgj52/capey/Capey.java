/*
 * On client start, signs the session user in to the cape service with a POST carrying the user's
 * uuid, and stores the returned token in tokens under that uuid. A non-200 reply or a failure is
 * only printed, and then no token is stored. The Mod Menu factory opens a MyProfileScreen for the
 * player in the world, or for the session user when no world is joined. tokens and local are
 * shared maps keyed by uuid string; Player writes fetched data into local.
 */
package dev.jgj52.capey;

import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.jgj52.capey.screen.MyProfileScreen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;

/**
 * The mod's entrypoint: signs the session user in, and opens the user's profile from Mod Menu.
 */
public class Capey implements ClientModInitializer, ModMenuApi {
    private static final Minecraft mc = Minecraft.getInstance();
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Player uuid to that player's token for the cape service.
     */
    public static final AtomicReference<JsonObject> tokens = new AtomicReference<>(new JsonObject());
    /**
     * Player uuid to that player's data as last fetched.
     */
    public static final AtomicReference<JsonObject> local = new AtomicReference<>(new JsonObject());

    @Override
    public void onInitializeClient() {
        // The same string is both the X-UUID header and the key the token is stored under, so
        // readers look tokens up by UUID.toString().
        String uuid = mc.getUser().getProfileId().toString();
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI("https://api.mod-backend.example/v1/login"))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .header("X-UUID", uuid)
                    .build();

            // send blocks until the reply arrives, so client start waits on the network here.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                System.out.println(response.statusCode());
                System.out.println(response.body());
            } else {
                // The whole response body, unchanged, becomes the token; addProperty replaces any
                // earlier token for the same uuid.
                tokens.get().addProperty(uuid, response.body());
            }
        } catch (Exception e) {
            // Any failure, such as an unreachable service, is only printed, and start-up goes on
            // with no token for this user.
            e.printStackTrace();
        }
    }

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The branch is chosen each time the screen is opened: the world's player when one exists,
        // otherwise the session user.
        return parent -> mc.player != null ? new MyProfileScreen(parent, mc.player) : new MyProfileScreen(parent, mc.getUser());
    }
}
