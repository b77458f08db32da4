// Stand-in for Minecraft's client-side player in a world.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class AbstractClientPlayer {
    private final GameProfile profile;

    /**
     * Unlike Minecraft's, this takes no client level.
     */
    public AbstractClientPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
