// Stand-in for Minecraft's HolderLookup; its Provider (the registries) is only handed on here.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
