/*
 * Tests the kit rules by building Kits, Abilities, KitService and the ability classes directly
 * against the plugin loaded in a TestServer. Warnings either go to the server log, read back
 * through server.run(), or to a list passed as the warning callback. Each test starts its own
 * server, and the plugin is taken as the first one the plugin manager lists.
 */
package com.calritia.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;
import com.calritia.config.Settings;
import com.calritia.kit.ability.ArrowOnHit;
import com.calritia.kit.ability.FallDamageCap;
import com.calritia.kit.ability.FireImmunity;
import com.calritia.kit.ability.SneakNoKnockback;
import com.calritia.message.Messages;
import com.calritia.storage.DataWriter;

import io.papermc.paper.event.entity.EntityKnockbackEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the kit jobs, on the plugin as a running stand-in server holds it. */
class KitRulesTest {

    @TempDir
    Path dir;

    @Test
    void kitsLoadWithDefaultsLowercaseIdsClampsAndTheAbilityCapSkippingBadEntries() throws Exception {
        // Written before the server starts; each of Tank's entries breaks one rule, and spare is
        // disabled with an empty permission.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/CalriTia")).resolve("kits.yml"), """
                kits:
                  Tank:
                    icon: NOT_A_MATERIAL
                    items:
                      - {item: stone, amount: 500, slot: 41}
                      - {item: DIAMOND_SWORD, amount: 0, slot: 40}
                      - {item: NOT_AN_ITEM}
                    effects:
                      - {type: Speed, level: 0, duration: 30}
                      - {type: nosuch}
                      - {type: regeneration, level: 2}
                    ability: {type: fall-damage-cap}
                    abilities:
                      - {type: flying}
                      - {type: arrow-on-hit}
                      - {type: fire-immunity}
                  spare: {enabled: false, permission: ''}
                """);
        try (TestServer server = new TestServer(dir)) {
            // The supplier sets the ability cap to 2, which the warning below reports.
            Kits kits = new Kits(plugin(), new DataWriter(plugin().getLogger()), () -> 2);
            kits.load();
            // With no command, run returns what was logged so far, including the load warnings.
            String log = server.run();
            // Item #2 brings no warning: amount 0 is raised to 1 quietly.
            for (String warning : List.of("kit 'tank' icon: 'NOT_A_MATERIAL' is not an item, using CHEST.",
                    "kit 'tank' item #1: slot must be 0-40, ignoring it.",
                    "kit 'tank' item #3: 'NOT_AN_ITEM' is not an item, skipping it.",
                    "kit 'tank': unknown effect 'nosuch'", "kit 'tank' ability #1: unknown ability type 'flying'",
                    "kit 'tank' has 3 abilities but kits.max-abilities is 2 (config.yml). Only the first 2 are used.")) {
                assertTrue(log.contains("WARNING: kits.yml: " + warning), warning + "\n" + log);
            }
            // Spare is disabled, so only tank counts as loaded.
            assertTrue(log.contains("Loaded 1 kit(s): tank (1 disabled)"), log);

            // An upper-case lookup still finds the lowercased id.
            Kit tank = kits.get("TANK").orElseThrow();
            // The name defaults to white plus the original key Tank, the permission to
            // calritia.kit plus the id, and the bad icon to CHEST.
            assertEquals(List.of("tank", "<white>Tank", "calritia.kit.tank", Material.CHEST, true),
                    List.of(tank.id(), tank.name(), tank.permission(), tank.icon().getType(), tank.enabled()));
            // Amount 500 is clamped to 64 and slot 41 dropped, leaving the stone with a null slot;
            // amount 0 becomes 1.
            assertEquals(List.of("STONE x64 at null", "DIAMOND_SWORD x1 at 40"), tank.items().stream()
                    .map(i -> i.item().getType() + " x" + i.item().getAmount() + " at " + i.slot()).toList());
            // Durations are in ticks, so 30 seconds gives 600; levels 0 and 2 give amplifiers 0
            // and 1, and a missing duration gives -1.
            assertEquals(List.of("speed 0 600", "regeneration 1 -1"), tank.effects().stream()
                    .map(e -> e.getType().getKey().getKey() + " " + e.getAmplifier() + " " + e.getDuration()).toList());
            // The single ability key comes first, then the list; flying is dropped as unknown and
            // the cap of 2 cuts fire-immunity.
            assertEquals(List.of("fall-damage-cap", "arrow-on-hit"),
                    tank.abilities().stream().map(Kit.KitAbility::type).toList());
            // Each kit's permission is registered with default TRUE, so players hold it unless it
            // is denied.
            assertEquals(PermissionDefault.TRUE,
                    Bukkit.getServer().getPluginManager().getPermission("calritia.kit.tank").getDefault());
            // get skips disabled kits while getAny still finds them, and spare's empty permission
            // stays empty.
            assertTrue(kits.get("spare").isEmpty() && kits.getAny("spare").orElseThrow().permission().isEmpty());
        }
    }

    @Test
    void anAbilityEntryIsLaidOverItsTypeDefaults() {
        List<String> warnings = new ArrayList<>();
        // Type matching ignores case, and extra keys like note are kept beside the defaults.
        Kit.KitAbility fire = Abilities.create(Map.of("type", "Fire-Immunity", "note", 5), "here", warnings::add);
        assertEquals("fire-immunity", fire.type());
        // Fire-immunity's default causes are FIRE and FIRE_TICK.
        assertEquals(Map.of("causes", List.of("FIRE", "FIRE_TICK"), "note", 5), fire.settings());
        Kit.KitAbility fall = Abilities.create(Map.of("type", "fall-damage-cap", "max-hearts", 1.5), "here", warnings::add);
        // A given max-hearts overrides the default, and nothing else is added.
        assertEquals(Map.of("max-hearts", 1.5), fall.settings());
        // An unknown type gives null and a warning listing the four known types.
        assertNull(Abilities.create(Map.of("type", "jump"), "here", warnings::add));
        assertEquals(List.of("here: unknown ability type 'jump'. Known types: fire-immunity, arrow-on-hit, "
                + "sneak-no-knockback, fall-damage-cap."), warnings);
    }

    @Test
    void eachAbilityFallsBackOnBadSettings() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice", "join Bob");
            Player alice = Bukkit.getPlayerExact("Alice");
            Player bob = Bukkit.getPlayerExact("Bob");
            List<String> warnings = new ArrayList<>();

            // arrows 0 falls back to 1, so one arrow hit gives Alice one arrow in slot 0.
            ArrowOnHit.fromConfig(config("arrows", 0), "a", warnings::add).onHitPlayer(alice, bob,
                    new EntityDamageByEntityEvent(new AbstractArrow(alice.getLocation(), alice), bob, DamageCause.PROJECTILE, 2));
            assertEquals(Material.ARROW + " 1", alice.getInventory().getItem(0).getType() + " " + alice.getInventory().getItem(0).getAmount());

            EntityDamageEvent fall = damage(bob, DamageCause.FALL, 14);
            // A negative max-hearts falls back to 3 hearts, so a 14-point fall is cut to 6.
            FallDamageCap.fromConfig(config("max-hearts", -1), "b", warnings::add).onDamaged(bob, fall);
            assertEquals(6.0, fall.getDamage());

            // Cause names ignore case and bad ones are skipped, so named cancels only lava; unset
            // causes use the FIRE and FIRE_TICK defaults, while an empty list cancels nothing.
            Ability named = FireImmunity.fromConfig(config("causes", List.of("lava", "NOPE")), "c", warnings::add);
            Ability unset = FireImmunity.fromConfig(new MemoryConfiguration(), "c", warnings::add);
            Ability empty = FireImmunity.fromConfig(config("causes", List.of()), "c", warnings::add);
            assertEquals(List.of(true, false, false, true, false, false), List.of(
                    cancels(named, bob, DamageCause.LAVA), cancels(named, bob, DamageCause.FIRE),
                    cancels(unset, bob, DamageCause.LAVA), cancels(unset, bob, DamageCause.FIRE_TICK),
                    cancels(empty, bob, DamageCause.FIRE), cancels(empty, bob, DamageCause.FIRE_TICK)));

            bob.setSneaking(true);
            // With no causes set every knockback is cancelled, even UNKNOWN; with a list only
            // those causes are, and the bad name is skipped.
            Ability all = SneakNoKnockback.fromConfig(new MemoryConfiguration(), "d", warnings::add);
            Ability some = SneakNoKnockback.fromConfig(config("causes", List.of("entity_attack", "BAD")), "d", warnings::add);
            assertEquals(List.of(true, true, false), List.of(knocks(all, bob, EntityKnockbackEvent.Cause.UNKNOWN),
                    knocks(some, bob, EntityKnockbackEvent.Cause.ENTITY_ATTACK), knocks(some, bob, EntityKnockbackEvent.Cause.DAMAGE)));

            // Each fallback warns once, prefixed with the context passed in.
            assertEquals(List.of("a: arrows must be at least 1, using 1.", "b: max-hearts can't be negative, using 3.",
                    "c: 'NOPE' is not a damage cause (e.g. FIRE, FIRE_TICK, LAVA, HOT_FLOOR).",
                    "d: 'BAD' is not a knockback cause (ENTITY_ATTACK, SWEEP_ATTACK, DAMAGE, EXPLOSION)."), warnings);
        }
    }

    @Test
    void resolveTakesTheChoiceThenTheDefaultThenARandomUsableKit() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Alice");
            Player alice = Bukkit.getPlayerExact("Alice");
            DataWriter writer = new DataWriter(plugin().getLogger());
            // One ability per kit; the same writer is given to Kits and KitService.
            Kits kits = new Kits(plugin(), writer, () -> 1);
            kits.load();
            Messages messages = new Messages(plugin());
            messages.load();
            // A one-element array lets the settings supplier see the default change between steps.
            String[] defaultKit = {"pyro"};
            KitService service = new KitService(plugin(), kits, messages, writer, () -> settings(defaultKit[0]));

            // No choice yet, so the default pyro is used and it is not random.
            assertEquals("pyro false", resolved(service, alice));
            service.choose(alice, "archer");
            assertEquals("archer false", resolved(service, alice));
            server.run("perm Alice calritia.kit.archer false");
            // Denying archer makes the stored choice unusable, so resolve drops back to the
            // default.
            assertEquals("pyro false", resolved(service, alice));
            defaultKit[0] = "none";
            // With default none and the choice denied, nothing resolves.
            assertNull(service.resolve(alice));
            defaultKit[0] = "warrior";
            server.run("perm Alice calritia.kit.warrior false", "perm Alice calritia.kit.jumper false");
            // The default warrior is denied, and so are jumper and archer, leaving pyro as the
            // only usable kit, so the random pick must be pyro.
            assertEquals("pyro true", resolved(service, alice));
            defaultKit[0] = "none";
            // Choosing random overrides the none default and again lands on pyro, the one usable
            // kit.
            service.choose(alice, "random");
            assertEquals("pyro true", resolved(service, alice));
            server.run("perm Alice calritia.kit.pyro false");
            // Once pyro is denied too, no kit is usable and resolve returns null.
            assertNull(service.resolve(alice));
        }
    }

    private static JavaPlugin plugin() {
        return (JavaPlugin) Bukkit.getServer().getPluginManager().getPlugins().getFirst();
    }

    private static Settings settings(String defaultKit) {
        // Each call builds fresh Settings, so the supplier above always reports the current
        // default kit.
        YamlConfiguration config = new YamlConfiguration();
        config.set("kits.default", defaultKit);
        config.set("kits.remember-last", false);
        return Settings.load(config, plugin().getLogger());
    }

    private static String resolved(KitService service, Player player) {
        // Flattens the result to id and random flag, such as 'pyro true' for a random pick.
        KitService.Resolved r = service.resolve(player);
        return r.kit().id() + " " + r.random();
    }

    private static MemoryConfiguration config(String key, Object value) {
        MemoryConfiguration config = new MemoryConfiguration();
        config.set(key, value);
        return config;
    }

    private static EntityDamageEvent damage(Player player, DamageCause cause, double amount) {
        return new EntityDamageEvent(player, cause, amount);
    }

    private static boolean cancels(Ability ability, Player player, DamageCause cause) {
        // A 4-point hit of the given cause; the result is whether the ability cancelled it.
        EntityDamageEvent event = damage(player, cause, 4);
        ability.onDamaged(player, event);
        return event.isCancelled();
    }

    private static boolean knocks(Ability ability, Player player, EntityKnockbackEvent.Cause cause) {
        // The knockback counterpart: true means the ability cancelled the push.
        EntityKnockbackEvent event = new EntityKnockbackEvent(player, cause);
        ability.onKnockback(player, event);
        return event.isCancelled();
    }
}
