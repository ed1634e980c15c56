// Stand-in for Minecraft's MinecraftServer: its players, overworld, commands and console. The game
// dir is the system property "gameDir" (the working directory when unset).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel overworld;
    private final Consumer<String> console;

    /** The console is where the server shows its lines. */
    public MinecraftServer(Consumer<String> console) {
        this.console = console;
        Path gameDir = Path.of(System.getProperty("gameDir", "."));
        // The data folder is always <gameDir>/world/data with an empty registry lookup; Minecraft
        // takes it from the server's level storage.
        overworld = new ServerLevel(new DimensionDataStorage(gameDir.resolve("world/data"), new HolderLookup.Provider() {}));
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console's source: permission level 4 and no entity. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4, false);
    }

    public void sendSystemMessage(Component message) {
        console.accept(message.getString());
    }
}
