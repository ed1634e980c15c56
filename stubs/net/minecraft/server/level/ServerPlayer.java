// Stand-in for Minecraft's ServerPlayer: an online player with an op level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public final MinecraftServer server;
    private final GameProfile gameProfile;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile gameProfile, int permissionLevel) {
        this.server = server;
        this.gameProfile = gameProfile;
        this.permissionLevel = permissionLevel;
    }

    public UUID getUUID() {
        return gameProfile.getId();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** The server shows what reaches the player as "[name] text". */
    public void sendSystemMessage(Component message) {
        // Minecraft sends this to the player's client, while this stub writes it to the server
        // console with the name in front.
        server.sendSystemMessage(Component.literal("[" + gameProfile.getName() + "] " + message.getString()));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel, false);
    }
}
