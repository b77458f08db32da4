// Stand-in for the screen library's BetterScreen: widgets from createWidgets, scrolled unless fixed.
package dev.jgj52.screenapi.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public abstract class BetterScreen extends Screen {
    private final List<AbstractWidget> scrolled = new ArrayList<>();

    protected abstract void createWidgets(Font font);

    /** Pixels the widgets move a scroll notch. */
    protected int getScrollSpeed() {
        return 10;
    }

    @Override
    protected void init() {
        scrolled.clear();
        createWidgets(font);
    }

    protected <T extends AbstractWidget> T widget(T widget) {
        return widget(widget, null, false);
    }

    protected <T extends AbstractWidget> T widget(T widget, String name, boolean fixed) {
        if (!fixed) scrolled.add(widget);
        return addRenderableWidget(widget);
    }

    @Override
    public void mouseScrolled(double amount) {
        for (AbstractWidget widget : scrolled) widget.setY(widget.getY() + (int) (amount * getScrollSpeed()));
    }
}
