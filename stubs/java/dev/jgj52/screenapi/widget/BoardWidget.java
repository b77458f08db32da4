// Stand-in for the screen library's pixel board: w x h ARGB cells, 4 screen pixels each.
package dev.jgj52.screenapi.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class BoardWidget extends AbstractWidget {
    protected final int w;
    protected final int h;
    private final int[] pixels;
    private int color = 0xFFFFFFFF;
    private final List<Consumer<Integer>> listeners = new ArrayList<>();

    public BoardWidget(int x, int y, int w, int h) {
        super(x, y, w * 4, h * 4, Component.empty());
        this.w = w;
        this.h = h;
        this.pixels = new int[w * h];
    }

    public int color() {
        return color;
    }

    public void color(int color) {
        this.color = color;
    }

    public int getColor(int index) {
        return pixels[index];
    }

    public void setPixels(int[] pixels) {
        System.arraycopy(pixels, 0, this.pixels, 0, this.pixels.length);
    }

    public void onDraw(Consumer<Integer> listener) {
        listeners.add(listener);
    }

    /** Paints the cell under the mouse, then tells the listeners its index. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int x = (int) Math.floor((mouseX - getX()) / 4);
        int y = (int) Math.floor((mouseY - getY()) / 4);
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        pixels[y * w + x] = color;
        for (Consumer<Integer> listener : listeners) listener.accept(y * w + x);
    }

    @Override
    public void onDrag(double mouseX, double mouseY) {
        onClick(mouseX, mouseY);
    }

    @Override
    protected void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderBoard(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderBoard(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < pixels.length; i++) {
            int x = getX() + i % w * 4;
            int y = getY() + i / w * 4;
            graphics.fill(x, y, x + 4, y + 4, pixels[i]);
        }
    }
}
