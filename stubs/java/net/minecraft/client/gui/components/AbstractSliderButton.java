// Stand-in for Minecraft's slider: a value from 0 to 1, set from the mouse x.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Only the mouse sets this value; Minecraft's slider also takes arrow keys when focused.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    protected void setValue(double value) {
        double old = this.value;
        this.value = Math.clamp(value, 0, 1);
        if (old != this.value) {
            applyValue();
            updateMessage();
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (getX() + 4)) / (width - 8));
    }

    @Override
    public void onDrag(double mouseX, double mouseY) {
        onClick(mouseX, mouseY);
    }
}
