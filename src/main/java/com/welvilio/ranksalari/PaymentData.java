/*
 * Persists, in the overworld's saved data under the name ranksalary_payments, the last payment
 * time for each player, rank and payment type. get creates or loads the single stored instance
 * through the world's data storage, and load and save move the entries compound in and out of NBT.
 * The get and set methods read and write timestamps keyed first by player UUID and then by a
 * rank.type key, such as vip.daily.
 */
package com.welvilio.ranksalari;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class PaymentData extends SavedData {
    private final CompoundTag entries = new CompoundTag();

    static PaymentData get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        Factory<PaymentData> factory = new Factory<>(PaymentData::new, PaymentData::load, null);
        return overworld.getDataStorage().computeIfAbsent(factory, "ranksalary_payments");
    }

    static PaymentData load(CompoundTag tag, HolderLookup.Provider provider) {
        PaymentData data = new PaymentData();
        if (tag.contains("entries", Tag.TAG_COMPOUND)) {
            data.entries.merge(tag.getCompound("entries"));
        }
        return data;
    }

    long get(UUID uuid, String rankId, RankSalaryFabric.PaymentType type) {
        // A missing player or key reads as 0, which process treats as never paid.
        return entries.getCompound(uuid.toString()).getLong(rankId + "." + type.name().toLowerCase());
    }

    void set(UUID uuid, String rankId, RankSalaryFabric.PaymentType type, long timestamp) {
        CompoundTag playerData = entries.getCompound(uuid.toString());
        playerData.putLong(rankId + "." + type.name().toLowerCase(), timestamp);
        // Put back because getCompound hands out a fresh, unattached tag when the player has no
        // entry yet.
        entries.put(uuid.toString(), playerData);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put("entries", entries.copy());
        return tag;
    }
}
