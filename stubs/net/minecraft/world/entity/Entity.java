// Stand-in for Minecraft's Entity, the supertype that command sources and events hand out.
package net.minecraft.world.entity;

/**
 * Empty here, unlike Minecraft's Entity.
 */
public abstract class Entity {
}
