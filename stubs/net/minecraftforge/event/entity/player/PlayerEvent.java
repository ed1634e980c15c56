// Stand-in for Forge's PlayerEvent, with the event posted when a player logs in.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;

public class PlayerEvent {
    private final Entity entity;

    public PlayerEvent(Entity entity) {
        this.entity = entity;
    }

    /**
     * Returns Entity here, but Forge's returns Player.
     */
    public Entity getEntity() {
        return entity;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Entity entity) {
            super(entity);
        }
    }
}
