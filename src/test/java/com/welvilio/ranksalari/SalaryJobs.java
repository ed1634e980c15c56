/*
 * Holds the checks that both loader entry points must pass; each subclass supplies how its loader
 * starts the mod, runs one tick and parses a config file. Before each test, host builds a fresh
 * server whose messages all land in console. A test writes config files, calls start, adds players
 * with join and drives payments with tick, then judges the outcome by console lines and the times
 * paidAt reads.
 */
package com.welvilio.ranksalari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import economy.EconomyCommand;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that both entry points have; each subclass starts the mod as its loader does. */
abstract class SalaryJobs {
    /**
     * The echo that console gets when the server source runs the default payment command for
     * Alex's daily vip salary of 500; tests look for it to see whether a payment was tried.
     */
    static final String PAID_ALEX = "Server issued server command: /cobbledollars give Alex 500";
    @TempDir
    Path gameDir;
    final List<String> console = new ArrayList<>();
    MinecraftServer server;

    /** Constructs the mod and registers its commands. */
    abstract void start();

    abstract void tick();

    abstract Map<String, Map<String, String>> parse(Path file) throws IOException;

    abstract String loaderName();

    @BeforeEach
    void host() {
        // Set before start so the config dir resolves inside this test's temp dir, as
        // FabricLoader.getConfigDir reads it.
        System.setProperty("gameDir", gameDir.toString());
        server = new MinecraftServer(console::add);
        EconomyCommand.register(server.getCommands().getDispatcher());
    }

    /**
     * Call this before start so the mod reads this file instead of writing its default.
     */
    void config(String file, String text) throws IOException {
        Files.createDirectories(gameDir.resolve("config/ranksalary"));
        Files.writeString(gameDir.resolve("config/ranksalary").resolve(file), text);
    }

    ServerPlayer join(String name, int level) {
        // The UUID is derived from the name, so a name keeps its id on a new server, as the
        // restart test needs.
        ServerPlayer player = new ServerPlayer(server, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name), level);
        // No login event is posted, so only a tick, or a login event posted later, can pay this
        // player.
        server.getPlayerList().getPlayers().add(player);
        return player;
    }

    void run(ServerPlayer player, String command) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    long paidAt(ServerPlayer player, RankSalaryFabric.PaymentType type) {
        return PaymentData.get(server).get(player.getUUID(), "vip", type);
    }

    @Test
    void firstStartWritesDefaultsAndKeepsEditedFiles() throws IOException {
        config("salaries.toml", "[salaries.gold]\n");
        start();
        Path dir = gameDir.resolve("config/ranksalary");
        assertEquals("[salaries.gold]\n", Files.readString(dir.resolve("salaries.toml")));
        assertTrue(Files.readString(dir.resolve("ranksalary.toml")).contains("check_interval_seconds = 60\n[cobbledollars]\n"
                + "payment_command = \"cobbledollars give {player} {amount}\""));
        assertTrue(Files.readString(dir.resolve("messages.toml")).contains("prefix = \"§8[§6Sueldo§8] §r\""));
    }

    @Test
    void opIsPaidOnceWithinTheCooldown() throws IOException {
        // An interval of 0 lets every tick run a check, so on the second tick only the cooldown
        // stops a payment.
        config("ranksalary.toml", "[general]\ncheck_interval_seconds = 0\n");
        start();
        ServerPlayer alex = join("Alex", 4);
        tick();
        assertTrue(console.contains(PAID_ALEX));
        assertTrue(console.contains("[Alex] §8[§6Sueldo§8] §r§aHas recibido tu sueldo diario de §e$500§a por tu rango §6vip§a."));
        assertTrue(paidAt(alex, RankSalaryFabric.PaymentType.DAILY) > 0);
        console.clear();
        tick();
        assertFalse(console.contains(PAID_ALEX));
    }

    @Test
    void anUnknownOrRejectedPaymentCommandIsNotCountedAsPaid() throws IOException {
        // On the first tick no eco command exists, so the dispatcher fails. After reload, {rank}
        // becomes vip, no player has that name, and give throws. That the second tick issues
        // anything at all shows the first attempt set no cooldown; neither attempt records a time.
        config("ranksalary.toml", "[general]\ncheck_interval_seconds = 0\n[cobbledollars]\npayment_command = \"eco give {player} {amount}\"\n");
        start();
        ServerPlayer alex = join("Alex", 4);
        tick();
        config("ranksalary.toml", "[general]\ncheck_interval_seconds = 0\n[cobbledollars]\npayment_command = \"cobbledollars give {rank} {amount}\"\n");
        run(alex, "sueldo reload");
        tick();
        assertTrue(console.contains("Server issued server command: /cobbledollars give vip 500"));
        assertEquals(0, paidAt(alex, RankSalaryFabric.PaymentType.DAILY));
        assertFalse(console.stream().anyMatch(line -> line.contains("Has recibido")));
    }

    @Test
    void statusShowsTheDailyWaitAndTheConsoleGetsTheVersion() {
        start();
        ServerPlayer alex = join("Alex", 4);
        run(alex, "/sueldo");
        assertTrue(console.contains("[Alex] §evip Diario: §a¡Disponible!"));
        tick();
        console.clear();
        run(alex, "/sueldo estado");
        // Index 0 echoes the command itself. Alex was paid moments ago, so the daily wait is 86400
        // s less the seconds since then, which the pattern matches as 86000 to 86999.
        assertTrue(console.get(2).matches("\\[Alex] §evip Diario: §7Espera 86\\d{3}s"), console.get(2));
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "sueldo");
        assertTrue(console.contains("RankSalary v1.0.0 (" + loaderName() + ") activo."));
    }

    @Test
    void statusWithoutRanksSaysSo() throws IOException {
        config("salaries.toml", "");
        start();
        run(join("Alex", 4), "sueldo");
        assertTrue(console.contains("[Alex] §cNo tienes rangos con sueldo asignado."));
    }

    @Test
    void reloadNeedsLevelFourAndReadsTheEditedSalaries() throws IOException {
        start();
        // Level 3 fails the reload requirement, and the dispatcher reports this the same way it
        // reports an unknown command.
        run(join("Steve", 3), "sueldo reload");
        assertTrue(console.contains("[Steve] Unknown or incomplete command: sueldo reload"));
        config("salaries.toml", "[salaries.vip]\n[salaries.gold]\n");
        run(join("Alex", 4), "sueldo reload");
        assertTrue(console.contains("[Alex] §a[RankSalary] Configuración recargada. 2 rangos activos."));
    }

    @Test
    void anOldPaymentPaysAgainAndDailyIsKeptApart() throws IOException {
        config("salaries.toml", "[salaries.vip]\ndaily_enabled = true\ndaily_amount = 500\nweekly_enabled = true\nweekly_amount = 3000\n");
        start();
        ServerPlayer alex = join("Alex", 4);
        long now = System.currentTimeMillis();
        PaymentData.get(server).set(alex.getUUID(), "vip", RankSalaryFabric.PaymentType.DAILY, now - 1000);
        // 604_800_000 ms is seven days, so one second more makes the weekly salary due, while the
        // daily one, paid 1000 ms ago, is still cooling down; only 3000 is given.
        PaymentData.get(server).set(alex.getUUID(), "vip", RankSalaryFabric.PaymentType.WEEKLY, now - 604_801_000L);
        tick();
        assertTrue(console.contains("Server issued server command: /cobbledollars give Alex 3000"));
        assertFalse(console.contains(PAID_ALEX));
    }

    @Test
    void aSecondTickWithinTheIntervalChecksNothing() {
        start();
        tick();
        join("Alex", 4);
        // With the default 60 s interval this tick comes too soon after the first, so Alex is
        // never checked.
        tick();
        assertFalse(console.contains(PAID_ALEX));
    }

    @Test
    void disabledConfigAndNonOpWithoutLuckPermsPayNothing() throws IOException {
        start();
        join("Steve", 0);
        // No LuckPerms is registered and Steve has level 0, so not even a command echo reaches
        // console.
        tick();
        assertTrue(console.isEmpty());
        config("ranksalary.toml", "[general]\nenabled = false\ncheck_interval_seconds = 0\n");
        start();
        join("Alex", 4);
        tick();
        assertFalse(console.contains(PAID_ALEX));
    }

    @Test
    void luckPermsDecidesWithoutOpFallback() throws Exception {
        start();
        ServerPlayer alex = join("Alex", 0);
        ServerPlayer steve = join("Steve", 0);
        // Notch has op level 4, but the fake user manager doesn't know Notch, so Notch gets
        // nothing.
        ServerPlayer unknown = join("Notch", 4);
        List<UUID> users = List.of(alex.getUUID(), steve.getUUID());
        CachedPermissionData alexNodes = fake(CachedPermissionData.class,
                (p, m, a) -> a[0].equals("ranksalary.salary.vip.daily") ? Tristate.TRUE : Tristate.UNDEFINED);
        CachedPermissionData noNodes = fake(CachedPermissionData.class, (p, m, a) -> Tristate.UNDEFINED);
        // The user manager gives null for ids outside users, and otherwise a User whose every
        // method gives a CachedDataManager; every method of that gives Alex's nodes or the empty
        // ones, chosen by the looked-up id.
        UserManager userManager = fake(UserManager.class, (p, m, a) -> !users.contains(a[0]) ? null : fake(User.class,
                (p2, m2, a2) -> fake(CachedDataManager.class, (p3, m3, a3) -> a[0].equals(alex.getUUID()) ? alexNodes : noNodes)));
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
        register.setAccessible(true);
        unregister.setAccessible(true);
        register.invoke(null, fake(LuckPerms.class, (p, m, a) -> userManager));
        // The finally unregisters the provider, so it can't stay registered for later tests if
        // tick throws.
        try {
            tick();
        } finally {
            unregister.invoke(null);
        }
        assertTrue(console.contains(PAID_ALEX));
        assertEquals(0, paidAt(steve, RankSalaryFabric.PaymentType.DAILY));
        assertEquals(0, paidAt(unknown, RankSalaryFabric.PaymentType.DAILY));
    }

    /**
     * Every call on the proxy goes to handler, so one returned object answers all methods and must
     * suit each method the code calls.
     */
    static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    void parseReadsSectionsQuotesAndEqualsInValues() throws IOException {
        // Keys before any section go under "", # lines are skipped, quotes are stripped while the
        // inner = is kept, lines with an empty key or no = are dropped, and a reopened [s] adds to
        // the first.
        config("x.toml", "top = 1\n# a = comment\n[s]\na = \"x=y\"\n=skipped\nno equals\n[t]\nb = 2\n[s]\nc = \"q\"\n");
        assertEquals(Map.of("", Map.of("top", "1"), "s", Map.of("a", "x=y", "c", "q"), "t", Map.of("b", "2")),
                parse(gameDir.resolve("config/ranksalary/x.toml")));
    }
}
