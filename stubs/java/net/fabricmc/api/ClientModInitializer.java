// Stand-in for Fabric's client entrypoint, called by the host's Main.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
