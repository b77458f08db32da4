// Stand-in for Minecraft's screen: its widgets, and the input the host hands it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;

public abstract class Screen {
    public int width;
    public int height;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();

    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = new Font();
        children.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return children;
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Focuses the widget under the mouse, unfocuses the rest, then clicks it. */
    public void mouseClicked(double mouseX, double mouseY) {
        AbstractWidget clicked = null;
        for (AbstractWidget widget : children) if (clicked == null && widget.isMouseOver(mouseX, mouseY)) clicked = widget;
        for (AbstractWidget widget : children) widget.setFocused(widget == clicked);
        if (clicked != null) clicked.onClick(mouseX, mouseY);
    }

    public void mouseDragged(double mouseX, double mouseY) {
        for (AbstractWidget widget : children) if (widget.isFocused()) widget.onDrag(mouseX, mouseY);
    }

    /**
     * Scrolling does nothing here, whereas Minecraft's screen passes it to the widget under the
     * pointer.
     */
    public void mouseScrolled(double amount) {
    }

    public void charTyped(char character) {
        for (AbstractWidget widget : children) if (widget.isFocused()) widget.charTyped(character);
    }

    public void backspace() {
        for (AbstractWidget widget : children) if (widget.isFocused()) widget.backspace();
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }
}
