/*
 * Reacts to TaCZ gun fire on the server. It first sends muzzle smoke, then, if casings are enabled
 * and fewer than the configured cap are nearby, spawns one ShellCasingEntity with an ejection
 * position, velocity and tumble speeds derived from the shooter. The casing type and ammo id come
 * from the gun's common index (type string, pellet count, ammo path). If that lookup is empty or
 * throws, they come from substrings of the gun id, and otherwise default to rifle. It also
 * registers an operator command that discards casings in a box around the command source.
 */
package com.renrerix.taczballisticbreaching;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.event.common.GunFireEvent;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.LogicalSide;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class ShellCasingSpawner {
    /**
     * These defaults stand in whenever the gun gives no ammo id or can only be classified by its
     * id path.
     */
    private static final ResourceLocation DEFAULT_RIFLE_AMMO = ResourceLocation.fromNamespaceAndPath("tacz", "556x45");
    private static final ResourceLocation DEFAULT_PISTOL_AMMO = ResourceLocation.fromNamespaceAndPath("tacz", "9mm");
    private static final ResourceLocation DEFAULT_SHOTGUN_AMMO = ResourceLocation.fromNamespaceAndPath("tacz", "12g");

    private ShellCasingSpawner() {
    }

    @SubscribeEvent
    public static void onGunFire(GunFireEvent event) {
        // Entities are only added on the server; the client-side firing of this event stops here.
        if (event.getLogicalSide() != LogicalSide.SERVER) {
            return;
        }
        if (!(event.getShooter().level() instanceof ServerLevel level)) {
            return;
        }

        // Muzzle smoke is independent from brass spawning. A shooter should always see the gunshot puff,
        // even when casings are disabled or the nearby-casing performance cap has already been reached.
        MuzzleSmokeNetwork.send(level, event.getShooter(), event.getGunItemStack());

        if (!BallisticBlockConfig.ENABLE_SHELL_CASINGS.get()) {
            return;
        }

        int maxNearbyCasings = BallisticBlockConfig.MAX_NEARBY_CASINGS.get();
        // A cap of zero or less turns spawning off entirely, and the cap check runs before any gun
        // classification work.
        if (maxNearbyCasings <= 0 || tooManyNearbyCasings(level, event.getShooter(), maxNearbyCasings)) {
            return;
        }

        CasingInfo casingInfo = determineCasingInfo(event.getGunItemStack());
        ShellCasingEntity casing = createCasing(level, event.getShooter(), casingInfo);
        level.addFreshEntity(casing);
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // delete and clear behave identically. Without a radius they use 128; an explicit radius
        // must be 1 to 1024, and permission level 2 is required.
        dispatcher.register(Commands.literal("taczbreach")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("casings")
                        .then(Commands.literal("delete")
                                .executes(context -> deleteCasings(context.getSource(), 128))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 1024))
                                        .executes(context -> deleteCasings(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))))
                        .then(Commands.literal("clear")
                                .executes(context -> deleteCasings(context.getSource(), 128))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 1024))
                                        .executes(context -> deleteCasings(context.getSource(), IntegerArgumentType.getInteger(context, "radius")))))));
    }

    private static int deleteCasings(CommandSourceStack source, int radius) {
        ServerLevel level = source.getLevel();
        Vec3 center = source.getPosition();
        // The search is a cube, not a sphere. A zero-size box at the source inflated by radius
        // spans 2×radius per side, so radius 10 also reaches corners about 17.3 blocks away.
        List<ShellCasingEntity> casings = level.getEntitiesOfClass(
                ShellCasingEntity.class,
                new AABB(center, center).inflate(radius),
                entity -> true
        );

        // The count is taken before discarding and also returned as the command's result value.
        int deleted = casings.size();
        for (ShellCasingEntity casing : casings) {
            casing.discard();
        }

        source.sendSuccess(() -> Component.literal("Deleted " + deleted + " shell casings within " + radius + " blocks."), true);
        return deleted;
    }

    private static boolean tooManyNearbyCasings(ServerLevel level, LivingEntity shooter, int maxNearbyCasings) {
        AABB searchArea = shooter.getBoundingBox().inflate(24.0D);
        // The search reaches 24 blocks past the shooter's bounding box on every axis. The test
        // uses >=, so with a cap of 40, exactly 40 existing casings already blocks a new one.
        return level.getEntitiesOfClass(ShellCasingEntity.class, searchArea, entity -> true).size() >= maxNearbyCasings;
    }

    private static ShellCasingEntity createCasing(ServerLevel level, LivingEntity shooter, CasingInfo casingInfo) {
        CasingType type = casingInfo.type();
        Vec3 look = shooter.getLookAngle();
        // Look × world-up gives a horizontal vector pointing to the shooter's right, with length
        // equal to the cosine of the pitch. Looking almost straight up or down makes it near zero,
        // so yaw alone supplies the direction.
        Vec3 right = look.cross(new Vec3(0.0D, 1.0D, 0.0D));
        if (right.lengthSqr() < 0.0001D) {
            float yawRadians = shooter.getYRot() * Mth.DEG_TO_RAD;
            // For example, yaw 0 gives (-1, 0, 0), which is horizontal and already unit length.
            right = new Vec3(-Mth.cos(yawRadians), 0.0D, -Mth.sin(yawRadians));
        } else {
            right = right.normalize();
        }

        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 backwardNudge = look.scale(-0.035D);
        // The spawn point sits 0.22 blocks ahead of the eyes, 0.34 to the right and 0.16 below.
        Vec3 position = shooter.getEyePosition()
                .add(look.scale(0.22D))
                .add(right.scale(0.34D))
                .add(0.0D, -0.16D, 0.0D);

        // Shotgun shells are thrown slower sideways and upward than pistol or rifle casings.
        double sideSpeed = type == CasingType.SHOTGUN ? 0.145D : 0.205D;
        double upSpeed = type == CasingType.SHOTGUN ? 0.105D : 0.145D;
        Vec3 randomDrift = new Vec3(
                (level.random.nextDouble() - 0.5D) * 0.035D,
                level.random.nextDouble() * 0.025D,
                (level.random.nextDouble() - 0.5D) * 0.035D
        );

        // For a rifle fired looking level by a standing shooter, this is about 0.205 rightward,
        // 0.145 up and 0.035 backward, plus small random drift. The shooter's current motion is
        // added at 35% scale.
        Vec3 velocity = right.scale(sideSpeed)
                .add(up.scale(upSpeed))
                .add(backwardNudge)
                .add(shooter.getDeltaMovement().scale(0.35D))
                .add(randomDrift);

        // The ranges are x in [base, 2·base), y in [-base/2, base/2) and z in [0.7·base,
        // 1.7·base). For a rifle, base 22 gives x spin between 22 and 44.
        float tumbleBase = type == CasingType.SHOTGUN ? 13.0F : 22.0F;
        float xAngularSpeed = tumbleBase + level.random.nextFloat() * tumbleBase;
        float yAngularSpeed = (level.random.nextFloat() - 0.5F) * tumbleBase;
        float zAngularSpeed = tumbleBase * 0.7F + level.random.nextFloat() * tumbleBase;

        return new ShellCasingEntity(level, type, casingInfo.ammoId(), position, velocity, xAngularSpeed, yAngularSpeed, zAngularSpeed);
    }

    private static CasingInfo determineCasingInfo(ItemStack gunStack) {
        // A stack that is not a TaCZ gun still yields a casing, treated as a default rifle round.
        IGun iGun = IGun.getIGunOrNull(gunStack);
        if (iGun == null) {
            return new CasingInfo(CasingType.RIFLE, DEFAULT_RIFLE_AMMO);
        }

        ResourceLocation gunId = iGun.getGunId(gunStack);
        // Any runtime failure during the index lookup is logged only at debug level and falls back
        // to the id heuristics, so firing never fails because of casing logic.
        try {
            Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gunId);
            return index.map(ShellCasingSpawner::fromGunIndex).orElseGet(() -> fromGunId(gunId));
        } catch (RuntimeException exception) {
            TaczTacticalBreaching.LOGGER.debug("Could not inspect TaCZ gun index {}", gunId, exception);
            return fromGunId(gunId);
        }
    }

    private static CasingInfo fromGunIndex(CommonGunIndex index) {
        // A null type or ammo id becomes an empty string, which matches none of the substring
        // checks below.
        String type = index.getType() == null ? "" : index.getType().toLowerCase(Locale.ROOT);
        var ammoId = index.getGunData().getAmmoId();
        String ammoPath = ammoId == null ? "" : ammoId.getPath().toLowerCase(Locale.ROOT);

        // Shotgun is checked first, so any gun firing more than one bullet per shot counts as a
        // shotgun, even if its type says pistol.
        if (type.contains("shotgun") || index.getBulletData().getBulletAmount() > 1 || ammoPath.contains("12g")) {
            return new CasingInfo(CasingType.SHOTGUN, ammoId == null ? DEFAULT_SHOTGUN_AMMO : ammoId);
        }

        if (type.contains("pistol") || ammoPath.contains("9mm") || ammoPath.contains("45acp") || ammoPath.contains("357") || ammoPath.contains("50ae")) {
            return new CasingInfo(CasingType.PISTOL, ammoId == null ? DEFAULT_PISTOL_AMMO : ammoId);
        }

        // Rifle is the catch-all, but it still keeps the gun's own ammo id when there is one.
        return new CasingInfo(CasingType.RIFLE, ammoId == null ? DEFAULT_RIFLE_AMMO : ammoId);
    }

    /**
     * Classification falls back to substrings of the gun id path, with shotgun names checked
     * before pistol names. The id carries no ammo information, so every result here uses a default
     * ammo id. A null id is treated as a rifle.
     */
    private static CasingInfo fromGunId(ResourceLocation gunId) {
        if (gunId == null) {
            return new CasingInfo(CasingType.RIFLE, DEFAULT_RIFLE_AMMO);
        }

        String path = gunId.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("shotgun") || path.contains("m870") || path.contains("m1014") || path.contains("spas") || path.contains("aa12") || path.contains("db_")) {
            return new CasingInfo(CasingType.SHOTGUN, DEFAULT_SHOTGUN_AMMO);
        }

        if (path.contains("glock") || path.contains("pistol") || path.contains("m1911") || path.contains("m9") || path.contains("p320")
                || path.contains("cz75") || path.contains("b93r") || path.contains("deagle") || path.contains("mk23")
                || path.contains("rhino") || path.contains("taurus")) {
            return new CasingInfo(CasingType.PISTOL, DEFAULT_PISTOL_AMMO);
        }

        return new CasingInfo(CasingType.RIFLE, DEFAULT_RIFLE_AMMO);
    }

    /**
     * Pairs the casing type with the ammo id that the renderer uses to look up the TaCZ shell
     * model.
     */
    private record CasingInfo(CasingType type, ResourceLocation ammoId) {
    }
}
