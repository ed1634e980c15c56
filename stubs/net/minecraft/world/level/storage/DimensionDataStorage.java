// Stand-in for Minecraft's DimensionDataStorage: one live SavedData a name, kept in
// <folder>/<name>.dat in a format of this stand-in's own (a serialized CompoundTag).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) {
        this.folder = folder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            Path file = folder.resolve(key + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
                // This reads a Java-serialized tag and ignores the factory's DataFixTypes;
                // Minecraft reads NBT and upgrades it first.
                return factory.deserializer().apply((CompoundTag) in.readObject(), registries);
            } catch (IOException | ClassNotFoundException e) {
                // This throws, whereas Minecraft logs the error and creates fresh data.
                throw new IllegalStateException("Could not read " + file, e);
            }
        });
    }

    /** Writes the data marked dirty and clears the mark. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            try {
                Files.createDirectories(folder);
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(folder.resolve(name + ".dat")))) {
                    out.writeObject(data.save(new CompoundTag(), registries));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}
