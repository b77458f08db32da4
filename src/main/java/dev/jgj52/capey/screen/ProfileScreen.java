/*
 * Lists every cape the service returns as a 120 by 20 button, stacked from y 40 in steps of 24.
 * Clicking a button records that cape in selected, and used counts how many of the listed capes
 * the shown player uploaded. Both public constructors reduce to a GameProfile, and closing returns
 * to the screen that opened this one.
 */
package dev.jgj52.capey.screen;

import com.mojang.authlib.GameProfile;

import dev.jgj52.capey.util.Cape;
import dev.jgj52.screenapi.screen.BetterScreen;
import dev.jgj52.screenapi.version.VScreen;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/**
 * A player's profile: every cape as a button that selects it.
 */
public class ProfileScreen extends BetterScreen {
    private final Screen parent;

    protected final GameProfile player;
    protected final AtomicReference<Cape> selected = new AtomicReference<>();
    /**
     * How many of the listed capes this player uploaded.
     */
    protected int used;

    public ProfileScreen(Screen parent, AbstractClientPlayer player) {
        this(parent, player.getGameProfile());
    }

    public ProfileScreen(Screen parent, User user) {
        this(parent, new GameProfile(user.getProfileId(), user.getName()));
    }

    private ProfileScreen(Screen parent, GameProfile player) {
        this.parent = parent;
        this.player = player;
    }

    @Override
    protected void createWidgets(Font font) {
        // used is reset at the start of every widget build, so a rebuild recounts instead of
        // adding to the old total.
        used = 0;
        int y = 40;
        // all(true) fetches again on every build; if that fetch fails, the last fetched list is
        // shown, or none. For example, three capes give buttons at y 40, 64 and 88.
        for (Cape cape : Cape.all(true)) {
            widget(Button.builder(Component.literal(cape.getName()), button -> selected.set(cape))
                    .bounds(10, y, 120, 20).build());
            y += 24;
            // Compared by id only, so a profile built from the session user matches capes uploaded
            // by the same account.
            if (player.id().equals(cape.getUploader())) used++;
        }
    }

    @Override
    public void onClose() {
        VScreen.setScreen(parent);
    }
}
