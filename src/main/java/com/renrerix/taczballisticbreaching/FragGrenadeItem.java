/*
 * Turns a use of the frag grenade item into a thrown FragGrenadeEntity. If the config switch
 * allows it, the server creates the entity, launches it along the player's rotation with the
 * configured power, spawns it and plays the throw sound. Both sides then start the item cooldown
 * and take one grenade unless the player is in creative mode. initializeClient attaches the custom
 * item renderer on client builds.
 */
package com.renrerix.taczballisticbreaching;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * The throwable frag grenade: use throws a FragGrenadeEntity along the player's look.
 */
public class FragGrenadeItem extends Item {
    public FragGrenadeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // When frag grenades are disabled, the use passes with no cooldown and no item consumed.
        if (!BallisticBlockConfig.ENABLE_FRAG_GRENADE.get()) {
            return InteractionResultHolder.pass(stack);
        }
        // The entity is created and thrown on the server only; the client just reports success.
        if (!level.isClientSide()) {
            FragGrenadeEntity grenade = new FragGrenadeEntity(level, player);
            // The configured power is a double and is narrowed to float here.
            grenade.shootFromPlayer(player, player.getXRot(), player.getYRot(), -10.0F, BallisticBlockConfig.FRAG_THROW_POWER.get().floatValue(), 1.0F);
            level.addFreshEntity(grenade);
            // With a null player, the sound is sent to all nearby players, thrower included. The
            // pitch varies from 0.95 to 1.05.
            level.playSound(null, player.blockPosition(), ModSounds.FRAG_THROW.get(), SoundSource.PLAYERS, 0.8F, 0.95F + level.getRandom().nextFloat() * 0.1F);
        }
        // These steps run on both sides, keeping the client's stack and cooldown equal to the
        // server's.
        player.getCooldowns().addCooldown(this, BallisticBlockConfig.FRAG_GRENADE_COOLDOWN_TICKS.get());
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        // Success on the client, which swings the arm, and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The item renderer is attached only on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            consumer.accept(new IClientItemExtensions() {
                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    return FragGrenadeItemRenderer.instance();
                }
            });
        }
    }
}
