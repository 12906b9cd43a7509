// Stand-in for Fabric Loader, written for BravoNix: the mod's start, called by the host.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
