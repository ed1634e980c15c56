/*
 * Drives the shared SalaryJobs checks through the Forge entry point on the global event bus: start
 * swaps in a new RankSalary and posts a RegisterCommandsEvent with the server's dispatcher, and
 * tick posts an END-phase server tick. Its own tests show that a login event pays an op with no
 * tick at all, and that a START-phase tick pays nothing while the END phase then does.
 */
package com.welvilio.ranksalari;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The Forge entry point, joined through the event bus. */
class RankSalaryTest extends SalaryJobs {
    /**
     * Static so the next test's start can unregister the previous instance from the bus, which
     * lives across tests.
     */
    static RankSalary mod;

    @Override
    void start() {
        if (mod != null) MinecraftForge.EVENT_BUS.unregister(mod);
        mod = new RankSalary();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    @Override
    void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    }

    @Override
    Map<String, Map<String, String>> parse(Path file) throws IOException {
        return RankSalary.SalaryConfig.parse(file);
    }

    @Override
    String loaderName() {
        return "Forge 1.20.1";
    }

    @Test
    void opIsPaidOnJoin() {
        start();
        ServerPlayer alex = join("Alex", 4);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(alex));
        assertTrue(console.contains(PAID_ALEX));
    }

    @Test
    void theStartPhaseChecksNothing() {
        start();
        join("Alex", 4);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        assertFalse(console.contains(PAID_ALEX));
        tick();
        assertTrue(console.contains(PAID_ALEX));
    }
}
