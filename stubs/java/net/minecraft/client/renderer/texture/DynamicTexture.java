// Stand-in for Minecraft's DynamicTexture: editable pixels, shown only as the last upload() left them.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture {
    private final NativeImage pixels;
    /** What the GPU would hold: null until uploaded, and again once closed. */
    public int[] uploaded;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        uploaded = pixels.getPixels();
    }

    public void close() {
        pixels.close();
        uploaded = null;
    }
}
