package com.renrerix.taczballisticbreaching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

class ConfigSpecTest {
    /** The config command and screen find the values by reflection on the static fields and key them by getPath. */
    @Test
    void everyHandleIsInTheSpecWithItsPathDefaultAndRange() throws Exception {
        List<ModConfigSpec.ConfigValue<?>> handles = new ArrayList<>();
        for (Field field : BallisticBlockConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && ModConfigSpec.ConfigValue.class.isAssignableFrom(field.getType())) {
                handles.add((ModConfigSpec.ConfigValue<?>) field.get(null));
            }
        }
        assertEquals(handles.size(), BallisticBlockConfig.SPEC.getValues().size());
        assertTrue(BallisticBlockConfig.SPEC.getValues().containsAll(handles));
        assertEquals("wooden_door_hp", BallisticBlockConfig.WOODEN_DOOR_HP.getPath().get(BallisticBlockConfig.WOODEN_DOOR_HP.getPath().size() - 1));
        assertEquals(24.0D, BallisticBlockConfig.WOODEN_DOOR_HP.getDefault());
        assertEquals(List.of("tacz:m107=1.45", "tacz:m95=1.45", "tacz:rpg7=4.0"), BallisticBlockConfig.GUN_DAMAGE_MULTIPLIERS.getDefault());

        Path file = Files.createTempDirectory("config").resolve("test.toml");
        BallisticBlockConfig.SPEC.setFile(file);
        BallisticBlockConfig.WOODEN_DOOR_HP.set(30.0D);
        try {
            BallisticBlockConfig.SPEC.save();
            String saved = Files.readString(file);
            assertTrue(saved.contains("wooden_door_hp = 30.0\n"), saved);
            assertTrue(saved.contains("# Range: 1.0 ~ 100000.0\nwooden_door_hp"), saved);
            assertTrue(saved.contains("gun_damage_multipliers = [\"tacz:m107=1.45\", \"tacz:m95=1.45\", \"tacz:rpg7=4.0\"]"), saved);
        } finally {
            BallisticBlockConfig.WOODEN_DOOR_HP.set(24.0D);
            // Back to the file the mod's container registered, which the other tests read.
            BallisticBlockConfig.SPEC.setFile(ModContainer.configDir.resolve(TaczTacticalBreaching.MOD_ID + "-common.toml"));
        }
    }
}
