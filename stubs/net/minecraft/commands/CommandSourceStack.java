// Stand-in for Minecraft's CommandSourceStack: who runs a command, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.ResultConsumer;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final boolean silent;
    private final ResultConsumer<CommandSourceStack> callback;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, boolean silent) {
        this(server, entity, permissionLevel, silent, (context, success, result) -> { });
    }

    private CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, boolean silent,
                               ResultConsumer<CommandSourceStack> callback) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
        this.callback = callback;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, permissionLevel, true, callback);
    }

    /** The 1.20.1 form: told of each command that runs for this source. */
    public CommandSourceStack withCallback(ResultConsumer<CommandSourceStack> callback) {
        return new CommandSourceStack(server, entity, permissionLevel, silent, callback);
    }

    /** The 1.21 form of the same. */
    public CommandSourceStack withCallback(CommandResultCallback callback) {
        return withCallback((context, success, result) -> callback.onResult(success, result));
    }

    public void onCommandComplete(CommandContext<CommandSourceStack> context, boolean success, int result) {
        callback.onCommandComplete(context, success, result);
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; in Minecraft, true can also relay the message to
        // other operators.
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(message);
    }

    private void send(Component message) {
        if (silent) return;
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }
}
