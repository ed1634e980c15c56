// Stand-in for Minecraft's DataFixTypes; saved data is never upgraded here.
package net.minecraft.util.datafix;

/**
 * No constants here, unlike Minecraft's enum.
 */
public enum DataFixTypes {
}
