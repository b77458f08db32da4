// Stand-in for Minecraft's text box: typed characters and backspace edit it while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        if (responder != null) responder.accept(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public void charTyped(char character) {
        // No length limit applies here, whereas Minecraft's box stops at its maximum length, 32
        // unless changed.
        if (isFocused()) setValue(value + character);
    }

    @Override
    public void backspace() {
        if (isFocused() && !value.isEmpty()) setValue(value.substring(0, value.length() - 1));
    }
}
