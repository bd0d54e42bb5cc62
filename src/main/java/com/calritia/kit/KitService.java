/*
 * Tracks each player's kit choice in a UUID map that load() fills from player-kits.yml and save()
 * rewrites in full whenever a choice is stored while rememberLast is on. choose() checks a
 * requested id against Kits and permissions, stores it and sends feedback. At game start,
 * resolve() turns the stored choice into a kit, falling back to the configured default and then to
 * a random usable kit, and give() applies that kit. afterGame() forgets the choice unless
 * rememberLast is on. The selector item carries a persistent-data tag, so isSelector() recognises
 * it by that tag rather than by its name or material.
 */
package com.calritia.kit;

import com.calritia.config.Settings;
import com.calritia.message.Messages;
import com.calritia.storage.DataWriter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

/** Resolves and applies kits, and hands out the player's kit selector item. */
public final class KitService {

    /** Stored choice meaning: pick a different random kit every round. */
    public static final String RANDOM = "random";

    /**
     * What a player gets this game: the kit and whether it was rolled at
     * random. A null instance means none at all.
     */
    public record Resolved(Kit kit, boolean random) {
    }

    private final Kits kits;
    private final Messages messages;
    private final DataWriter writer;
    /**
     * Read through the supplier on every use, so rememberLast, defaultKit and the selector options
     * always come from the current Settings, not from those present at construction.
     */
    private final Supplier<Settings> settings;
    private final File file;
    private final NamespacedKey selectorKey;

    /** uuid -> kit id, or {@link #RANDOM}. */
    private final Map<UUID, String> choices = new HashMap<>();

    public KitService(Plugin plugin, Kits kits, Messages messages, DataWriter writer,
                      Supplier<Settings> settings) {
        this.kits = kits;
        this.messages = messages;
        this.writer = writer;
        this.settings = settings;
        this.file = new File(plugin.getDataFolder(), "player-kits.yml");
        // Scoped to the plugin; giveSelector writes this key and isSelector checks for it, so both
        // must use the same instance.
        this.selectorKey = new NamespacedKey(plugin, "kit_selector");
    }

    public Kits kits() {
        return kits;
    }

    /**
     * Merges into the map without clearing it first, so entries already in memory stay unless the
     * file overwrites them; keys that are not valid UUIDs make UUID.fromString throw and are
     * skipped.
     */
    public void load() {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        for (String key : data.getKeys(false)) {
            try {
                choices.put(UUID.fromString(key), data.getString(key));
            } catch (IllegalArgumentException ignored) {
                // corrupt entry, just drop it
            }
        }
    }

    /** The player's saved choice (a kit id or {@link #RANDOM}), or null if none. */
    public String choice(Player player) {
        return choices.get(player.getUniqueId());
    }

    public boolean canUse(Player player, Kit kit) {
        // An empty permission string opens the kit to everyone; otherwise the normal Bukkit
        // permission check decides.
        return kit.permission().isEmpty() || player.hasPermission(kit.permission());
    }

    /**
     * Remembers the kit or "random" on the player, persisted when
     * {@code rememberLast} is on. Always sends feedback.
     */
    public boolean choose(Player player, String id) {
        // Lowercased with ROOT so that "Random" matches RANDOM and stored ids match the lowercase
        // keys Kits uses.
        id = id.toLowerCase(java.util.Locale.ROOT);

        // "random" is only special while the random kit is enabled; otherwise it goes through the
        // normal kit lookup below.
        if (id.equals(RANDOM) && kits.random().enabled()) {
            store(player, RANDOM);
            messages.send(player, "kit.selected-random");
            return true;
        }

        // Kits.get returns only enabled kits, so a disabled kit is reported as unknown, not as
        // locked.
        Kit kit = kits.get(id).orElse(null);
        if (kit == null) {
            messages.send(player, "kit.unknown", Messages.ph("kit", id));
            return false;
        }
        if (!canUse(player, kit)) {
            messages.send(player, "kit.locked", net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                    .component("kit", kit.displayName()));
            return false;
        }

        store(player, kit.id());
        messages.send(player, "kit.selected", net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
                .component("kit", kit.displayName()));
        return true;
    }

    /** Remembers the choice in memory and, if enabled, on disk. */
    private void store(Player player, String choice) {
        // Memory is always updated; disk is only written with rememberLast on, and save() then
        // writes every player's choice, not just this one.
        choices.put(player.getUniqueId(), choice);
        if (settings.get().kits().rememberLast()) {
            save();
        }
    }

    /** Called when a game ends; forgets the choice unless rememberLast is on. */
    public void afterGame(UUID id) {
        // With rememberLast on, the entry is kept, so the next resolve() starts from the same
        // choice.
        if (!settings.get().kits().rememberLast()) {
            choices.remove(id);
        }
    }

    /** Writes the player's kit choices to disk. */
    private void save() {
        YamlConfiguration data = new YamlConfiguration();
        // One top-level key per UUID string, which is the layout load() reads back.
        choices.forEach((id, choice) -> data.set(id.toString(), choice));
        writer.write(file.toPath(), data.saveToString());
    }

    /**
     * The kit to give at game start: the saved choice if still usable, else
     * the configured default (or {@code none}), with a random-kit fallback;
     * a "random" choice rolls a fresh kit every time. Null means no kit.
     */
    public Resolved resolve(Player player) {
        String choice = choices.get(player.getUniqueId());

        // Example: a stored "archer" that is now disabled or locked fails this check, so choice
        // becomes null and the default kit is tried instead.
        if (choice != null && !choice.equals(RANDOM)) {
            Kit kit = kits.get(choice).orElse(null);
            if (kit != null && canUse(player, kit)) {
                return new Resolved(kit, false);
            }
            choice = null; // deleted or no permission anymore, fall through
        }

        if (choice == null) {
            // The default may be a kit id, "random" or "none".
            choice = settings.get().kits().defaultKit();
        }
        if (choice.equals("none")) {
            return null;
        }
        // A RANDOM default, or a default kit that is missing, disabled or locked, goes on to the
        // random roll.
        if (!choice.equals(RANDOM)) {
            Kit kit = kits.get(choice).orElse(null);
            if (kit != null && canUse(player, kit)) {
                return new Resolved(kit, false);
            }
        }

        // fall back to a random kit the player may use
        List<Kit> usable = kits.all().stream().filter(k -> canUse(player, k)).toList();
        // No enabled kit the player may use gives null, the same result as "none".
        if (usable.isEmpty()) {
            return null;
        }
        // Picks a uniform index in [0, size), e.g. 0 to 2 for three usable kits; random is true
        // even when this was only a fallback.
        return new Resolved(usable.get(
                ThreadLocalRandom.current().nextInt(usable.size())), true);
    }

    /** Gives the kit's items, effects and abilities to the player. */
    public void give(Player player, Kit kit) {
        var inv = player.getInventory();
        for (Kit.KitItem entry : kit.items()) {
            // Cloned so that the inventory never holds the kit's own stack, which every later
            // give() call reuses.
            ItemStack item = entry.item().clone();
            org.bukkit.inventory.EquipmentSlot armorSlot = item.getType().getEquipmentSlot();

            // An explicit slot always overwrites that slot. An armor piece goes to its armor slot
            // only when that slot is empty. Everything else, including non-armor items, goes
            // through addItem.
            if (entry.slot() != null) {
                inv.setItem(entry.slot(), item);
            } else if (armorSlot.isArmor() && inv.getItem(armorSlot).isEmpty()) {
                inv.setItem(armorSlot, item);
            } else {
                inv.addItem(item);
            }
        }
        for (PotionEffect effect : kit.effects()) {
            player.addPotionEffect(effect);
        }
        for (Kit.KitAbility ability : kit.abilities()) {
            if (ability.ability() != null) {
                // Entries without an ability object are skipped; onStart runs once per ability
                // each time the kit is given.
                ability.ability().onStart(player);
            }
        }
    }

    /** Puts the kit selector item on the player (no-op if disabled). */
    public void giveSelector(Player player) {
        Settings.KitSettings cfg = settings.get().kits();
        if (!cfg.selectorEnabled()) {
            return;
        }

        ItemStack item = new ItemStack(cfg.selectorItem());
        item.editMeta(meta -> {
            // ITALIC is set to false unless the message sets it, because Minecraft shows custom
            // item names and lore in italics by default.
            meta.displayName(messages.get("kit.selector-name")
                    .decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
            meta.lore(messages.getList("kit.selector-lore").stream()
                    .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                    .toList());
            // Only the presence of this key matters to isSelector; the true value is never read.
            meta.getPersistentDataContainer().set(selectorKey, PersistentDataType.BOOLEAN, true);
        });
        // Overwrites whatever is in the configured slot.
        player.getInventory().setItem(cfg.selectorSlot(), item);
    }

    public boolean isSelector(ItemStack item) {
        // Null items and items without meta stop the check before getItemMeta is called.
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer()
                .has(selectorKey, PersistentDataType.BOOLEAN);
    }
}
