// Stand-in for Minecraft's player skin: the textures a player is drawn with.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier body, Identifier cape, Identifier elytra) {
}
