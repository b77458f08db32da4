/*
 * Fetches the cape list from the service as a JSON array and keeps it in one static field shared
 * by every caller, with one Cape per entry. A cape's PNG is downloaded the first time getImage is
 * called and cached on that instance until unload closes it. A reload builds new Cape objects, so
 * images cached on the previous objects stay with those objects.
 */
package dev.jgj52.capey.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.Identifier;

/**
 * A cape on the cape service. Its image is fetched on first use and kept until unloaded.
 */
public class Cape {
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * The capes as last fetched; null until the first fetch succeeds.
     */
    private static List<Cape> capes;

    private final UUID uuid;
    private final String name;
    private final UUID uploader;
    private final boolean elytra;
    private NativeImage image;

    private Cape(UUID uuid, String name, UUID uploader, boolean elytra) {
        this.uuid = uuid;
        this.name = name;
        this.uploader = uploader;
        this.elytra = elytra;
    }

    /**
     * Fetches every cape when asked to reload or not yet fetched; a failed fetch is printed and
     * keeps the last list.
     */
    public static synchronized List<Cape> all(boolean reload) {
        // With reload true a request always goes out; with reload false, one goes out only until a
        // fetch has succeeded.
        if (reload || capes == null) {
            try {
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(new URI("https://api.mod-backend.example/v1/capes"))
                        .build();

                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() != 200) {
                    System.out.println(response.statusCode());
                    System.out.println(response.body());
                } else {
                    // The entries go into a separate list that is assigned only after every one
                    // has parsed. An entry with a missing field or a bad uuid throws into the
                    // catch and leaves the previous list in place instead of a partial one.
                    List<Cape> fetched = new ArrayList<>();
                    for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonArray()) {
                        JsonObject cape = element.getAsJsonObject();
                        fetched.add(new Cape(
                                UUID.fromString(cape.get("uuid").getAsString()), cape.get("name").getAsString(),
                                UUID.fromString(cape.get("uploader").getAsString()), cape.get("elytra").getAsBoolean()
                        ));
                    }
                    capes = fetched;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Before any successful fetch, callers get an empty immutable list rather than null; after
        // one, they get the shared list itself.
        return capes == null ? List.of() : capes;
    }

    /**
     * A skin with no body texture, whose cape and elytra are both the given texture.
     */
    public static PlayerSkin emptySkin(Identifier cape) {
        return new PlayerSkin(null, cape, cape);
    }

    public NativeImage getImage() throws Exception {
        // Only the first call downloads; later calls return the same object until unload closes
        // it.
        if (image == null) {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(new URI("https://api.mod-backend.example/v1/cape/" + uuid))
                    .build();

            // Whatever body comes back is read as a PNG; if the read throws, image stays null and
            // the next call requests it again.
            try (InputStream png = client.send(request, HttpResponse.BodyHandlers.ofInputStream()).body()) {
                image = NativeImage.read(png);
            }
        }
        return image;
    }

    public void unload() {
        // A second call finds null and closes nothing; the null also makes the next getImage
        // download the image again.
        if (image != null) image.close();
        image = null;
    }

    public String getName() {
        return name;
    }

    public boolean changesElytra() {
        return elytra;
    }

    public UUID getUUID() {
        return uuid;
    }

    public UUID getUploader() {
        return uploader;
    }
}
