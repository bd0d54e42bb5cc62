/*
 * Shows a kit's potion effects in a 54-slot inventory and a paged picker of every registered
 * effect type, both routed through click by the holder's screen. Every edit copies the kit's
 * effect list, changes the copy, stores it with kits.setEffects, then reads the kit back with
 * getAny to redraw or reopen. Screen switches go through ui.later, and the picker keeps its page
 * in the holder so clicks can map slots back to types.
 */
package com.calritia.kit.editor;

import com.calritia.kit.Kit;
import com.calritia.kit.Kits;
import com.calritia.message.Messages;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Effect list (left / right click raises / lowers the level, shift-left cycles
 * the duration, shift-right removes) and the effect picker.
 *
 * <p>Each effect has one duration. Levels 1–10. The picker lists every
 * {@link PotionEffectType} in the server's registry.
 */
final class EffectEditor {

    /**
     * Duration steps in seconds, cycled by nextDuration; -1 stands for an infinite effect and is
     * also the starting value for newly added effects.
     */
    private static final int[] DURATIONS = {-1, 10, 30, 60, 120};
    private static final int MAX_LEVEL = 10;
    private static final int PER_PAGE = 45;
    /**
     * BACK and PREV share slot 45 because they sit on different screens; slots 45–53 form the
     * button row under the 45 content slots.
     */
    private static final int BACK = 45;
    private static final int ADD = 49;
    private static final int PREV = 45;
    private static final int PICK_BACK = 49;
    private static final int NEXT = 53;

    private final EditorUi ui;
    private final Kits kits;
    private final KitEditor editor;

    EffectEditor(EditorUi ui, Kits kits, KitEditor editor) {
        this.ui = ui;
        this.kits = kits;
        this.editor = editor;
    }

    // ----- effect list --------------------------------------------------

    void open(Player player, Kit kit) {
        EditorHolder holder = new EditorHolder(EditorHolder.Screen.EFFECTS, kit.id());
        ui.create(holder, 54, "editor.effects-title", Messages.ph("kit_id", kit.id()));
        render(holder, kit);
        player.openInventory(holder.inventory);
    }

    private void render(EditorHolder holder, Kit kit) {
        Inventory inv = holder.inventory;
        // Only the content slots are cleared, because render also redraws an already open
        // inventory after an edit; without this a removed effect would leave its old item behind.
        for (int i = 0; i < PER_PAGE; i++) inv.setItem(i, null);

        List<PotionEffect> effects = kit.effects();
        for (int i = 0; i < effects.size() && i < PER_PAGE; i++) {
            PotionEffect e = effects.get(i);
            ItemStack item = potion(e.getType());
            EditorUi.decorate(item, effectName(e.getType(), e.getAmplifier() + 1),
                    ui.messages.getList("editor.effect-lore", Placeholder.component("duration", duration(e))));
            inv.setItem(i, item);
        }
        if (effects.isEmpty()) {
            inv.setItem(22, ui.button(Material.GLASS_BOTTLE, "editor.effects-empty", null));
        }

        inv.setItem(BACK, ui.button(Material.ARROW, "editor.back", null));
        inv.setItem(ADD, ui.button(Material.BREWING_STAND, "editor.effect-add", null));
    }

    // ----- effect picker ------------------------------------------------

    void openPicker(Player player, Kit kit, int page) {
        List<PotionEffectType> types = allTypes();
        // Ceiling division, so 46 types give (46 + 44) / 45 = 2 pages; an empty registry still
        // yields one page.
        int pages = Math.max(1, (types.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamping lets callers pass page - 1 or page + 1 blindly, so a request for page -1 shows
        // page 0.
        page = Math.max(0, Math.min(page, pages - 1));

        EditorHolder holder = new EditorHolder(EditorHolder.Screen.EFFECT_PICK, kit.id(), page, 0);
        Inventory inv = ui.create(holder, 54, "editor.effect-pick-title",
                Messages.ph("page", page + 1), Messages.ph("pages", pages));

        for (int i = 0; i < PER_PAGE; i++) {
            int index = page * PER_PAGE + i;
            if (index >= types.size()) { inv.setItem(i, null); continue; }
            PotionEffectType type = types.get(index);
            // Already-present types are only marked in the lore here; click is what refuses to add
            // them again.
            boolean has = kit.effects().stream().anyMatch(e -> e.getType().equals(type));
            ItemStack item = potion(type);
            EditorUi.decorate(item, effectName(type, 1),
                    ui.messages.getList(has ? "editor.effect-pick-has" : "editor.effect-pick-hint"));
            inv.setItem(i, item);
        }

        if (page > 0) inv.setItem(PREV, ui.button(Material.ARROW, "editor.previous-page", null));
        inv.setItem(PICK_BACK, ui.button(Material.BARRIER, "editor.back", null));
        if (page < pages - 1) inv.setItem(NEXT, ui.button(Material.ARROW, "editor.next-page", null));

        player.openInventory(inv);
    }

    // ----- click handling -----------------------------------------------

    void click(Player player, EditorHolder holder, Kit kit, int slot, ClickType click) {
        if (holder.screen == EditorHolder.Screen.EFFECTS) {
            if (slot == BACK) {
                ui.later(() -> editor.openMain(player, kit.id()));
            } else if (slot == ADD) {
                ui.later(() -> openPicker(player, kit, 0));
            } else if (slot < kit.effects().size()) {
                List<PotionEffect> effects = new ArrayList<>(kit.effects());
                PotionEffect e = effects.get(slot);
                int level = e.getAmplifier() + 1;
                switch (click) {
                    // Levels stay within 1–10: a left click at level 10 keeps 10, a right click at
                    // level 1 keeps 1.
                    case LEFT -> effects.set(slot, with(e, Math.min(MAX_LEVEL, level + 1), seconds(e)));
                    case RIGHT -> effects.set(slot, with(e, Math.max(1, level - 1), seconds(e)));
                    case SHIFT_LEFT -> effects.set(slot, with(e, level, nextDuration(seconds(e))));
                    case SHIFT_RIGHT -> effects.remove(slot);
                    // Any other click type leaves the kit unchanged and skips saving.
                    default -> { return; }
                }
                kits.setEffects(kit.id(), effects);
                // The same inventory is redrawn from the stored kit; if getAny finds nothing, the
                // screen is left as it was.
                kits.getAny(kit.id()).ifPresent(updated -> render(holder, updated));
            }
            return;
        }

        // Picker screen from here on; a click on slot 45 of page 0, where no button is drawn, asks
        // for page -1 and openPicker clamps it back to 0.
        if (slot == PREV) ui.later(() -> openPicker(player, kit, holder.page - 1));
        else if (slot == NEXT) ui.later(() -> openPicker(player, kit, holder.page + 1));
        else if (slot == PICK_BACK) ui.later(() -> open(player, kit));
        else if (slot < PER_PAGE) {
            List<PotionEffectType> types = allTypes();
            // The slot maps to a type by repeating the sorted allTypes lookup, so it matches what
            // openPicker drew as long as the registry is unchanged.
            int index = holder.page * PER_PAGE + slot;
            if (index >= types.size()) return;
            PotionEffectType type = types.get(index);
            if (kit.effects().stream().anyMatch(e -> e.getType().equals(type))) {
                ui.messages.send(player, "editor.effect-already");
                return;
            }
            List<PotionEffect> effects = new ArrayList<>(kit.effects());
            // New effects start at level 1 with infinite duration.
            effects.add(make(type, 1, -1));
            kits.setEffects(kit.id(), effects);
            kits.getAny(kit.id()).ifPresent(updated -> ui.later(() -> open(player, updated)));
        }
    }

    // ----- helpers ------------------------------------------------------

    private static List<PotionEffectType> allTypes() {
        List<PotionEffectType> types = new ArrayList<>();
        RegistryAccess.registryAccess().getRegistry(RegistryKey.MOB_EFFECT).forEach(types::add);
        // Sorting by the key's path gives a fixed order shared by drawing and click lookup.
        types.sort(Comparator.comparing(t -> t.getKey().getKey()));
        return types;
    }

    private static PotionEffect make(PotionEffectType type, int level, int seconds) {
        // 20 ticks per second, so make(type, 1, 30) yields 600 ticks at amplifier 0; a negative
        // seconds value maps to -1 ticks, infinite.
        int ticks = seconds < 0 ? -1 : seconds * 20;
        // The amplifier is zero-based, hence level - 1; the flags make the effect ambient, without
        // particles, with an icon.
        return new PotionEffect(type, ticks, level - 1, true, false, true);
    }

    private static PotionEffect with(PotionEffect e, int level, int seconds) {
        return make(e.getType(), level, seconds);
    }

    /** Reads duration back in whole seconds; an infinite effect reports {@code -1}. */
    private static int seconds(PotionEffect e) {
        // Integer division drops partial seconds, so 610 ticks read back as 30.
        return e.isInfinite() ? -1 : e.getDuration() / 20;
    }

    private static int nextDuration(int current) {
        for (int i = 0; i < DURATIONS.length; i++) {
            // The modulo wraps the last step (120) back to infinite (-1).
            if (DURATIONS[i] == current) return DURATIONS[(i + 1) % DURATIONS.length];
        }
        // A duration not in the table, such as 45 seconds, restarts the cycle at infinite.
        return DURATIONS[0];
    }

    private Component duration(PotionEffect e) {
        return e.isInfinite() ? ui.messages.get("editor.duration-forever")
                : ui.messages.get("editor.duration-seconds", Messages.ph("seconds", e.getDuration() / 20));
    }

    /** A translated effect name plus a roman-numeral level, rendered in white. */
    private static Component effectName(PotionEffectType type, int level) {
        return Component.translatable(type)
                .append(Component.text(" " + EditorUi.roman(level)))
                .color(NamedTextColor.WHITE);
    }

    private static ItemStack potion(PotionEffectType type) {
        ItemStack item = new ItemStack(Material.POTION);
        // The bottle is tinted with the effect type's own color.
        item.editMeta(PotionMeta.class, meta -> meta.setColor(type.getColor()));
        return item;
    }
}
