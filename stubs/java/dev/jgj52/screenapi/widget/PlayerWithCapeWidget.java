// Stand-in for the screen library's player preview: draws the cape's front face (or the elytra)
// from the texture registered under the skin's cape id, as last uploaded.
package dev.jgj52.screenapi.widget;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;

public class PlayerWithCapeWidget extends AbstractWidget {
    private final PlayerSkin skin;
    private float offset = 1;

    public PlayerWithCapeWidget(int x, int y, int w, int h, PlayerSkin skin) {
        super(x, y, w, h, Component.empty());
        this.skin = skin;
    }

    /** Where the cape's bottom sits, as a share of the widget's height. */
    public void offset(float offset) {
        this.offset = offset;
    }

    @Override
    protected void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        DynamicTexture texture = Minecraft.getInstance().getTextureManager().getTexture(skin.cape());
        if (texture == null || texture.uploaded == null) return;
        // Texel rectangle: the elytra's, or the cape's front face.
        int u = FakePlayer.elytra ? 22 : 1, v = FakePlayer.elytra ? 0 : 1;
        int across = FakePlayer.elytra ? 24 : 10, down = FakePlayer.elytra ? 22 : 16;
        int left = getX() + (width - across * 4) / 2;
        int top = getY() + (int) (offset * height) - down * 4;
        int textureWidth = texture.getPixels().getWidth();
        for (int y = 0; y < down; y++)
            for (int x = 0; x < across; x++)
                graphics.fill(left + x * 4, top + y * 4, left + x * 4 + 4, top + y * 4 + 4,
                        texture.uploaded[(v + y) * textureWidth + u + x]);
    }

    public static class FakePlayer {
        private static boolean elytra;

        public static void elytra() {
            elytra = !elytra;
        }

        /** Empty while no world is joined. */
        public static Optional<AbstractClientPlayer> ely() {
            return Optional.ofNullable(Minecraft.getInstance().player);
        }
    }
}
