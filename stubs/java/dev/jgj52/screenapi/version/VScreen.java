// Stand-in for the screen library's version bridge for opening screens.
package dev.jgj52.screenapi.version;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class VScreen {
    public static void setScreen(Screen screen) {
        Minecraft.getInstance().setScreen(screen);
    }
}
