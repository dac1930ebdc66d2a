// Stand-in for the game: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Writes nothing in this stub, unlike the game, which saves the item stack.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /** Falls and slides to a stop; an empty stack disappears. */
    @Override
    public void tick() {
        super.tick();
        // Unlike the game, this tick keeps no age, so items never despawn or merge.
        if (item.isEmpty()) {
            discard();
            return;
        }
        Vec3 motion = getDeltaMovement().add(0.0D, -0.04D, 0.0D);
        setDeltaMovement(motion);
        move(MoverType.SELF, motion);
        double friction = onGround() ? 0.588D : 0.98D;
        Vec3 after = getDeltaMovement();
        setDeltaMovement(new Vec3(after.x * friction, after.y * 0.98D, after.z * friction));
    }
}
