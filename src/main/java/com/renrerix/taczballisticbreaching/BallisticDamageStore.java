/*
 * Tracks accumulated bullet damage per dimension and block position in one static map that is
 * shared by all levels. applyDamage adds damage and returns the remaining HP, updateProgress turns
 * that into a crack stage, tick drops entries that have timed out or whose block has changed, and
 * clear and clearAll remove entries. Each entry keeps a progress id derived from its dimension and
 * position, so the crack overlay can later be removed with the same id.
 */
package com.renrerix.taczballisticbreaching;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

final class BallisticDamageStore {
    private static final Map<DamageKey, DamageEntry> DAMAGE = new HashMap<>();

    private BallisticDamageStore() {
    }

    static double applyDamage(ServerLevel level, BlockPos pos, Block block, double maxHp, double damage, long gameTime) {
        DamageKey key = DamageKey.of(level.dimension(), pos);
        DamageEntry entry = DAMAGE.get(key);

        // A different block at the same position starts again from zero, so a replacement block
        // never inherits the old block's damage.
        if (entry == null || entry.block() != block) {
            entry = new DamageEntry(block, maxHp, 0.0D, gameTime, progressId(key));
        }

        // Negative damage counts as zero and the total is capped at maxHp. For example, with maxHp
        // 10, 7 stored and a hit of 5, the total is 10 and the method returns 0. The caller's
        // current maxHp replaces the stored one on every hit.
        double totalDamage = Math.min(maxHp, entry.damage() + Math.max(damage, 0.0D));
        DAMAGE.put(key, new DamageEntry(block, maxHp, totalDamage, gameTime, entry.progressId()));
        return Math.max(maxHp - totalDamage, 0.0D);
    }

    static void clear(ServerLevel level, BlockPos pos) {
        DamageKey key = DamageKey.of(level.dimension(), pos);
        DamageEntry removed = DAMAGE.remove(key);
        if (removed != null) {
            clearProgress(level, pos, removed);
        }
    }

    /**
     * Only entries in the given level's dimension are examined, so this has to run for each level.
     * An entry expires once more than the timeout has passed since its last hit, e.g. with timeout
     * 200 and a last hit at 1000, it is removed at game time 1201.
     */
    static void tick(ServerLevel level, long gameTime) {
        int timeout = BallisticBlockConfig.DAMAGE_TIMEOUT_TICKS.get();
        ResourceLocation dimension = level.dimension().location();

        Iterator<Map.Entry<DamageKey, DamageEntry>> iterator = DAMAGE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DamageKey, DamageEntry> mapEntry = iterator.next();
            DamageKey key = mapEntry.getKey();
            DamageEntry entry = mapEntry.getValue();

            if (!key.dimension().equals(dimension)) {
                continue;
            }

            boolean expired = gameTime - entry.lastHitGameTime() > timeout;
            boolean changed = level.getBlockState(key.pos()).getBlock() != entry.block();

            if (expired || changed) {
                iterator.remove();
                clearProgress(level, key.pos(), entry);
            }
        }
    }

    static void clearAll() {
        DAMAGE.clear();
    }

    /**
     * Needs an existing entry, so it only has an effect after applyDamage. Example: maxHp 20 and 7
     * remaining give a ratio of 0.65 and stage 6, while 0 remaining gives 10, clamped to 9. A
     * maxHp below 1 is treated as 1.
     */
    static void updateProgress(ServerLevel level, BlockPos pos, double remainingHp, double maxHp) {
        if (!BallisticBlockConfig.SHOW_CRACK_PROGRESS.get()) {
            return;
        }

        DamageKey key = DamageKey.of(level.dimension(), pos);
        DamageEntry entry = DAMAGE.get(key);
        if (entry == null) {
            return;
        }

        double brokenRatio = 1.0D - Math.max(remainingHp, 0.0D) / Math.max(maxHp, 1.0D);
        int stage = Math.min(9, Math.max(0, (int) Math.floor(brokenRatio * 10.0D)));
        level.destroyBlockProgress(entry.progressId(), pos, stage);
    }

    private static void clearProgress(ServerLevel level, BlockPos pos, DamageEntry entry) {
        if (BallisticBlockConfig.SHOW_CRACK_PROGRESS.get()) {
            // Stage -1 removes the crack overlay for this progress id.
            level.destroyBlockProgress(entry.progressId(), pos, -1);
        }
    }

    private static int progressId(DamageKey key) {
        return Objects.hash("tacz_tactical_breaching", key.dimension(), key.pos());
    }

    private record DamageKey(ResourceLocation dimension, BlockPos pos) {
        static DamageKey of(ResourceKey<Level> dimension, BlockPos pos) {
            return new DamageKey(dimension.location(), pos.immutable());
        }
    }

    private record DamageEntry(Block block, double maxHp, double damage, long lastHitGameTime, int progressId) {
    }
}
