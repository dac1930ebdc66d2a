/*
 * Sends a muzzle-smoke packet to nearby players when a gun fires, carrying the muzzle position,
 * the aim direction and a coarse weapon classification. send derives the muzzle point from the
 * shooter's eye and look vectors. inspectGun classifies the held stack from the TaCZ gun index, or
 * failing that from keywords in the gun id. isSuppressed checks the id, the muzzle attachment and
 * the stack components, and the result becomes a WeaponKind id plus three flags in
 * MuzzleSmokePacket.
 */
package com.renrerix.taczballisticbreaching;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.attachment.AttachmentType;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

final class MuzzleSmokeNetwork {
    /**
     * Radius in blocks around the muzzle point used when choosing which players receive the
     * packet.
     */
    private static final double SEND_RADIUS = 72.0D;

    private MuzzleSmokeNetwork() {
    }

    static void send(ServerLevel level, LivingEntity shooter, ItemStack gunStack) {
        // Skips the work only when smoke, gun lighting and weapon heat are all disabled; any
        // single one of them being enabled sends the packet.
        if (!BallisticBlockConfig.ENABLE_MUZZLE_SMOKE.get()
                && !BallisticBlockConfig.ENABLE_DYNAMIC_GUN_LIGHTING.get()
                && !BallisticBlockConfig.ENABLE_WEAPON_HEAT.get()) {
            return;
        }

        GunSmokeInfo info = inspectGun(gunStack);
        Vec3 forward = shooter.getLookAngle();
        // A near-zero look vector cannot be normalised, so it falls back to facing positive Z.
        if (forward.lengthSqr() < 0.001D) {
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.normalize();
        }

        // Crossing forward with world up gives a horizontal sideways vector. When the shooter
        // looks straight up or down, the two vectors are parallel and the product is near zero, so
        // the right vector is rebuilt from yaw instead.
        Vec3 right = forward.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) {
            float yaw = shooter.getYRot() * Mth.DEG_TO_RAD;
            right = new Vec3(-Mth.cos(yaw), 0.0D, -Mth.sin(yaw));
        } else {
            right = right.normalize();
        }

        // Approximates the barrel tip: 0.48 blocks ahead for a pistol and 0.72 otherwise, plus
        // 0.055 to the side and 0.08 down. For example, an eye at y 65.62 looking level gives a
        // muzzle y of 65.54.
        Vec3 muzzle = shooter.getEyePosition()
                .add(forward.scale(info.kind() == WeaponKind.PISTOL ? 0.48D : 0.72D))
                .add(right.scale(0.055D))
                .add(0.0D, -0.08D, 0.0D);

        MuzzleSmokePacket packet = new MuzzleSmokePacket(
                muzzle.x,
                muzzle.y,
                muzzle.z,
                forward.x,
                forward.y,
                forward.z,
                shooter.getId(),
                info.kind().id(),
                info.automatic(),
                info.suppressed(),
                info.highCaliber()
        );
        ModNetwork.sendToPlayersNear(level, muzzle, SEND_RADIUS, packet);
    }

    private static GunSmokeInfo inspectGun(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            // Non-TaCZ stacks still produce a packet, defaulting to an unsuppressed,
            // non-automatic, normal-calibre rifle.
            return new GunSmokeInfo(WeaponKind.RIFLE, false, false, false);
        }

        ResourceLocation gunId = gun.getGunId(gunStack);
        // Uses the gun index when TaCZ has one for this id. A missing index, or any runtime
        // failure while reading it, falls back to keyword matching on the id.
        try {
            return TimelessAPI.getCommonGunIndex(gunId)
                    .map(index -> fromGunIndex(index, gunId, gunStack))
                    .orElseGet(() -> fromGunId(gunId, gunStack));
        } catch (RuntimeException exception) {
            TaczTacticalBreaching.LOGGER.debug("Could not inspect TaCZ gun index {} for muzzle smoke", gunId, exception);
            return fromGunId(gunId, gunStack);
        }
    }

    /**
     * Checks run in a fixed priority, shotgun before pistol before sniper, with rifle as the
     * default. For example, an index reporting more than one bullet per shot means shotgun even if
     * its type says pistol.
     */
    private static GunSmokeInfo fromGunIndex(CommonGunIndex index, ResourceLocation gunId, ItemStack gunStack) {
        String type = index.getType() == null ? "" : index.getType().toLowerCase(Locale.ROOT);
        ResourceLocation ammoId = index.getGunData().getAmmoId();
        String ammoPath = ammoId == null ? "" : ammoId.getPath().toLowerCase(Locale.ROOT);
        WeaponKind kind = WeaponKind.RIFLE;
        if (type.contains("shotgun") || index.getBulletData().getBulletAmount() > 1 || ammoPath.contains("12g")) {
            kind = WeaponKind.SHOTGUN;
        } else if (type.contains("pistol") || ammoPath.contains("9mm") || ammoPath.contains("45acp")
                || ammoPath.contains("357") || ammoPath.contains("50ae")) {
            kind = WeaponKind.PISTOL;
        } else if (containsAny(gunId, "m107", "m95", "sniper", "awm", "barrett") || ammoPath.contains("50") || ammoPath.contains("338")) {
            kind = WeaponKind.SNIPER;
        }

        // Whether the gun is automatic comes only from substrings of the gun id path; for example,
        // the path ak47 matches ak.
        boolean automatic = containsAny(gunId, "smg", "lmg", "mg", "ak", "m4", "m16", "scar", "g36", "vector", "minigun", "auto");
        // Shotguns and snipers always count as high calibre. Other kinds qualify when the id path
        // or the ammo path contains one of the listed calibre fragments.
        boolean highCaliber = kind == WeaponKind.SHOTGUN || kind == WeaponKind.SNIPER
                || containsAny(gunId, "50", "bmg", "127", "338", "762", "308")
                || ammoPath.contains("50") || ammoPath.contains("338") || ammoPath.contains("762") || ammoPath.contains("308");
        return new GunSmokeInfo(kind, automatic, isSuppressed(gunId, gunStack), highCaliber);
    }

    /**
     * Keyword-only fallback that uses the same priority and automatic rule as fromGunIndex,
     * without any ammo-path checks.
     */
    private static GunSmokeInfo fromGunId(ResourceLocation gunId, ItemStack gunStack) {
        WeaponKind kind = WeaponKind.RIFLE;
        if (containsAny(gunId, "shotgun", "m870", "m1014", "spas", "aa12", "db_")) {
            kind = WeaponKind.SHOTGUN;
        } else if (containsAny(gunId, "glock", "pistol", "m1911", "m9", "p320", "cz75", "b93r", "deagle", "mk23", "rhino", "taurus")) {
            kind = WeaponKind.PISTOL;
        } else if (containsAny(gunId, "m107", "m95", "sniper", "awm", "barrett")) {
            kind = WeaponKind.SNIPER;
        }

        boolean automatic = containsAny(gunId, "smg", "lmg", "mg", "ak", "m4", "m16", "scar", "g36", "vector", "minigun", "auto");
        boolean highCaliber = kind == WeaponKind.SHOTGUN || kind == WeaponKind.SNIPER
                || containsAny(gunId, "50", "bmg", "127", "338", "762", "308");
        return new GunSmokeInfo(kind, automatic, isSuppressed(gunId, gunStack), highCaliber);
    }

    /**
     * Checks in order: suppressor words in the gun id, then the muzzle attachment id, and finally
     * a text search over the stack's components. It returns true at the first match.
     */
    private static boolean isSuppressed(ResourceLocation gunId, ItemStack gunStack) {
        if (containsAny(gunId, "suppressed", "suppressor", "silencer", "_sd", "-sd", "sd_")) {
            return true;
        }

        ResourceLocation muzzleId = muzzleAttachmentId(gunStack);
        if (isSuppressorId(muzzleId)) {
            return true;
        }

        String tagText = gunStack.getComponents().toString().toLowerCase(Locale.ROOT);
        return containsAnyText(tagText, "suppressor", "silencer", "muzzle_suppressor", "muzzle_silencer");
    }

    /**
     * Returns the installed muzzle attachment, or the built-in one when none is installed. It
     * returns null for non-guns, or if TaCZ throws; catching LinkageError means missing or changed
     * TaCZ classes only disable this check.
     */
    private static ResourceLocation muzzleAttachmentId(ItemStack gunStack) {
        IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            return null;
        }

        try {
            ResourceLocation id = gun.getAttachmentId(gunStack, AttachmentType.MUZZLE);
            if (id != null) {
                return id;
            }
            return gun.getBuiltInAttachmentId(gunStack, AttachmentType.MUZZLE);
        } catch (RuntimeException | LinkageError exception) {
            TaczTacticalBreaching.LOGGER.debug("Could not inspect TaCZ muzzle attachment for suppressor detection", exception);
            return null;
        }
    }

    /**
     * Unlike containsAny, this matches against the full namespace:path string.
     */
    private static boolean isSuppressorId(ResourceLocation muzzleId) {
        if (muzzleId == null) {
            return false;
        }

        String text = muzzleId.toString().toLowerCase(Locale.ROOT);
        return containsAnyText(text, "suppressor", "silencer", "suppressed", "muffler", "moderator",
                "muzzle_suppressor", "pbs", "nt4", "osprey", "omega", "_sd", "-sd", "/sd", "sd_");
    }

    /**
     * Matches only the lower-cased path, ignoring the namespace; a null id matches nothing.
     */
    private static boolean containsAny(ResourceLocation id, String... needles) {
        if (id == null) {
            return false;
        }

        String path = id.getPath().toLowerCase(Locale.ROOT);
        for (String needle : needles) {
            if (path.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAnyText(String text, String... needles) {
        for (String needle : needles) {
            if (text.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These numeric ids travel in the packet, so they must stay stable.
     */
    enum WeaponKind {
        PISTOL(0),
        RIFLE(1),
        SHOTGUN(2),
        SNIPER(3);

        private final int id;

        WeaponKind(int id) {
            this.id = id;
        }

        int id() {
            return this.id;
        }

        /**
         * Unknown ids fall back to RIFLE, so any value outside 0 to 3 still yields a usable kind.
         */
        static WeaponKind byId(int id) {
            for (WeaponKind kind : values()) {
                if (kind.id == id) {
                    return kind;
                }
            }
            return RIFLE;
        }
    }

    private record GunSmokeInfo(WeaponKind kind, boolean automatic, boolean suppressed, boolean highCaliber) {
    }
}
