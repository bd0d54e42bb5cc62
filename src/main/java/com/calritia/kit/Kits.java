/*
 * Holds kits.yml as a YamlConfiguration and mirrors its kits section into an ordered map of parsed
 * Kit objects, keyed by lowercase id. load() parses the whole file, reads the random-kit section
 * and registers a permission for each kit. Each editor setter changes one kit's YAML section, then
 * saveAndRebuild reparses only that kit, registers permissions and writes the whole file through
 * DataWriter. Parsing is lenient: bad effects, items, slots, materials and extra abilities are
 * logged as warnings and skipped, clamped or replaced by defaults instead of failing the load.
 * load() must run before any create or edit call, because those use the yaml field it sets.
 */
package com.calritia.kit;

import com.calritia.config.DefaultsUpdater;
import com.calritia.item.ItemParser;
import com.calritia.storage.DataWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Loads, creates, edits and deletes the kits in kits.yml. */
public final class Kits {

    /** The random-kit section of kits.yml. */
    public record RandomKit(boolean enabled, String name, Material icon, List<String> description) {
    }

    /** Lowercase letters, digits and underscore. */
    private static final Pattern VALID_ID = Pattern.compile("[a-z0-9_]{1,32}");

    /** Words that can't be used as a kit id. */
    private static final Set<String> RESERVED = Set.of("edit", "create", "random", "none");

    private final JavaPlugin plugin;
    private final DataWriter writer;
    /**
     * Read on every loadKit call, so the ability cap follows the current config value.
     */
    private final java.util.function.IntSupplier maxAbilities;
    private final File file;
    /**
     * LinkedHashMap keeps the kits in file order; kits added by create go to the end.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();
    /** Lowercased id -> the key as written in kits.yml, so edits reach the kit's own section. */
    private final Map<String, String> keys = new java.util.HashMap<>();
    /**
     * Null until load() runs.
     */
    private YamlConfiguration yaml;
    private RandomKit random;

    public Kits(JavaPlugin plugin, DataWriter writer, java.util.function.IntSupplier maxAbilities) {
        this.plugin = plugin;
        this.writer = writer;
        this.maxAbilities = maxAbilities;
        this.file = new File(plugin.getDataFolder(), "kits.yml");
    }

    /** Enabled kit by id (case-insensitive). */
    public Optional<Kit> get(String id) {
        // Disabled kits are hidden here; lookups lowercase the id first.
        return getAny(id).filter(Kit::enabled);
    }

    /** Kit by id, even if disabled. */
    public Optional<Kit> getAny(String id) {
        return Optional.ofNullable(kits.get(id.toLowerCase(Locale.ROOT)));
    }

    /** Only the enabled kits. */
    public Collection<Kit> all() {
        // Builds a new list on every call, so callers get a snapshot of the enabled kits.
        return kits.values().stream().filter(Kit::enabled).toList();
    }

    /** Enabled and disabled kits, in file order. */
    public java.util.Collection<Kit> allIncludingDisabled() {
        // A read-only view of the live map: it shows later changes but cannot be modified through
        // it.
        return java.util.Collections.unmodifiableCollection(kits.values());
    }

    public RandomKit random() {
        return random;
    }

    public void load() {
        if (!file.exists()) {
            // Copies the bundled kits.yml only when no file exists; false means an existing file
            // is never overwritten.
            plugin.saveResource("kits.yml", false);
        }
        yaml = YamlConfiguration.loadConfiguration(file);
        yaml.options().width(DefaultsUpdater.YAML_WIDTH); // no line wrapping on save

        // Cleared first so that kits removed from the file disappear on reload; keys whose value
        // is not a section are skipped.
        kits.clear();
        keys.clear();
        ConfigurationSection section = yaml.getConfigurationSection("kits");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection sec = section.getConfigurationSection(key);
                if (sec != null) {
                    // Keys are lowercased, so if two keys differ only in case, the later one
                    // replaces the earlier.
                    kits.put(key.toLowerCase(Locale.ROOT), loadKit(key.toLowerCase(Locale.ROOT), sec));
                    keys.put(key.toLowerCase(Locale.ROOT), key);
                }
            }
        }

        // Missing values fall back to enabled, the default name and ENDER_EYE; a missing
        // description becomes an empty list.
        random = new RandomKit(
                yaml.getBoolean("random-kit.enabled", true),
                yaml.getString("random-kit.name", "<aqua>Random kit"),
                material(yaml.getString("random-kit.icon"), Material.ENDER_EYE, "random-kit icon"),
                yaml.getStringList("random-kit.description"));

        // Runs on every load, but permissions that already exist are left as they are.
        registerPermissions();
        plugin.getLogger().info("Loaded " + all().size() + " kit(s): "
                + String.join(", ", all().stream().map(Kit::id).toList())
                + (all().size() < kits.size() ? " (" + (kits.size() - all().size()) + " disabled)" : ""));
    }

    private Kit loadKit(String id, ConfigurationSection sec) {
        String where = "kit '" + id + "'";

        // The default name capitalises the first letter, e.g. id "archer" gives "<white>Archer";
        // create() builds the same default.
        String name = sec.getString("name", "<white>" + Character.toUpperCase(id.charAt(0)) + id.substring(1));
        // A fully serialized item is tried first, then a material name, then CHEST.
        org.bukkit.inventory.ItemStack icon = sec.getItemStack("icon");
        if (icon == null) {
            // tolerate a bare material name
            icon = new ItemStack(material(sec.getString("icon"), Material.CHEST, where + " icon"));
        }

        List<Kit.KitItem> items = new ArrayList<>();
        List<?> rawItems = sec.getList("items", List.of());
        // Non-map entries are skipped without a warning; warnings number the items from 1.
        for (int i = 0; i < rawItems.size(); i++) {
            if (rawItems.get(i) instanceof Map<?, ?> map) {
                Kit.KitItem entry = loadItem(map, where + " item #" + (i + 1));
                if (entry != null) {
                    items.add(entry);
                }
            }
        }

        List<PotionEffect> effects = new ArrayList<>();
        org.bukkit.Registry<org.bukkit.potion.PotionEffectType> effectRegistry =
                io.papermc.paper.registry.RegistryAccess.registryAccess()
                        .getRegistry(io.papermc.paper.registry.RegistryKey.MOB_EFFECT);
        for (Map<?, ?> map : sec.getMapList("effects")) {
            Object rawType = map.get("type");
            org.bukkit.NamespacedKey key = rawType == null
                    ? null : org.bukkit.NamespacedKey.fromString(rawType.toString().toLowerCase(Locale.ROOT));
            PotionEffectType type = key == null ? null : effectRegistry.get(key);
            if (type == null) {
                warn(where + ": unknown effect '" + rawType + "' (e.g. speed, jump_boost, regeneration).");
                continue;
            }
            // Levels start at 1 and the amplifier is level minus 1, so level 2 gives amplifier 1;
            // non-numbers and values below 1 become level 1.
            int level = map.get("level") instanceof Number n ? Math.max(1, n.intValue()) : 1;
            // The duration is given in seconds and multiplied by 20 ticks, so 30 gives 600 ticks;
            // a missing or non-positive duration gives -1, which PotionEffect treats as infinite.
            int ticks = map.get("duration") instanceof Number durationValue && durationValue.intValue() > 0 ? durationValue.intValue() * 20 : -1;
            // Ambient, with particles hidden and the icon shown.
            effects.add(new PotionEffect(type, ticks, level - 1, true, false, true));
        }

        List<Kit.KitAbility> abilities = new ArrayList<>();
        ConfigurationSection single = sec.getConfigurationSection("ability");
        // A single "ability" section is added first, before the "abilities" list, so it counts
        // first against the cap.
        if (single != null) {
            addAbility(abilities, single.getValues(false), where + " ability");
        }
        List<Map<?, ?>> list = sec.getMapList("abilities");
        for (int i = 0; i < list.size(); i++) {
            addAbility(abilities, list.get(i), where + " ability #" + (i + 1));
        }
        // Example: one single ability plus three listed abilities with a cap of 2 keeps the single
        // one and the first listed one; a cap of 0 drops them all.
        int max = maxAbilities();
        if (abilities.size() > max) {
            warn(where + " has " + abilities.size() + " abilities but kits.max-abilities is "
                    + max + " (config.yml). Only the first " + max + " are used.");
            abilities = new ArrayList<>(abilities.subList(0, max));
        }

        // Enabled by default; the permission defaults to calritia.kit.<id>, and an explicit empty
        // string leaves the kit open to everyone. The lists are copied into unmodifiable ones.
        return new Kit(id, sec.getBoolean("enabled", true), name, icon, sec.getStringList("description"),
                sec.getString("permission", "calritia.kit." + id),
                List.copyOf(items), List.copyOf(effects), List.copyOf(abilities));
    }

    private void addAbility(List<Kit.KitAbility> out, Map<?, ?> raw, String where) {
        // Null results are dropped; create reports its problems through warn.
        Kit.KitAbility ability = Abilities.create(raw, where, this::warn);
        if (ability != null) {
            out.add(ability);
        }
    }

    public int maxAbilities() {
        // Negative config values are clamped to 0, so subList never gets a negative bound.
        return Math.max(0, maxAbilities.getAsInt());
    }

    private Kit.KitItem loadItem(Map<?, ?> map, String where) {
        ItemStack item;
        // A stored "stack" is used as it is and its amount is not clamped; only parsed items go
        // through the amount rules below.
        if (map.get("stack") instanceof org.bukkit.inventory.ItemStack stack) {
            item = stack.clone(); // written as a full item (the editor did this)
        } else {
            item = ItemParser.parse(map, where, this::warn);
            if (item == null) {
                return null;
            }
            int amount = map.get("amount") instanceof Number n ? n.intValue() : 1;
            // The amount is clamped to 1..max stack size, e.g. 100 for a 64-stack item gives 64,
            // and 0 gives 1.
            item.setAmount(Math.max(1, Math.min(amount, item.getMaxStackSize())));
        }

        Integer slot = null;
        if (map.get("slot") instanceof Number n) {
            // 0-40 covers the player inventory indices: main slots, armor and off-hand.
            if (n.intValue() >= 0 && n.intValue() <= Kit.MAX_SLOT) {
                slot = n.intValue();
            } else {
                warn(where + ": slot must be 0-40, ignoring it.");
            }
        }
        return new Kit.KitItem(item, slot);
    }

    /** Whether {@code id} may be used as a kit id. */
    public static boolean isValidId(String id) {
        // 1 to 32 lowercase letters, digits or underscores; "random" and "none" also have special
        // meaning as stored choices and defaults in KitService.
        return VALID_ID.matcher(id).matches() && !RESERVED.contains(id);
    }

    /**
     * Adds a new (enabled) kit so the editor can fill it in.
     * Returns false if the id is already taken.
     */
    public boolean create(String id) {
        // The id is used as given; this method does not apply isValidId or lowercase it.
        if (kits.containsKey(id)) {
            return false;
        }
        ConfigurationSection sec = yaml.createSection("kits." + id);
        sec.set("enabled", true); // visible right away
        sec.set("name", "<white>" + Character.toUpperCase(id.charAt(0)) + id.substring(1));
        sec.set("icon", "CHEST");
        sec.set("description", List.of());
        // Parses the new section into the map, registers its permission and writes the file.
        saveAndRebuild(id);
        return true;
    }

    public void delete(String id) {
        // Setting null removes the section; the kit's permission stays registered with the server.
        yaml.set("kits." + java.util.Objects.requireNonNullElse(keys.remove(id), id), null);
        kits.remove(id);
        save();
    }

    public void setName(String id, String miniMessage) {
        // Like every edit, this is silently ignored when no section exists for the id.
        edit(id, sec -> sec.set("name", miniMessage));
    }

    /** Replaces the description (one MiniMessage line per entry). */
    public void setDescription(String id, List<String> lines) {
        edit(id, sec -> sec.set("description", List.copyOf(lines)));
    }

    public void setEnabled(String id, boolean enabled) {
        edit(id, sec -> sec.set("enabled", enabled));
    }

    /**
     * Sets the kit icon. Items that are only a material save as the plain
     * material name (so they stay readable in the file), real custom items
     * save as a full item.
     */
    public void setIcon(String id, ItemStack icon) {
        ItemStack one = icon.asOne();
        // isSimilar compares everything except amount, so only an item with no meta beyond its
        // material counts as plain.
        boolean plain = one.isSimilar(new ItemStack(one.getType()));
        edit(id, sec -> sec.set("icon", plain ? one.getType().name() : one));
    }

    /** Replaces the item list: inventory slot -> the item to give. */
    public void setItems(String id, Map<Integer, org.bukkit.inventory.ItemStack> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        // The list follows the map's iteration order.
        items.forEach((slot, item) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("slot", slot);
            // Cloned so that later changes to the caller's stack do not change the saved kit.
            entry.put("stack", item.clone()); // store the full item
            list.add(entry);
        });
        edit(id, sec -> sec.set("items", list));
    }

    public void setEffects(String id, List<org.bukkit.potion.PotionEffect> effects) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (org.bukkit.potion.PotionEffect effect : effects) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // Only the key part is stored; on load a bare key resolves to the minecraft namespace.
            entry.put("type", effect.getType().getKey().getKey());
            entry.put("level", effect.getAmplifier() + 1);
            if (!effect.isInfinite()) {
                // Integer division drops partial seconds, e.g. 610 ticks is stored as 30 and
                // reloads as 600; under a second is stored as 1, as 0 would reload as infinite.
                entry.put("duration", Math.max(1, effect.getDuration() / 20)); // store whole seconds
            }
            list.add(entry);
        }
        edit(id, sec -> sec.set("effects", list));
    }

    /** Replaces the ability list, written as the {@code abilities:} list. */
    public void setAbilities(String id, List<Kit.KitAbility> abilities) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Kit.KitAbility ability : abilities) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", ability.type());
            // Settings are written flat next to "type" in the same map.
            entry.putAll(ability.settings());
            list.add(entry);
        }
        edit(id, sec -> {
            sec.set("ability", null); // migrate the old single ability away
            sec.set("abilities", list);
        });
    }

    private void edit(String id, java.util.function.Consumer<ConfigurationSection> change) {
        // Edits for an id with no section are ignored, with no save.
        ConfigurationSection sec = yaml.getConfigurationSection("kits." + keys.getOrDefault(id, id));
        if (sec == null) {
            return;
        }
        change.accept(sec);
        saveAndRebuild(id);
    }

    private void saveAndRebuild(String id) {
        // If the section is gone, the map is not updated, but permissions are still registered and
        // the file is still written.
        ConfigurationSection sec = yaml.getConfigurationSection("kits." + keys.getOrDefault(id, id));
        if (sec != null) {
            kits.put(id, loadKit(id, sec));
        }
        registerPermissions();
        save();
    }

    private void save() {
        // Always writes the whole YAML document, not just the kit that changed.
        writer.write(file.toPath(), yaml.saveToString());
    }

    private void registerPermissions() {
        org.bukkit.plugin.PluginManager pm = plugin.getServer().getPluginManager();
        for (Kit kit : kits.values()) {
            // Registered with default TRUE, so every player has the permission unless something
            // denies it; an existing permission is never replaced, so its description and default
            // stay as first registered.
            if (!kit.permission().isEmpty() && pm.getPermission(kit.permission()) == null) {
                pm.addPermission(new Permission(kit.permission(),
                        "Use the " + kit.id() + " kit", PermissionDefault.TRUE));
            }
        }
    }

    private Material material(String raw, Material fallback, String where) {
        if (raw == null) {
            return fallback;
        }
        Material m = Material.matchMaterial(raw);
        // An unknown name, a material that is not an item, or air all log a warning and return the
        // fallback.
        if (m == null || !m.isItem() || m.isAir()) {
            warn(where + ": '" + raw + "' is not an item, using " + fallback + ".");
            return fallback;
        }
        return m;
    }

    private void warn(String message) {
        // Every warning is prefixed with the file name so it can be traced to kits.yml.
        plugin.getLogger().warning("kits.yml: " + message);
    }
}
