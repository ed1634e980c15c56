// Stand-in for Minecraft's CompoundTag: a map of named longs and nested compounds.
package net.minecraft.nbt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag, Serializable {
    private final Map<String, Object> tags = new HashMap<>();

    /** A new, unstored compound when the key holds none. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public long getLong(String key) {
        return tags.get(key) instanceof Long value ? value : 0L;
    }

    public boolean contains(String key, int type) {
        Object value = tags.get(key);
        // Only the exact long and compound ids match here; Minecraft also checks other types and
        // takes 99 as any number.
        return type == TAG_COMPOUND ? value instanceof CompoundTag : type == TAG_LONG && value instanceof Long;
    }

    public void put(String key, CompoundTag tag) {
        tags.put(key, tag);
    }

    public void putLong(String key, long value) {
        tags.put(key, value);
    }

    /** Copies the other's entries in, merging compounds that both hold under one key. */
    public CompoundTag merge(CompoundTag other) {
        other.tags.forEach((key, value) -> {
            if (value instanceof CompoundTag tag && tags.get(key) instanceof CompoundTag mine) mine.merge(tag);
            else tags.put(key, value instanceof CompoundTag tag ? tag.copy() : value);
        });
        return this;
    }

    public CompoundTag copy() {
        return new CompoundTag().merge(this);
    }
}
