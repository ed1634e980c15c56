/*
 * Drives the shared SalaryJobs checks through the Fabric entry point. start empties both static
 * events, runs onInitialize so the mod adds its listeners, then fires the command-registration
 * invoker with the current server's dispatcher; tick fires the end-of-tick invoker once. Its own
 * test shows that a daily payment time saved to the overworld's data storage is read back
 * unchanged by a new server.
 */
package com.welvilio.ranksalari;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The Fabric entry point, joined through the events' invokers. */
class RankSalaryFabricTest extends SalaryJobs {
    @Override
    void start() {
        // The events are static and outlive each test, so without clearing, listeners added for
        // earlier servers would also run on every invoke.
        CommandRegistrationCallback.EVENT.clear();
        ServerTickEvents.END_SERVER_TICK.clear();
        new RankSalaryFabric().onInitialize();
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), null,
                Commands.CommandSelection.DEDICATED);
    }

    @Override
    void tick() {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    Map<String, Map<String, String>> parse(Path file) throws IOException {
        return RankSalaryFabric.SalaryConfig.parse(file);
    }

    @Override
    String loaderName() {
        return "Fabric 1.21.1";
    }

    @Test
    void paymentTimesOutliveARestart() {
        start();
        ServerPlayer alex = join("Alex", 4);
        tick();
        long paid = paidAt(alex, RankSalaryFabric.PaymentType.DAILY);
        assertTrue(paid > 0);
        server.overworld().getDataStorage().save();
        // paidAt reads through this field, so the assertion compares what the new server finds.
        server = new MinecraftServer(console::add);
        assertEquals(paid, paidAt(alex, RankSalaryFabric.PaymentType.DAILY));
    }
}
