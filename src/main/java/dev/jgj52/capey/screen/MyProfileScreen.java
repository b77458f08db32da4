/*
 * Adds the owner's actions to the profile view: a button to create a cape, a translated label
 * built from used and the number 5, and edit and delete buttons for the selected cape. Edit and
 * delete act only when a cape is selected and the current account's UUID equals its uploader;
 * otherwise the press does nothing. Delete sends a DELETE with the stored token on a virtual
 * thread. On a 200 reply it refreshes the cape list, then on the client thread closes the screen,
 * drops the player's local entry, re-fetches the player and unloads the cape.
 */
package dev.jgj52.capey.screen;

import dev.jgj52.capey.Capey;
import dev.jgj52.capey.util.Cape;
import dev.jgj52.capey.util.Player;
import dev.jgj52.screenapi.version.VScreen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

public class MyProfileScreen extends ProfileScreen {
    private static final Minecraft mc = Minecraft.getInstance();

    /**
     * Shared by every instance; each delete runs on its own virtual thread.
     */
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ExecutorService fetcher = Executors.newVirtualThreadPerTaskExecutor();

    public MyProfileScreen(Screen parent, AbstractClientPlayer player) {
        super(parent, player);
    }

    public MyProfileScreen(Screen parent, User player) {
        super(parent, player);
    }

    @Override
    protected void createWidgets(Font font) {
        // The base widgets are built first, and the ones below are added to them.
        super.createWidgets(font);

        widget(Button.builder(
                Component.translatable("capey.config.my.create"), button -> VScreen.setScreen(new CreateCapeScreen(this))
        ).bounds(this.width - 90, 10, 80, 20).build(), "create", true);

        // used comes from ProfileScreen; 5 is passed as the message's second argument.
        Component remaining = Component.translatable("capey.config.my.remaining", used, 5);

        // Centred on x = 70, so a 100-pixel-wide text starts at x 20; it is drawn one line below
        // height / 2 + 110.
        int remainingX = 70 - font.width(remaining) / 2;
        int remainingY = this.height / 2 + 110;

        widget(new StringWidget(
                remainingX, remainingY + font.lineHeight,
                font.width(remaining), font.lineHeight, remaining, font
        ), "remaining", true);

        widget(Button.builder(Component.translatable("capey.config.my.edit"), button -> {
            Cape selected = this.selected.get();
            if (selected == null) return;

            // The in-world player's UUID, or the logged-in profile's when not in a world; a cape
            // uploaded by another account is not opened.
            UUID nowUUID = mc.player != null ? mc.player.getUUID() : mc.getUser().getProfileId();
            if (!nowUUID.equals(selected.getUploader())) return;

            VScreen.setScreen(new EditCapeScreen(this, selected));
        }).bounds(this.width - 130, this.height - 30, 120, 20).build());
        widget(Button.builder(Component.translatable("capey.config.my.delete"), button -> {
            Cape selected = this.selected.get();
            if (selected == null) return;

            UUID nowUUID = mc.player != null ? mc.player.getUUID() : mc.getUser().getProfileId();
            if (!nowUUID.equals(selected.getUploader())) return;

            fetcher.submit(() -> {
                try {
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(new URI("https://api.mod-backend.example/v1/cape/" + selected.getUUID()))
                            .DELETE()
                            .header("Authorization", Capey.tokens.get().has(nowUUID.toString())
                                    ? Capey.tokens.get().get(nowUUID.toString()).getAsString() : "")
                            .build();

                    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                    // A refusal is only printed; nothing on screen changes.
                    if (response.statusCode() != 200) {
                        System.out.println(response.statusCode());
                        System.out.println(response.body());
                    } else {
                        // Runs on the fetcher thread, before the hop to the client thread.
                        Cape.all(true);

                        // The rest changes client state, so it runs on the client thread in this
                        // order: close, forget the local entry, re-fetch the player, unload the
                        // cape.
                        mc.execute(() -> {
                            this.onClose();

                            Capey.local.get().remove(this.player.id().toString());
                            Player.of(this.player.id()).reFetch();

                            selected.unload();
                        });

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }).bounds(10, this.height - 30, 120, 20).build());
    }
}
