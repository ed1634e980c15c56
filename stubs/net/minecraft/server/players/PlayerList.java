// Stand-in for Minecraft's PlayerList: the players that are online.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** The online player of that name, or null. */
    public ServerPlayer getPlayerByName(String name) {
        // Names must match exactly here, but Minecraft's lookup ignores case.
        return players.stream().filter(player -> player.getGameProfile().getName().equals(name)).findFirst().orElse(null);
    }
}
