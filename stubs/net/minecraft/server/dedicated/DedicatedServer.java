// Stand-in for a dedicated Minecraft server run by Forge or Fabric: it loads the mod from its
// metadata as that loader does, with the stand-in economy command beside it, ticks 20 times a
// second and runs the console lines between ticks.
// Start: DedicatedServer forge|fabric [game dir, default run]. Console lines: join <name> [op],
// leave <name>, <name>: <command>, any console command, stop.
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;

import economy.EconomyCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;

public class DedicatedServer extends MinecraftServer {
    private final boolean forge;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    DedicatedServer(boolean forge) {
        super(System.out::println);
        this.forge = forge;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        if (args.length == 0 || !args[0].matches("forge|fabric")) {
            System.out.println("Usage: DedicatedServer forge|fabric [game dir]");
            return;
        }
        System.setProperty("gameDir", args.length > 1 ? args[1] : "run");
        DedicatedServer server = new DedicatedServer(args[0].equals("forge"));
        EconomyCommand.register(server.getCommands().getDispatcher());
        // Forge and Fabric load mods through their own loaders, but here the single mod is found
        // from its metadata on the class path.
        if (server.forge) server.loadForgeMod();
        else server.loadFabricMod();
        Thread serverThread = new Thread(server::run, "Server thread");
        serverThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && serverThread.isAlive(); ) {
            server.lines.add(line);
            if (line.trim().equals("stop")) break;
        }
        server.lines.add("stop");
        serverThread.join();
    }

    /** Constructs the class whose @Mod value is the modId of META-INF/mods.toml, among the mod's classes. */
    private void loadForgeMod() throws Exception {
        Path toml = Path.of(getClass().getClassLoader().getResource("META-INF/mods.toml").toURI());
        String modId = find(Files.readString(toml), "modId\\s*=\\s*\"([^\"]+)\"");
        Path root = toml.getParent().getParent();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, getClass().getClassLoader());
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) type.getConstructor().newInstance();
            }
        }
        // This is posted only once, after the mod constructors run; Forge posts it again whenever
        // commands are rebuilt, such as on reload.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(getCommands().getDispatcher()));
    }

    /** Calls onInitialize() of the entrypoints.main class of fabric.mod.json, then registers commands. */
    private void loadFabricMod() throws Exception {
        Path json = Path.of(getClass().getClassLoader().getResource("fabric.mod.json").toURI());
        String main = find(Files.readString(json), "\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"");
        ((ModInitializer) Class.forName(main).getConstructor().newInstance()).onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(getCommands().getDispatcher(),
                new CommandBuildContext() {}, Commands.CommandSelection.DEDICATED);
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) throw new IllegalStateException("No match for " + regex);
        return matcher.group(1);
    }

    private void run() {
        sendSystemMessage(Component.literal("Done! Lines: join <name> [op], leave <name>, <name>: <command>, <command>, stop"));
        try {
            while (true) {
                for (String line; (line = lines.poll()) != null; ) {
                    if (line.trim().equals("stop")) {
                        sendSystemMessage(Component.literal("Stopping the server"));
                        // Only the overworld's saved data is written on stop; a real server also
                        // saves chunks and players.
                        overworld().getDataStorage().save();
                        return;
                    }
                    handle(line.trim());
                }
                if (forge) {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
                } else {
                    // Fabric also has START_SERVER_TICK, which this loop never fires.
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
                }
                // The sleep is a fixed 50 ms, so ticks fall behind by however long each one takes;
                // a real server schedules ticks against the clock.
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(String line) {
        String[] words = line.split(" +");
        int colon = line.indexOf(": ");
        if (words[0].equals("join") && words.length > 1) {
            String name = words[1];
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            ServerPlayer player = new ServerPlayer(this, new GameProfile(id, name), words.length > 2 && words[2].equals("op") ? 4 : 0);
            getPlayerList().getPlayers().add(player);
            sendSystemMessage(Component.literal(name + " joined the game"));
            if (forge) MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        } else if (words[0].equals("leave") && words.length > 1) {
            // No logout event is posted here, unlike Forge's PlayerLoggedOutEvent.
            getPlayerList().getPlayers().removeIf(p -> p.getGameProfile().getName().equals(words[1]));
            sendSystemMessage(Component.literal(words[1] + " left the game"));
        } else if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            String name = line.substring(0, colon);
            ServerPlayer player = getPlayerList().getPlayerByName(name);
            if (player == null) sendSystemMessage(Component.literal("No player named " + name));
            else getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.substring(colon + 2));
        } else if (!line.isEmpty()) {
            getCommands().performPrefixedCommand(createCommandSourceStack(), line);
        }
    }
}
