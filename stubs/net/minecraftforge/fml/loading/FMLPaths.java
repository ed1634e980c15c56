// Stand-in for Forge's FMLPaths: CONFIGDIR is <game dir>/config, the game dir being the system
// property "gameDir" (the working directory when unset).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only CONFIGDIR here, while Forge has GAMEDIR and others.
     */
    CONFIGDIR;

    public Path get() {
        return Path.of(System.getProperty("gameDir", ".")).resolve("config");
    }
}
