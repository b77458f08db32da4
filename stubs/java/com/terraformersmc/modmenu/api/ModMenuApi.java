// Stand-in for Mod Menu's entrypoint: the host's "config" command opens its screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
