// Stand-in for the game: a player's item cooldowns, counted in that player's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private record Cooldown(int startTime, int endTime) {
    }

    private final Map<Item, Cooldown> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return getCooldownPercent(item, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(Item item, float partialTick) {
        Cooldown cooldown = cooldowns.get(item);
        if (cooldown == null) {
            return 0.0F;
        }
        float length = cooldown.endTime() - cooldown.startTime();
        float left = cooldown.endTime() - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / length));
    }

    /** Advances one tick and drops the cooldowns that have run out; the owning player calls it each tick. */
    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cooldown -> cooldown.endTime() <= tickCount);
    }

    public void addCooldown(Item item, int ticks) {
        if (ticks > 0) {
            cooldowns.put(item, new Cooldown(tickCount, tickCount + ticks));
        }
    }
}
