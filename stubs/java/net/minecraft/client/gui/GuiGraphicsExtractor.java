// Stand-in for Minecraft's GUI renderer: fills blend into a 640x360 ARGB image the host can save.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

public class GuiGraphicsExtractor {
    public final NativeImage image = new NativeImage(640, 360, false);

    public void fill(int x1, int y1, int x2, int y2, int color) {
        int a = color >>> 24;
        if (a == 0) return;
        // Reversed corners draw nothing here, whereas Minecraft's fill swaps them to cover the
        // same box.
        for (int y = Math.max(y1, 0); y < Math.min(y2, image.getHeight()); y++)
            for (int x = Math.max(x1, 0); x < Math.min(x2, image.getWidth()); x++) {
                int under = image.getPixel(x, y);
                int out = 0xFF000000;
                for (int shift = 0; shift < 24; shift += 8)
                    out |= (((color >> shift) & 0xFF) * a + ((under >> shift) & 0xFF) * (255 - a)) / 255 << shift;
                image.setPixel(x, y, out);
            }
    }
}
