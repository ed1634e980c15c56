// Stand-in for Minecraft's ServerLevel: here only the holder of the level's saved data.
package net.minecraft.server.level;

import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Holds only the data storage, unlike Minecraft's full level.
 */
public class ServerLevel {
    private final DimensionDataStorage dataStorage;

    public ServerLevel(DimensionDataStorage dataStorage) {
        this.dataStorage = dataStorage;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }
}
