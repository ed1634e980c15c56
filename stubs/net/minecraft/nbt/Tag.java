// Stand-in for Minecraft's Tag: the type ids that CompoundTag.contains takes.
package net.minecraft.nbt;

public interface Tag {
    int TAG_LONG = 4;
    int TAG_COMPOUND = 10;
}
