/*
 * Pays players a salary per configured rank by running a configured server command with
 * placeholders filled in. onInitialize loads the config and hooks command registration and the
 * end-of-tick event. At most once per check interval, onServerTick checks every online player, and
 * checkPlayer passes each enabled daily or weekly pay whose permission the player holds to
 * process. process applies the cooldown against PaymentData, runs the command and records the time
 * only when it succeeds. The sueldo command shows daily status or reloads the config.
 */
package com.welvilio.ranksalari;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RankSalaryFabric implements ModInitializer {
    public static final String MOD_ID = "ranksalary";
    private static final Logger LOG = LoggerFactory.getLogger(RankSalaryFabric.class);
    /**
     * Keys of payments currently being run, in the form uuid:rank:type, shared across all calls
     * through this static set.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    private SalaryConfig config;
    /**
     * Wall-clock milliseconds before which ticks do nothing; it starts at 0, so the first tick
     * runs a check.
     */
    private long nextCheck;

    @Override
    public void onInitialize() {
        config = SalaryConfig.loadOrCreate();
        LOG.info("RankSalary 1.0.0 cargado (Fabric 1.21.1): {} rangos configurados.", config.ranks.size());
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> register(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register(this::onServerTick);
    }

    private void onServerTick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        if (now < nextCheck) return;
        // Set before the enabled test, so a disabled mod still waits one interval between tests;
        // with the default 60 seconds this is now + 60000 ms.
        nextCheck = now + config.checkIntervalSeconds * 1000L;
        if (!config.enabled || server == null) return;
        server.getPlayerList().getPlayers().forEach(p -> checkPlayer(p, "periodic"));
    }

    private void checkPlayer(ServerPlayer player, String trigger) {
        if (!config.enabled) return;
        PaymentData data = PaymentData.get(player.server);
        for (Rank rank : config.applicable(player)) {
            if (rank.daily.enabled && hasPermission(player, rank.daily.permission))
                process(player, data, rank, PaymentType.DAILY);
            if (rank.weekly.enabled && hasPermission(player, rank.weekly.permission))
                process(player, data, rank, PaymentType.WEEKLY);
        }
    }

    private boolean hasPermission(ServerPlayer player, String permission) {
        // A blank or null node grants nothing, so the pay is skipped instead of falling back to
        // operator level.
        if (permission == null || permission.isBlank()) return false;
        try {
            // Each step is looked up by reflection so the mod loads without the LuckPerms API on
            // the classpath; a missing class or method lands in the catch.
            Object lp = Class.forName("net.luckperms.api.LuckPermsProvider").getMethod("get").invoke(null);
            Object userManager = lp.getClass().getMethod("getUserManager").invoke(lp);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUUID());
            // A user not held by the user manager counts as lacking the node, without reaching the
            // operator fallback.
            if (user == null) return false;
            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            Object permData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
            Object tristate = permData.getClass().getMethod("checkPermission", String.class).invoke(permData, permission);
            // True only when asBoolean of the returned tristate yields Boolean.TRUE.
            return Boolean.TRUE.equals(tristate.getClass().getMethod("asBoolean").invoke(tristate));
        } catch (Exception ex) {
            // Fallback: si LuckPerms no está, niveles 2+ tienen acceso
            return player.hasPermissions(2);
        }
    }

    private void process(ServerPlayer player, PaymentData data, Rank rank, PaymentType type) {
        Pay pay = type == PaymentType.DAILY ? rank.daily : rank.weekly;
        long now = System.currentTimeMillis();
        long last = data.get(player.getUUID(), rank.id, type);
        // Example: with an 86400 s cooldown and a last payment at time T, the pay runs again once
        // now reaches T + 86,400,000 ms.
        if (last > 0 && (now - last) < pay.cooldownSeconds * 1000L)
            return;

        String key = player.getUUID() + ":" + rank.id + ":" + type;
        // add returns false while the same key is held, so a second call for the same player, rank
        // and type returns without paying.
        if (!IN_FLIGHT.add(key)) return;
        try {
            if (runPayment(player, rank, type, pay.amount)) {
                // The time is taken before the command runs and is written only after it
                // succeeded, so a failed payment is retried on the next check.
                data.set(player.getUUID(), rank.id, type, now);
                // Marks the saved data so the new timestamp is written at the next world save.
                data.setDirty();
                notify(player, type == PaymentType.DAILY ? "daily_received" : "weekly_received", rank, pay.amount);
                LOG.info("Pagado {} {} a {} por rango {}", pay.amount, type, player.getGameProfile().getName(), rank.id);
            }
        } finally {
            // Released in finally so an exception from the command or the message does not leave
            // the key held.
            IN_FLIGHT.remove(key);
        }
    }

    /**
     * Substitutes the placeholders into the configured command. Success is what the command reports
     * to the callback, so an unknown or failing command does not count as paid.
     */
    private boolean runPayment(ServerPlayer player, Rank rank, PaymentType type, long amount) {
        String cmd = config.paymentCommand
                .replace("{player}", player.getGameProfile().getName())
                .replace("{uuid}", player.getUUID().toString())
                .replace("{amount}", Long.toString(amount))
                .replace("{rank}", rank.id);
        try {
            // A one-element array, because the callback lambda cannot assign a local variable; it
            // stays false if the callback never reports.
            boolean[] success = {false};
            player.server.getCommands().performPrefixedCommand(
                    player.server.createCommandSourceStack().withSuppressedOutput().withCallback((ok, result) -> success[0] = ok), cmd);
            return success[0];
        } catch (Exception ex) {
            LOG.error("Error al ejecutar comando de pago para {}: {}", player.getGameProfile().getName(), ex.getMessage());
            return false;
        }
    }

    private void notify(ServerPlayer player, String msgKey, Rank rank, long amount) {
        // A key missing from messages.toml, such as weekly_received in the default file, falls
        // back to a plain text that contains the amount.
        String msg = config.messagesMap.getOrDefault(msgKey, "Sueldo recibido: " + amount);
        // Placeholders are replaced only in the message, not in the prefix.
        player.sendSystemMessage(Component.literal(config.messagesMap.getOrDefault("prefix", "") +
                msg.replace("{amount}", String.valueOf(amount))
                   .replace("{rank}", rank.id)));
    }

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both /sueldo alone and /sueldo estado show status, while reload needs permission level
        // 4.
        dispatcher.register(Commands.literal("sueldo")
                .executes(ctx -> {
                    status(ctx.getSource());
                    return 1;
                })
                .then(Commands.literal("estado").executes(ctx -> {
                    status(ctx.getSource());
                    return 1;
                }))
                .then(Commands.literal("reload")
                        .requires(s -> s.hasPermission(4))
                        .executes(ctx -> {
                            reload(ctx.getSource());
                            return 1;
                        })));
    }

    private void reload(CommandSourceStack src) {
        // Builds a fresh config object, so ranks and messages from the previous load are dropped,
        // and nextCheck keeps its old value until it elapses.
        config = SalaryConfig.loadOrCreate();
        // The true argument also broadcasts the confirmation to operators.
        src.sendSuccess(() -> Component.literal("§a[RankSalary] Configuración recargada. " +
                config.ranks.size() + " rangos activos."), true);
    }

    private void status(CommandSourceStack src) {
        // Only a player source gets per-rank status; any other source gets a one-line banner.
        if (src.getEntity() instanceof ServerPlayer player) {
            PaymentData data = PaymentData.get(player.server);
            List<Rank> available = config.applicable(player);
            if (available.isEmpty()) {
                src.sendSuccess(() -> Component.literal(
                        config.messagesMap.getOrDefault("no_salary", "§cNo tienes rangos con sueldo asignado.")), false);
                return;
            }
            src.sendSuccess(() -> Component.literal("§6=== Tus Sueldos Disponibles ==="), false);
            long now = System.currentTimeMillis();
            for (Rank rank : available) {
                // Lists daily pays only, using the same enabled and permission test as
                // checkPlayer.
                if (rank.daily.enabled && hasPermission(player, rank.daily.permission)) {
                    long last = data.get(player.getUUID(), rank.id, PaymentType.DAILY);
                    // Example: never paid gives last 0, so 0 + 86,400,000 - now is negative and
                    // clamps to 0, shown as available; paid 3600 s ago with an 86400 s cooldown
                    // shows 82800s.
                    long remaining = Math.max(0, last + rank.daily.cooldownSeconds * 1000L - now);
                    src.sendSuccess(() -> Component.literal("§e" + rank.id + " Diario: " +
                            (remaining == 0 ? "§a¡Disponible!" : "§7Espera " + remaining/1000L + "s")), false);
                }
            }
        } else {
            src.sendSuccess(() -> Component.literal("RankSalary v1.0.0 (Fabric 1.21.1) activo."), false);
        }
    }

    /**
     * The lowercased name forms the stored key suffix, and the plain name ends the in-flight key.
     */
    public enum PaymentType { DAILY, WEEKLY }

    /**
     * One [salaries.<id>] section; read sets only id and the two pays.
     */
    static final class Rank {
        String id;
        String displayName;
        int priority;
        boolean enabled = true;
        Pay daily = new Pay();
        Pay weekly = new Pay();
    }

    static final class Pay {
        boolean enabled;
        long amount;
        /**
         * Seconds; read replaces it with 86400 for daily or 604800 for weekly when the key is
         * absent.
         */
        long cooldownSeconds = 86400L;
        String permission = "";
    }

    static final class SalaryConfig {
        final Path dir = FabricLoader.getInstance().getConfigDir().resolve("ranksalary");
        final Path general = dir.resolve("ranksalary.toml");
        final Path salaries = dir.resolve("salaries.toml");
        final Path messages = dir.resolve("messages.toml");
        boolean enabled = true;
        int checkIntervalSeconds = 60;
        String paymentCommand = "cobbledollars give {player} {amount}";
        List<Rank> ranks = new ArrayList<>();
        Map<String, String> messagesMap = new HashMap<>();

        /**
         * Writes each missing file from the built-in default text, then reads all three. An IO
         * error or a number that fails to parse is logged, and the config is still returned with
         * whatever fields were set before the failure, or with the field defaults.
         */
        static SalaryConfig loadOrCreate() {
            SalaryConfig cfg = new SalaryConfig();
            try {
                Files.createDirectories(cfg.dir);
                if (!Files.exists(cfg.general)) Files.writeString(cfg.general, RANKSALARY_GENERAL);
                if (!Files.exists(cfg.salaries)) Files.writeString(cfg.salaries, RANKSALARY_SALARIES);
                if (!Files.exists(cfg.messages)) Files.writeString(cfg.messages, RANKSALARY_MESSAGES);
                cfg.read();
            } catch (Exception e) {
                LOG.error("Error al cargar configuración de RankSalary", e);
            }
            return cfg;
        }

        void read() throws IOException {
            var general = parse(this.general);
            var salaries = parse(this.salaries);
            var messages = parse(this.messages);

            var gen = general.getOrDefault("general", Map.of());
            enabled = Boolean.parseBoolean(gen.getOrDefault("enabled", "true"));
            checkIntervalSeconds = Integer.parseInt(gen.getOrDefault("check_interval_seconds", "60"));
            // payment_command comes from the [cobbledollars] section and keeps the current default
            // when absent.
            paymentCommand = general.getOrDefault("cobbledollars", Map.of()).getOrDefault("payment_command", paymentCommand);

            ranks.clear();
            for (var entry : salaries.entrySet()) {
                // Only sections named salaries.<id> become ranks, in file order, since parse keeps
                // a LinkedHashMap; [salaries.vip] gives id vip.
                if (!entry.getKey().startsWith("salaries.")) continue;
                String id = entry.getKey().substring("salaries.".length());
                Rank rank = new Rank();
                rank.id = id;
                var s = entry.getValue();
                rank.daily.enabled = Boolean.parseBoolean(s.getOrDefault("daily_enabled", "false"));
                rank.daily.amount = Long.parseLong(s.getOrDefault("daily_amount", "0"));
                rank.daily.cooldownSeconds = Long.parseLong(s.getOrDefault("daily_cooldown_seconds", "86400"));
                // The default node is built from the id, for example ranksalary.salary.vip.daily.
                rank.daily.permission = s.getOrDefault("daily_permission", "ranksalary.salary." + id + ".daily");
                rank.weekly.enabled = Boolean.parseBoolean(s.getOrDefault("weekly_enabled", "false"));
                rank.weekly.amount = Long.parseLong(s.getOrDefault("weekly_amount", "0"));
                rank.weekly.cooldownSeconds = Long.parseLong(s.getOrDefault("weekly_cooldown_seconds", "604800"));
                rank.weekly.permission = s.getOrDefault("weekly_permission", "ranksalary.salary." + id + ".weekly");
                ranks.add(rank);
            }
            // Merged into the existing map, so a key absent from the file keeps any value already
            // in this object.
            messagesMap.putAll(messages.getOrDefault("messages", Map.of()));
        }

        List<Rank> applicable(ServerPlayer player) {
            // Returns every enabled rank without consulting the player, so eligibility rests on
            // the permission checks in checkPlayer and status.
            return ranks.stream().filter(r -> r.enabled).toList();
        }

        /**
         * Line-based reader for the subset of TOML the default files use: [section] headers and
         * key = value lines, grouped by section name.
         */
        static Map<String, Map<String, String>> parse(Path path) throws IOException {
            Map<String, Map<String, String>> res = new LinkedHashMap<>();
            if (!Files.exists(path)) return res;
            String section = "";
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String t = line.trim();
                // Blank lines and lines starting with # are skipped; a # later in a line stays
                // part of the value.
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.startsWith("[") && t.endsWith("]")) {
                    section = t.substring(1, t.length()-1);
                    res.putIfAbsent(section, new LinkedHashMap<>());
                    continue;
                }
                int eq = t.indexOf('=');
                // A line with no = or with = first has no key and is ignored.
                if (eq <= 0) continue;
                // One pair of surrounding quotes is stripped, so payment_command = "a b" gives a
                // b, and a repeated key overwrites the earlier value.
                res.computeIfAbsent(section, k -> new LinkedHashMap<>())
                   .put(t.substring(0, eq).trim(),
                        t.substring(eq+1).trim().replaceAll("^\"|\"$", ""));
            }
            return res;
        }
    }

    /**
     * Default texts written by loadOrCreate when a file is absent; the text block's common
     * indentation is removed, so each line starts at column 0.
     */
    private static final String RANKSALARY_GENERAL = """
        [general]
        enabled = true
        check_interval_seconds = 60
        [cobbledollars]
        payment_command = "cobbledollars give {player} {amount}"
        """;

    private static final String RANKSALARY_SALARIES = """
        [salaries.vip]
        daily_enabled = true
        daily_amount = 500
        daily_cooldown_seconds = 86400
        daily_permission = "ranksalary.salary.vip.daily"
        """;

    private static final String RANKSALARY_MESSAGES = """
        [messages]
        prefix = "§8[§6Sueldo§8] §r"
        daily_received = "§aHas recibido tu sueldo diario de §e${amount}§a por tu rango §6{rank}§a."
        """;
}
