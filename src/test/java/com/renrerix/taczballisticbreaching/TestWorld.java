package com.renrerix.taczballisticbreaching;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.item.AmmoItem;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.BulletData;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;
import com.tacz.guns.resource.pojo.data.gun.GunReloadData;

import net.minecraft.client.renderer.DrawRecorder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.network.PacketDistributor;

import stubhost.Launcher;

/** The mod booted once by the launcher, shared by the tests, and the gun-mod fixtures they use. */
final class TestWorld {
    /**
     * Declared before the items, so class initialisation boots the game before they are made.
     */
    static final Launcher GAME = bootWithDefaults();
    static final ModernKineticGunItem GUN = new ModernKineticGunItem();
    static final AmmoItem AMMO = new AmmoItem();

    private TestWorld() {
    }

    /** Boots with every config value at its default: the loader would read back a file an earlier run saved. */
    private static Launcher bootWithDefaults() {
        try {
            // A missing file is not an error, so a first run boots the same way.
            Files.deleteIfExists(ModContainer.configDir.resolve(TaczTacticalBreaching.MOD_ID + "-common.toml"));
        } catch (IOException e) {
            // A file that cannot be removed fails class initialisation instead of booting with
            // stale values.
            throw new UncheckedIOException(e);
        }
        return Launcher.boot(true);
    }

    /**
     * Gun and ammo ids share the tacz namespace, so an ammo id passed to gun() matches the same id
     * passed to ammo().
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("tacz", path);
    }

    /** Registers a gun in the gun mod's index and returns a stack of it holding {@code rounds}. */
    static ItemStack gun(String gunId, String type, String ammoId, int magazine, int pellets, FeedType feed, int rounds) {
        TimelessAPI.registerGun(id(gunId), new CommonGunIndex(type, new GunData(id(ammoId), magazine, new GunReloadData(feed)), new BulletData(pellets)));
        ItemStack stack = new ItemStack(GUN);
        GUN.setGunId(stack, id(gunId));
        // The round count is not checked against the magazine size.
        GUN.setCurrentAmmoCount(stack, rounds);
        return stack;
    }

    static ItemStack ammo(String ammoId, int count) {
        ItemStack stack = new ItemStack(AMMO, count);
        AMMO.setAmmoId(stack, id(ammoId));
        return stack;
    }

    /** Sets every block in the box to {@code block} and notes the positions for the test's clean-up. */
    static void fill(List<BlockPos> placed, int x1, int y1, int z1, int x2, int y2, int z2, Block block) {
        // Both corners are inclusive: 0,0,0 to 1,1,1 fills 8 blocks, and a first corner above its
        // second on any axis fills nothing.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    // Flag 3 updates neighbouring blocks and sends the change to clients.
                    GAME.level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
                    placed.add(new BlockPos(x, y, z));
                }
            }
        }
    }

    /** Forgets what earlier tests sent, drew and played. */
    static void clearRecords() {
        PacketDistributor.SENT_TO_PLAYERS.clear();
        PacketDistributor.SENT_TO_SERVER.clear();
        DrawRecorder.clear();
        GAME.level.sounds.clear();
        GAME.level.particles.clear();
        GAME.client.level.sounds.clear();
        GAME.client.level.particles.clear();
        GAME.client.particleEngine.created.clear();
    }
}
