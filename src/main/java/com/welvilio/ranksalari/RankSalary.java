/*
 * Pays players a recurring salary for each configured rank by running a server command from a
 * Forge mod. Checks run when a player logs in and, at most once per configured interval, on server
 * ticks; each check walks the enabled ranks, tests the daily and weekly permission for each, and
 * pays once the cooldown since the last recorded payment has passed. Payment timestamps are read
 * from and written to PaymentData, keyed by player, rank and payment type. Settings come from
 * three TOML-like files under the Forge config folder, which are created from built-in defaults
 * when absent and read by a small line-based parser; /sueldo shows the time left on daily salaries
 * and /sueldo reload swaps in a freshly loaded config.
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

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("ranksalary")
public final class RankSalary {

    public static final String MOD_ID = "ranksalary";
    private static final Logger LOG = LoggerFactory.getLogger(RankSalary.class);

    /**
     * Keys of payments currently being run, in the form uuid:rank:type, shared by all instances so
     * the same salary is never started twice at once.
     */
    private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> ERROR_LOGS = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by reload, so readers always see either the old or the new settings
     * object.
     */
    private SalaryConfig config = SalaryConfig.loadOrCreate();
    /**
     * Wall-clock time in milliseconds before which the tick handler skips its sweep; it starts at
     * 0, so the first END tick always runs a sweep.
     */
    private long nextCheck;

    /**
     * Default file contents, written only when the matching file does not exist, so edits made by
     * the server owner are never overwritten.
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

    public RankSalary() {
        // Registering the instance lets the three @SubscribeEvent methods below receive login,
        // tick and command-registration events.
        MinecraftForge.EVENT_BUS.register(this);
        LOG.info("RankSalary 1.0.0 cargado (Forge 1.20.1): {} rangos configurados.", config.ranks.size());
    }

    @SubscribeEvent
    public void joined(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are checked; checkPlayer itself returns early when the mod is
        // disabled.
        if (event.getEntity() instanceof ServerPlayer player) {
            checkPlayer(player, "join");
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Each tick fires twice (START and END), so filtering on END keeps the sweep to one per
        // tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = System.currentTimeMillis();
        if (now < nextCheck) {
            return;
        }
        // The next deadline is set before the enabled check, so the interval keeps advancing while
        // the mod is disabled; with the default 60 seconds it is now + 60,000 ms, and the 1000L
        // literal keeps the product in long arithmetic.
        nextCheck = now + config.checkIntervalSeconds * 1000L;

        if (config.enabled && server != null) {
            server.getPlayerList().getPlayers().forEach(player -> checkPlayer(player, "periodic"));
        }
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private void checkPlayer(ServerPlayer player, String trigger) {
        if (!config.enabled) return;

        PaymentData data = PaymentData.get(player.server);

        // Todos los rangos habilitados; el permiso de cada pago decide si aplica
        List<Rank> applicableRanks = config.applicable(player);

        for (Rank rank : applicableRanks) {
            // Daily and weekly are tested separately, so one rank can pay both kinds in a single
            // check, each with its own permission and cooldown.
            if (rank.daily.enabled && hasPermission(player, rank.daily.permission)) {
                process(player, data, rank, RankSalaryFabric.PaymentType.DAILY);
            }
            if (rank.weekly.enabled && hasPermission(player, rank.weekly.permission)) {
                process(player, data, rank, RankSalaryFabric.PaymentType.WEEKLY);
            }
        }
    }

    private boolean hasPermission(ServerPlayer player, String permission) {
        // A null or blank permission never grants a payment, whichever permission backend is in
        // use.
        if (permission == null || permission.isBlank()) return false;

        // Intentar usar LuckPerms si está disponible
        try {
            // LuckPerms is reached only through reflection, so the mod loads without it; any
            // exception along this chain, including the class being absent, lands in the catch and
            // falls back to the op-level test.
            Class<?> lpClass = Class.forName("net.luckperms.api.LuckPermsProvider");
            Object lp = lpClass.getMethod("get").invoke(null);
            Object userManager = lp.getClass().getMethod("getUserManager").invoke(lp);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUUID());
            
            // A null user (no loaded LuckPerms data for this UUID) falls through to the final
            // return false, not to the op fallback.
            if (user != null) {
                Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                Object permData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
                Object tristate = permData.getClass().getMethod("checkPermission", String.class).invoke(permData, permission);
                // checkPermission returns a tri-state; only an explicit true grants the payment,
                // so undefined and false both deny.
                return Boolean.TRUE.equals(tristate.getClass().getMethod("asBoolean").invoke(tristate));
            }
        } catch (Exception ignored) {
            // Sin LuckPerms: solo los OPs (nivel 2) cobran
            return player.hasPermissions(2);
        }
        return false;
    }

    private void process(ServerPlayer player, PaymentData data, Rank rank, RankSalaryFabric.PaymentType type) {
        Pay pay = type == RankSalaryFabric.PaymentType.DAILY ? rank.daily : rank.weekly;
        long now = System.currentTimeMillis();
        // The timestamp is looked up per player, rank id and payment type, so daily and weekly
        // cooldowns of the same rank are independent.
        long lastTime = data.get(player.getUUID(), rank.id, type);

        // A last time of zero or less counts as never paid. Example: cooldown 86400 s is
        // 86,400,000 ms; paid at T and checked at T + 3,600,000 ms, the gap is below the cooldown,
        // so nothing happens.
        if (lastTime > 0 && now - lastTime < pay.cooldownSeconds * 1000L) {
            return;
        }

        String key = player.getUUID() + ":" + rank.id + ":" + type;
        // If another check already holds this key, this call returns without paying; the finally
        // block below always releases the key, even when the payment throws.
        if (!IN_FLIGHT.add(key)) return;

        try {
            // The timestamp, dirty flag and chat message are written only when the command reports
            // success, so a failed payment is retried on the next check.
            if (runPayment(player, rank, type, pay.amount)) {
                // The time recorded is the one taken before the command ran, not the moment it
                // finished.
                data.set(player.getUUID(), rank.id, type, now);
                data.setDirty();
                notify(player, type == RankSalaryFabric.PaymentType.DAILY ? "daily_received" : "weekly_received", rank, pay.amount);
                LOG.info("Pagado {} {} a {} por rango {}", pay.amount, type, player.getGameProfile().getName(), rank.id);
            }
        } finally {
            IN_FLIGHT.remove(key);
        }
    }

    private boolean runPayment(ServerPlayer player, Rank rank, RankSalaryFabric.PaymentType type, long amount) {
        // Placeholders are filled by plain text replacement; with the default template and amount
        // 500 the result is "cobbledollars give <player name> 500". Placeholders the template does
        // not use are simply ignored.
        String command = config.paymentCommand
                .replace("{player}", player.getGameProfile().getName())
                .replace("{uuid}", player.getUUID().toString())
                .replace("{amount}", Long.toString(amount))
                .replace("{rank}", rank.id);
        
        try {
            // Success is what the command reports to the callback. The command runs as the server
            // with its output suppressed; an unknown or failing command leaves it false.
            boolean[] success = {false};
            player.server.getCommands().performPrefixedCommand(
                    player.server.createCommandSourceStack().withSuppressedOutput().withCallback((context, ok, result) -> success[0] = ok),
                    command
            );
            return success[0];
        } catch (Exception e) {
            LOG.error("Error al ejecutar comando de pago para {}: {}", player.getGameProfile().getName(), e.getMessage());
            return false;
        }
    }

    private void notify(ServerPlayer player, String messageKey, Rank rank, long amount) {
        // A missing message key falls back to a fixed text that contains only the amount. With the
        // default daily_received template, amount 500 turns "${amount}" into "$500".
        String msg = config.messagesMap.getOrDefault(messageKey, "Sueldo recibido: " + amount);
        player.sendSystemMessage(Component.literal(
                config.messagesMap.getOrDefault("prefix", "") + 
                msg.replace("{amount}", String.valueOf(amount)).replace("{rank}", rank.id)
        ));
    }

    private void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Both bare /sueldo and /sueldo estado show the status; only reload is gated, at
        // permission level 4.
        dispatcher.register(Commands.literal("sueldo")
                .executes(context -> {
                    status(context.getSource());
                    return 1;
                })
                .then(Commands.literal("estado").executes(context -> {
                    status(context.getSource());
                    return 1;
                }))
                .then(Commands.literal("reload").requires(s -> s.hasPermission(4)).executes(context -> {
                    reload(context.getSource());
                    return 1;
                })));
    }

    private void reload(CommandSourceStack source) {
        // A fresh SalaryConfig gets a new messages map and rank list, so keys removed from the
        // files vanish after a reload instead of lingering from earlier loads.
        config = SalaryConfig.loadOrCreate();
        source.sendSuccess(() -> Component.literal("§a[RankSalary] Configuración recargada. " + config.ranks.size() + " rangos activos."), true);
    }

    private void status(CommandSourceStack source) {
        // A console or other non-player source gets only a version line, since the status depends
        // on a player's payment records.
        if (source.getEntity() instanceof ServerPlayer player) {
            PaymentData data = PaymentData.get(player.server);
            List<Rank> ranks = config.applicable(player);

            if (ranks.isEmpty()) {
                source.sendSuccess(() -> Component.literal(config.messagesMap.getOrDefault("no_salary", "§cNo tienes rangos con sueldo asignado.")), false);
                return;
            }

            source.sendSuccess(() -> Component.literal("§6=== Tus Sueldos Disponibles ==="), false);
            long now = System.currentTimeMillis();

            for (Rank rank : ranks) {
                // Only daily salaries are listed, and only those the player currently has
                // permission for.
                if (rank.daily.enabled && hasPermission(player, rank.daily.permission)) {
                    // Remaining time is last payment plus cooldown minus now, clamped at 0.
                    // Example: paid one hour ago with cooldown 86400 s gives 82,800,000 ms, shown
                    // as "Espera 82800s".
                    long diff = Math.max(0, data.get(player.getUUID(), rank.id, RankSalaryFabric.PaymentType.DAILY) + rank.daily.cooldownSeconds * 1000L - now);
                    source.sendSuccess(() -> Component.literal("§e" + rank.id + " Diario: " + (diff == 0 ? "§a¡Disponible!" : "§7Espera " + (diff / 1000) + "s")), false);
                }
            }
        } else {
            source.sendSuccess(() -> Component.literal("RankSalary v1.0.0 (Forge 1.20.1) activo."), false);
        }
    }

    public enum PaymentType { DAILY, WEEKLY }

    /**
     * Cooldown defaults to one day in seconds and permission to blank, which hasPermission always
     * rejects.
     */
    static final class Pay { boolean enabled; long amount, cooldownSeconds = 86400; String permission = ""; }
    /**
     * Rank.enabled is never changed by read, so every parsed rank stays enabled.
     */
    static final class Rank { String id, displayName; int priority; boolean enabled = true; Pay daily = new Pay(), weekly = new Pay(); }

    static final class SalaryConfig {
        /**
         * All three files live in a ranksalary subfolder of the Forge config directory.
         */
        final Path dir = FMLPaths.CONFIGDIR.get().resolve("ranksalary");
        final Path general = dir.resolve("ranksalary.toml");
        final Path salaries = dir.resolve("salaries.toml");
        final Path messages = dir.resolve("messages.toml");

        boolean enabled = true;
        int checkIntervalSeconds = 60;
        String paymentCommand = "cobbledollars give {player} {amount}";
        List<Rank> ranks = new ArrayList<>();
        Map<String, String> messagesMap = new HashMap<>();

        static SalaryConfig loadOrCreate() {
            SalaryConfig config = new SalaryConfig();
            try {
                // Any IO or parse error is logged and the object is still returned, carrying the
                // defaults plus whatever read had already set before the failure.
                Files.createDirectories(config.dir);
                if (!Files.exists(config.general)) Files.writeString(config.general, RANKSALARY_GENERAL);
                if (!Files.exists(config.salaries)) Files.writeString(config.salaries, RANKSALARY_SALARIES);
                if (!Files.exists(config.messages)) Files.writeString(config.messages, RANKSALARY_MESSAGES);
                config.read();
            } catch (Exception e) { LOG.error("Error al cargar configuración de RankSalary", e); }
            return config;
        }

        void read() throws IOException {
            Map<String, Map<String, String>> gen = parse(general);
            Map<String, Map<String, String>> sal = parse(salaries);
            Map<String, Map<String, String>> msg = parse(messages);

            // A missing [general] section leaves enabled at true and the interval at 60; a
            // non-numeric interval makes parseInt throw, which loadOrCreate catches.
            Map<String, String> g = gen.getOrDefault("general", Map.of());
            enabled = Boolean.parseBoolean(g.getOrDefault("enabled", "true"));
            checkIntervalSeconds = Integer.parseInt(g.getOrDefault("check_interval_seconds", "60"));
            // The payment command keeps its field default when the [cobbledollars] section or its
            // key is absent.
            paymentCommand = gen.getOrDefault("cobbledollars", Map.of()).getOrDefault("payment_command", paymentCommand);

            ranks.clear();
            for (var entry : sal.entrySet()) {
                if (!entry.getKey().startsWith("salaries.")) continue;
                // Sections named like "salaries.vip" become ranks; substring(9) drops the
                // nine-character "salaries." prefix, giving the id "vip". Other sections in the
                // file are ignored.
                String id = entry.getKey().substring(9);
                Rank rank = new Rank(); rank.id = id;
                Map<String, String> d = entry.getValue();
                rank.daily.enabled = Boolean.parseBoolean(d.getOrDefault("daily_enabled", "false"));
                rank.daily.amount = Long.parseLong(d.getOrDefault("daily_amount", "0"));
                rank.daily.cooldownSeconds = Long.parseLong(d.getOrDefault("daily_cooldown_seconds", "86400"));
                // When no permission is given, one is built from the id, e.g.
                // "ranksalary.salary.vip.daily"; daily and weekly are disabled by default.
                rank.daily.permission = d.getOrDefault("daily_permission", "ranksalary.salary." + id + ".daily");
                rank.weekly.enabled = Boolean.parseBoolean(d.getOrDefault("weekly_enabled", "false"));
                rank.weekly.amount = Long.parseLong(d.getOrDefault("weekly_amount", "0"));
                rank.weekly.cooldownSeconds = Long.parseLong(d.getOrDefault("weekly_cooldown_seconds", "604800"));
                rank.weekly.permission = d.getOrDefault("weekly_permission", "ranksalary.salary." + id + ".weekly");
                ranks.add(rank);
            }
            // Message keys are merged into the existing map, so a key present in the file
            // overwrites the built-in text used by notify.
            messagesMap.putAll(msg.getOrDefault("messages", Map.of()));
        }

        List<Rank> applicable(ServerPlayer player) {
            // The player argument is not consulted; every enabled rank is returned, and the
            // per-payment permission decides who gets paid.
            return ranks.stream().filter(r -> r.enabled).toList();
        }

        /**
         * A missing file yields an empty map, so read falls back to its defaults. Keys that appear
         * before any header go under the empty section name "".
         */
        static Map<String, Map<String, String>> parse(Path path) throws IOException {
            Map<String, Map<String, String>> root = new LinkedHashMap<>();
            if (!Files.exists(path)) return root;
            String current = "";
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = line.substring(1, line.length() - 1);
                    // putIfAbsent merges a repeated header into the section already seen instead
                    // of resetting it.
                    root.putIfAbsent(current, new LinkedHashMap<>());
                    continue;
                }
                // Only the first '=' splits key from value, so "a = b=c" gives key "a" and value
                // "b=c"; a line that starts with '=' or has no '=' is skipped.
                int eq = line.indexOf('=');
                if (eq > 0) {
                    // One leading and one trailing double quote are stripped; a later duplicate
                    // key overwrites the earlier value, and inline # comments stay part of the
                    // value.
                    root.computeIfAbsent(current, k -> new LinkedHashMap<>())
                        .put(line.substring(0, eq).trim(), line.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
                }
            }
            return root;
        }
    }
}
