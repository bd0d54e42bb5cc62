/*
 * Checks joining and leaving an arena: how a join prepares the player, when a join is refused, how
 * leaving restores the earlier state from a per-player snapshot file named by UUID, and which
 * actions take a player out. A player who quits mid-match is shown to get their inventory back on
 * the next login.
 */
package com.calritia.game;

import static com.calritia.game.Play.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinLeaveTest {

    @TempDir
    Path dir;

    @Test
    void joiningPreparesThePlayerInTheArenaLobby() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // With no arena named, the join puts Alice into desert at a1 0 65 0, takes her
            // diamonds away and sets her to adventure mode.
            String out = server.run("join Alice", "Alice give DIAMOND 2", "Alice /sr join", "Alice info");
            assertTrue(out.contains("[Alice teleport] a1 0 65 0") && out.contains("Alice joined (1/3)."), out);
            assertTrue(out.contains("mode ADVENTURE") && !out.contains("DIAMOND x"), out);
            // The lobby kit holds the selector star in slot 0 and the leave bed in slot 8.
            assertTrue(out.contains("slot 0: NETHER_STAR") && out.contains("slot 8: RED_BED"), out);
            // The console can join another player by name.
            assertTrue(server.run("join Bob", "/sr join desert Bob").contains("[Bob] [CalriTia] Bob joined (2/3)."));
        }
    }

    @Test
    void joinIsRefusedInAGameNotReadyFullOrWithoutAdmin() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Op builds world a2 and creates arena bad there with no setup, so it is never ready.
            server.run("Op /sr world create a2", "Op tp a2 0 65 0", "Op /sr arena create bad", "Op tp world 0 64 0",
                    "join Alice", "join Bob", "join Carl", "join Dave");
            // Naming Bob needs a permission Alice lacks, and her second plain join finds her
            // already in a game.
            String out = server.run("Alice /sr join bad", "Alice /sr join desert Bob", "Alice /sr join desert",
                    "Alice /sr join desert", "Bob /sr join desert", "Carl /sr join desert");
            assertTrue(out.contains("Arena bad is not ready.") && out.contains("You do not have permission"), out);
            assertTrue(out.contains("You are already in a game."), out);
            // Once Alice, Bob and Carl are in, desert holds its three and is full, and a join with
            // no name finds no other open game.
            out = server.run("Dave /sr join desert", "Dave /sr join");
            assertTrue(out.contains("Arena desert is full.") && out.contains("No game is open right now."), out);
            assertFalse(out.contains("[Dave teleport]"), out);
        }
    }

    @Test
    void leavingGivesBackEverythingTheSnapshotHeld() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            // Fall damage of 5 from 20 leaves 15 health and hunger lowers food to 19, the exact
            // values the leave check expects back.
            server.run("join Alice", "Alice damage 5 FALL", "Alice hunger");
            Player alice = player("Alice");
            // A named, enchanted sword checks that item meta survives the snapshot round trip.
            ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            sword.editMeta(meta -> {
                meta.displayName(Component.text("Blade"));
                meta.addEnchant(Enchantment.SHARPNESS, 3, true);
            });
            alice.getInventory().setItem(4, sword);
            alice.setLevel(7);
            alice.setExp(0.5f);
            alice.setAllowFlight(true);
            alice.setFlying(true);
            alice.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 600, 1, false, true, true));
            alice.setGameMode(GameMode.CREATIVE);

            server.run("Alice /sr join desert");
            // Joining resets the level to 0, so getting 7 back proves the snapshot was used.
            assertEquals(0, alice.getLevel());
            String out = server.run("Alice /sr leave", "Alice info");
            assertTrue(out.contains("[Alice teleport] world 0 64 0") && out.contains("You left the game."), out);
            assertTrue(out.contains("mode CREATIVE health 15 food 19 level 7") && out.contains("effect speed 2"), out);
            assertTrue(out.contains("slot 4: DIAMOND_SWORD x1 \"Blade\" {enchants={minecraft:sharpness=3}}"), out);
            assertTrue(alice.getExp() == 0.5f && alice.getAllowFlight() && alice.isFlying());
            Path snapshot = server.data("snapshots/" + alice.getUniqueId() + ".yml");
            // Waits until the snapshot file has been deleted after the restore.
            Play.await(() -> !Files.exists(snapshot), "snapshot deleted");
        }
    }

    @Test
    void leaveItemLobbyAndQuittingTakePlayersOut() throws Exception {
        try (TestServer server = TestServer.withArena(dir)) {
            server.run("join Alice", "join Bob", "join Carl", "Alice give DIAMOND", "Bob give DIAMOND", "Carl give DIAMOND");
            // Right-clicking the bed in slot 8 leaves the game, and Alice gets her diamond back in
            // slot 0.
            String out = server.run("Alice /sr join desert", "Alice hold 8", "Alice right", "Alice info");
            assertTrue(out.contains("[Alice] [CalriTia] You left the game.") && out.contains("slot 0: DIAMOND"), out);
            // /sr lobby also takes a waiting player out.
            out = server.run("Bob /sr join desert", "Bob /sr lobby", "Bob info");
            assertTrue(out.contains("[Bob] [CalriTia] You left the game.") && out.contains("slot 0: DIAMOND"), out);

            // Quitting mid-match drops the kit and counts as out; the snapshot waits for the next login.
            Play.match(server, "Alice", "Carl");
            // Carl's kit drops in a1, and only Alice is left alive.
            out = server.run("quit Carl");
            assertTrue(out.contains("[world a1] drops") && out.contains("Carl left and is out. 1 left alive."), out);
            // On logging in again, Carl lands in the main world and gets his diamond back after a
            // couple of ticks.
            out = server.run("join Carl", "tick 2", "Carl info");
            assertTrue(out.contains("[Carl teleport] world 0 64 0") && out.contains("slot 0: DIAMOND"), out);
            assertTrue(out.contains("Your inventory from your last game was restored."), out);
        }
    }
}
