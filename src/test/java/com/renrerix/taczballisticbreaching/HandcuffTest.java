/*
 * Tests handcuffs with extra server players joined to the shared test world GAME. Cuffing a player
 * restrains them, slows them, syncs the state to clients and cancels their actions until a key
 * releases them. Cuffing a villager turns off its AI and holds it in place. Commands cuff and
 * release players by name. Further rules cover self-cuffing, non-operators, cuffed attackers and
 * an operator's empty-hand release. Each joined player is removed with leave in finally, which
 * also clears the client's handcuff state.
 */
package com.renrerix.taczballisticbreaching;

import static com.renrerix.taczballisticbreaching.TestWorld.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J16: handcuffs restrain players and villagers until a key (or the command) releases them. */
class HandcuffTest {

    @Test
    void cuffedPlayerIsRestrainedAndSyncedUntilTheKeyReleasesThem() {
        TestWorld.clearRecords();
        ServerPlayer suspect = join("Suspect");
        try {
            double speed = suspect.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // A cuffing click reports FAIL, yet still cuffs, as the next check shows.
            assertEquals(InteractionResult.FAIL, interact(GAME.player, ModItems.HANDCUFFS.get(), suspect));
            assertTrue(HandcuffEventHandler.isRestrained(suspect));
            // Speed drops to 20%: 0.1 becomes 0.02.
            assertEquals(speed * 0.2D, suspect.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            assertTrue(PacketDistributor.SENT_TO_PLAYERS.stream().anyMatch(sent -> sent.player() == suspect
                    && sent.payload().equals(new HandcuffSyncPacket(suspect.getId(), true))));
            assertTrue(ClientHandcuffState.isRestrained(suspect.getId()), "the watching client learns of it");

            // The suspect's own clicks and item use fail, and each listed action event comes back
            // cancelled.
            assertEquals(InteractionResult.FAIL, interact(suspect, null, GAME.player));
            assertEquals(InteractionResult.FAIL, suspect.gameMode.useItem(suspect, GAME.level, new ItemStack(ModItems.HANDCUFF_KEY.get()), InteractionHand.MAIN_HAND));
            for (Event event : List.of(new PlayerInteractEvent.RightClickBlock(suspect, InteractionHand.MAIN_HAND),
                    new PlayerInteractEvent.LeftClickBlock(suspect), new BlockEvent.BreakEvent(suspect), new BlockEvent.EntityPlaceEvent(suspect),
                    new AttackEntityEvent(suspect), new LivingEntityUseItemEvent.Start(suspect))) {
                assertTrue(((ICancellableEvent) NeoForge.EVENT_BUS.post(event)).isCanceled(), event.getClass().getSimpleName());
            }
            // Forty ticks, after which the suspect has been told they are handcuffed.
            for (int i = 0; i < 40; i++) {
                GAME.level.tick();
            }
            assertTrue(suspect.messages.contains(new Player.Message(Component.literal("You are handcuffed."), true)));

            // The key releases the suspect, restores their full speed and clears the client state.
            assertEquals(InteractionResult.FAIL, interact(GAME.player, ModItems.HANDCUFF_KEY.get(), suspect));
            assertFalse(HandcuffEventHandler.isRestrained(suspect));
            assertEquals(speed, suspect.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            assertFalse(ClientHandcuffState.isRestrained(suspect.getId()));
        } finally {
            leave(suspect);
        }
    }

    @Test
    void villagerIsHeldWithoutAiAndCommandsCuffPlayers() {
        Villager villager = new Villager(EntityType.VILLAGER, GAME.level);
        villager.setPos(3.5D, 64.0D, 0.5D);
        GAME.level.addFreshEntity(villager);
        ServerPlayer suspect = join("Suspect");
        try {
            interact(GAME.player, ModItems.HANDCUFFS.get(), villager);
            assertTrue(villager.isNoAi());
            // Moved away, the cuffed villager is back at x 3.5 after a single tick.
            villager.setPos(6.5D, 64.0D, 0.5D);
            GAME.level.tick();
            assertEquals(3.5D, villager.getX(), 1e-9, "pulled back to where it was cuffed");
            interact(GAME.player, ModItems.HANDCUFF_KEY.get(), villager);
            assertFalse(villager.isNoAi(), "released: its AI comes back");

            // Each command names the player and replies with one line.
            assertEquals(List.of("Handcuffed Suspect."), GAME.runCommand("taczbreach handcuff Suspect"));
            assertTrue(HandcuffEventHandler.isRestrained(suspect));
            assertEquals(List.of("Released Suspect."), GAME.runCommand("taczbreach unhandcuff Suspect"));
            assertFalse(HandcuffEventHandler.isRestrained(suspect));
        } finally {
            villager.discard();
            leave(suspect);
        }
    }

    @Test
    void unlockingAndCuffingRules() {
        ServerPlayer suspect = join("Suspect");
        ServerPlayer officer = join("Officer");
        // join gives permission level 4; the officer is set to 0, so they are no operator.
        officer.setPermissionLevel(0);
        try {
            interact(GAME.player, ModItems.HANDCUFFS.get(), GAME.player);
            assertFalse(HandcuffEventHandler.isRestrained(GAME.player), "nobody cuffs themselves");

            // Without operator rights, the officer's empty-hand click leaves the suspect cuffed.
            interact(officer, ModItems.HANDCUFFS.get(), suspect);
            assertEquals(InteractionResult.FAIL, interact(officer, null, suspect), "a cuffed target swallows other clicks");
            assertTrue(HandcuffEventHandler.isRestrained(suspect), "a player who is no operator needs the key");
            // A thrown damage source whose thrower is cuffed hurts nobody.
            assertFalse(GAME.player.hurt(GAME.level.damageSources().thrown(null, suspect), 2.0F), "a cuffed thrower hurts nobody");
            interact(suspect, ModItems.HANDCUFFS.get(), officer);
            assertFalse(HandcuffEventHandler.isRestrained(officer), "a cuffed player cuffs nobody");
            // GAME.player is an operator, so an empty hand releases the suspect.
            interact(GAME.player, null, suspect);
            assertFalse(HandcuffEventHandler.isRestrained(suspect), "an operator may force the lock with an empty hand");

            // One click fires the specific interact event, then the plain one.
            GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HANDCUFFS.get()));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(GAME.player, InteractionHand.MAIN_HAND, suspect));
            interact(GAME.player, ModItems.HANDCUFFS.get(), suspect);
            assertTrue(HandcuffEventHandler.isRestrained(suspect), "an operator's cuffing click keeps the cuffs on");
        } finally {
            leave(suspect);
            leave(officer);
        }
    }

    /**
     * A null item means an empty hand. The hand is emptied again after the click.
     */
    private static InteractionResult interact(Player player, Item item, Entity target) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item == null ? ItemStack.EMPTY : new ItemStack(item));
        InteractionResult result = player.interactOn(target, InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return result;
    }

    /**
     * Each call makes a new profile with a random UUID, at operator level 4, placed at 2.5, 64,
     * 2.5. Being in the player list lets commands find the player by name.
     */
    private static ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(GAME.server, GAME.level, new GameProfile(UUID.randomUUID(), name));
        player.setPermissionLevel(4);
        player.setPos(2.5D, 64.0D, 2.5D);
        GAME.server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /**
     * Removes the player from the server and clears every client handcuff entry.
     */
    private static void leave(ServerPlayer player) {
        GAME.server.getPlayerList().remove(player);
        ClientHandcuffState.clear();
    }
}
