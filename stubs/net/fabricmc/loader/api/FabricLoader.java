// Stand-in for Fabric Loader, written for BravoNix: where mods keep their config files.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /**
     * config under the working directory, or the folder named by the system property
     * fabric.configDir.
     */
    public Path getConfigDir() { return Path.of(System.getProperty("fabric.configDir", "config")); }
}
