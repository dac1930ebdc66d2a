// Stand-in for the loader: events about a player clicking with a hand; all of them may be cancelled.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent implements ICancellableEvent {
    private final InteractionHand hand;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        super(player);
        this.hand = hand;
    }

    public ItemStack getItemStack() {
        return getEntity().getItemInHand(hand);
    }

    public Level getLevel() {
        return getEntity().level();
    }

    /** The result the interaction gives when a listener cancels it. */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    protected void setResult(InteractionResult result) {
        this.cancellationResult = result;
    }

    /** Right click on an entity. */
    public static class EntityInteract extends PlayerInteractEvent {
        private final Entity target;

        public EntityInteract(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }

        public void setCancellationResult(InteractionResult result) {
            setResult(result);
        }
    }

    /** Right click on a precise point of an entity, posted before EntityInteract. */
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        private final Entity target;

        /**
         * The hit point is not kept here; NeoForge's event gives it through getLocalPos.
         */
        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return target;
        }

        public void setCancellationResult(InteractionResult result) {
            setResult(result);
        }
    }

    /** Right click on a block. */
    public static class RightClickBlock extends PlayerInteractEvent {
        public RightClickBlock(Player player, InteractionHand hand) {
            super(player, hand);
        }

        public void setCancellationResult(InteractionResult result) {
            setResult(result);
        }
    }

    /** Right click with an item, not aimed at a block or entity. */
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) {
            super(player, hand);
        }

        public void setCancellationResult(InteractionResult result) {
            setResult(result);
        }
    }

    /** Left click on a block, with the main hand. */
    public static class LeftClickBlock extends PlayerInteractEvent {
        public LeftClickBlock(Player player) {
            super(player, InteractionHand.MAIN_HAND);
        }
    }
}
