/*
 * Runs three 54-slot chest screens for a kit's abilities: the list, the type picker and the
 * per-ability settings. Each inventory is tagged with an EditorHolder naming its screen, and click
 * dispatches on that screen. An edit copies the kit's ability list, stores it through
 * Kits.setAbilities, then reopens or redraws from the kit fetched again by current(). Opening
 * another screen goes through ui.later, so the new inventory opens on a later tick instead of
 * inside the click handler.
 */
package com.calritia.kit.editor;

import com.calritia.kit.Abilities;
import com.calritia.kit.Abilities.AbilityType;
import com.calritia.kit.AbilityParam;
import com.calritia.kit.Kit;
import com.calritia.kit.Kit.KitAbility;
import com.calritia.kit.Kits;
import com.calritia.message.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * The ability screens of the kit editor GUI: the ability list, the type picker and the settings screen.
 */
final class AbilityEditor {

    /**
     * These are bottom-row slots of the 54-slot chest: 45 is its leftmost slot, 49 the middle and
     * 53 the rightmost. Slots 0 to 44 hold content.
     */
    private static final int BACK = 45;
    private static final int ADD = 49;
    private static final int REMOVE = 53;
    private static final int MAX_ROWS = 5;

    private final EditorUi ui;
    private final Kits kits;
    private final KitEditor editor;

    AbilityEditor(EditorUi ui, Kits kits, KitEditor editor) {
        this.ui = ui;
        this.kits = kits;
        this.editor = editor;
    }

    /** ability list: 5 rows of abilities, bottom row is the controls. */
    void open(final Player player, final Kit kit) {
        // Here page and index are 0; the list screen identifies abilities by slot instead.
        EditorHolder holder = new EditorHolder(EditorHolder.Screen.ABILITIES, kit.id());
        Inventory inv = this.ui.create(holder, 54, "editor.abilities-title", Messages.ph("kit_id", kit.id()));

        // Clear the filler from the ability area before filling it.
        for (int i = 0; i < 45; i++) {
            // ui.create filled every slot with filler, so the 45 content slots are blanked and
            // unused ones show as empty.
            inv.setItem(i, null);
        }

        List<KitAbility> abilities = kit.abilities();
        // Ability i is placed in slot i, and click relies on this when it turns a slot back into a
        // list index. Abilities past the 45th are not shown.
        for (int i = 0; i < abilities.size() && i < 45; i++) {
            KitAbility a = abilities.get(i);
            AbilityType type = Abilities.type(a.type()).orElse(null);
            // An ability whose type id no longer resolves gets no icon, but the slots of the
            // others do not shift.
            if (type == null) {
                continue;
            }

            ItemStack item = typeIcon(type);
            // lore() can return null, so an empty list is used then.
            List<Component> lore = new ArrayList<>(item.lore() == null ? List.of() : item.lore());
            for (AbilityParam p : type.params()) {
                // Each setting adds one lore line with its current value, rendered by format.
                lore.add(EditorUi.plain(this.ui.messages.get("editor.ability-setting-line",
                        Placeholder.component("setting", paramName(type, p)),
                        Messages.ph("value", format(p, a.settings().get(p.key()))))));
            }

            for (Component line : this.ui.messages.getList("editor.ability-entry-hint")) {
                lore.add(EditorUi.plain(line));
            }
            item.lore(lore);
            inv.setItem(i, item);
        }

        if (abilities.isEmpty()) {
            // Slot 22 is the centre of the content area: row 2 times 9, plus column 4.
            inv.setItem(22, this.ui.button(Material.GLASS_BOTTLE, "editor.abilities-empty", null));
        }

        inv.setItem(BACK, this.ui.button(Material.ARROW, "editor.back", null));
        int max = this.kits.maxAbilities();
        // Below the limit, for example 2 abilities with a max of 3, ADD is a working button. At
        // the limit it becomes a gray dye that shows the max.
        inv.setItem(ADD, abilities.size() < max ? this.ui.button(Material.NETHER_STAR, "editor.ability-add", null)
                : this.ui.button(Material.GRAY_DYE, "editor.ability-max", "editor.ability-max-lore", Messages.ph("max", Integer.valueOf(max))));
        player.openInventory(inv);
    }

    // picker

    /**
     * Screen for picking the type of a new ability.
     */
    private static final int PICK_BACK = 49;
    /**
     * Types fill slots from 0 in Abilities.types() order. click indexes that same order to find
     * the picked type, so the two must iterate the same list.
     */
    private void openPicker(final Player player, final Kit kit) {
        EditorHolder holder = new EditorHolder(EditorHolder.Screen.ABILITY_PICK, kit.id());
        Inventory inv = this.ui.create(holder, 54, "editor.ability-pick-title", Messages.ph("kit_id", kit.id()));
        for (int i = 0; i < 45; i++) {
            inv.setItem(i, null);
        }

        int slot = 0;
        for (AbilityType type : Abilities.types()) {
            // Types beyond the 45 content slots are not shown.
            if (slot >= 45) {
                break;
            }
            ItemStack item = typeIcon(type);
            this.ui.appendLore(item, "editor.ability-pick-hint");
            inv.setItem(slot++, item);
        }

        inv.setItem(PICK_BACK, this.ui.button(Material.BARRIER, "editor.back", null));
        player.openInventory(inv);
    }

    // settings GUI

    /**
     * The settings screen uses up to 5 rows of 9, each row is one setting of the ability.
     *
     * Col 0 shows the setting name, 2 and 6 are the - and + buttons for number settings, 4 shows the value. In a number
     * setting, normal click moves by one step, shift click by 10 steps.
     * For ChoiceParam instead each option gets its own lime/gray dye button. Clicking the button adds/removes the option
     * from the list.
     */

    private void openSettings(final Player player, final Kit kit, final int index) {
        // index is the ability's position in the kit's list, so clicks and redraws can find it
        // again.
        EditorHolder holder = new EditorHolder(EditorHolder.Screen.ABILITY_SETTINGS, kit.id(), 0, index);
        // create stores the inventory in holder.inventory, so its return value is not needed here.
        this.ui.create(holder, 54, "editor.ability-settings-title", Messages.ph("kit_id", kit.id()));
        renderSettings(holder, kit);
        player.openInventory(holder.inventory);
    }

    private void renderSettings(final EditorHolder holder, final Kit kit) {
        Inventory inv = holder.inventory;
        // This runs on open and after each setting change, so callers must pass the current kit.
        // orElseThrow throws if the type id is unknown.
        KitAbility a = kit.abilities().get(holder.index);
        AbilityType type = Abilities.type(a.type()).orElseThrow();

        for (int i = 0; i < 45; i++) {
            // Each redraw resets the content area to filler, so buttons from the previous state do
            // not linger.
            inv.setItem(i, EditorUi.filler());
        }

        List<AbilityParam> params = type.params();
        // Row r shows setting r. Only 5 settings fit, and settingsClick maps slot / 9 back to the
        // same row.
        for (int row = 0; row < params.size() && row < 5; row++) {
            AbilityParam p = params.get(row);
            Object value = a.settings().get(p.key());
            // For example, row 2 gives base 18: the sign goes in 18, minus in 20, the value in 22
            // and plus in 24.
            int base = row * 9;
            inv.setItem(base, this.ui.named(Material.OAK_SIGN, paramName(type, p),
                    this.ui.messages.getList("editor.setting-label-lore", Messages.ph("value", format(p, value)))));

            if (p instanceof AbilityParam.NumberParam n) {
                // The big placeholder shows the shift-click step, ten times the step, so a step of
                // 0.5 shows 5.
                inv.setItem(base + 2, this.ui.button(Material.RED_STAINED_GLASS_PANE, "editor.number-minus", "editor.number-hint",
                        Messages.ph("step", trim(n.step())), Messages.ph("big", trim(n.step() * 10))));
                inv.setItem(base + 4, this.ui.button(Material.PAPER, "editor.number-value", "editor.number-range",
                        Messages.ph("value", format(p, value)), Messages.ph("min", trim(n.min())), Messages.ph("max", trim(n.max()))));
                inv.setItem(base + 6, this.ui.button(Material.LIME_STAINED_GLASS_PANE, "editor.number-plus", "editor.number-hint",
                        Messages.ph("step", trim(n.step())), Messages.ph("big", trim(n.step() * 10))));
            } else if (p instanceof AbilityParam.ChoiceParam c) {
                List<String> on = asList(value);
                // Options take columns 1 to 8 of the row, so at most 8 fit. settingsClick maps
                // column c back to option c - 1.
                for (int i = 0; i < c.options().size() && i < 8; i++) {
                    String option = c.options().get(i);
                    boolean enabled = on.contains(option);
                    inv.setItem(base + 1 + i, this.ui.button(enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                            enabled ? "editor.option-on" : "editor.option-off", "editor.option-hint",
                            Messages.ph("option", pretty(option))));
                }
            }
        }

        inv.setItem(BACK, this.ui.button(Material.ARROW, "editor.back", null));
        // Slot 49 shows the ability's type icon as a label.
        inv.setItem(ADD, typeIcon(type));
        inv.setItem(53, this.ui.button(Material.BARRIER, "editor.ability-remove", "editor.ability-remove-hint"));
    }

    // click stuff

    /** Handles a click on any ability screen; after a change the kit is looked up again through current(). */
    void click(final Player player, final EditorHolder holder, final Kit kit, final int slot, final ClickType click) {
        switch (holder.screen) {
            case ABILITIES -> {
                if (slot == BACK) {
                    // Every screen change is deferred through ui.later instead of opening inside
                    // the click handler.
                    this.ui.later(() -> this.editor.openMain(player, kit.id()));
                    return;
                }
                if (slot == ADD) {
                    // At the limit the picker is not opened; the player gets a message with the
                    // max instead.
                    if (kit.abilities().size() >= this.kits.maxAbilities()) {
                        this.ui.messages.send(player, "editor.ability-max-reached", Messages.ph("max", this.kits.maxAbilities()));
                        return;
                    }
                    this.ui.later(() -> openPicker(player, kit));
                    return;
                }
                // Slots past the end of the list are ignored, including slot 22 when the kit has
                // no abilities.
                if (slot < kit.abilities().size()) {
                    // A shift-right click removes the ability; any other click opens its settings.
                    if (click == ClickType.SHIFT_RIGHT) {
                        List<KitAbility> list = new ArrayList<>(kit.abilities());
                        list.remove(slot);
                        // The removal is made on a copy and saved, and the list reopens from
                        // current(kit) so it shows the saved state.
                        save(player, kit, list, () -> open(player, current(kit)));
                    } else {
                        this.ui.later(() -> openSettings(player, kit, slot));
                    }
                }
            }
            case ABILITY_PICK -> {
                if (slot == PICK_BACK) {
                    this.ui.later(() -> open(player, kit));
                    return;
                }
                List<AbilityType> types = new ArrayList<>(Abilities.types());
                // Clicks on empty slots, or while the kit is already at its limit, do nothing.
                if (slot >= types.size() || kit.abilities().size() >= this.kits.maxAbilities()) {
                    return;
                }
                AbilityType type = types.get(slot);
                List<KitAbility> list = new ArrayList<>(kit.abilities());
                // A new ability starts with its type's default settings.
                list.add(new KitAbility(type.id(), type.defaults(), null));
                // The new ability is last in the list: a kit with 3 abilities gets it at index 3.
                int newIndex = list.size() - 1;
                this.ui.messages.send(player, "editor.ability-added", Placeholder.component("ability", typeName(type)));
                save(player, kit, list, () -> openSettings(player, current(kit), newIndex));
            }
            case ABILITY_SETTINGS -> settingsClick(player, holder, kit, slot, click);
            default -> {
            }
        }
    }

    private void settingsClick(final Player player, final EditorHolder holder, final Kit kit, final int slot, final ClickType click) {
        // The stored index can point past the list if the list shrank since the screen was drawn;
        // such clicks are ignored.
        if (holder.index >= kit.abilities().size()) {
            return;
        }
        if (slot == BACK) {
            this.ui.later(() -> open(player, kit));
            return;
        }
        // Slot 53 holds the remove button drawn by renderSettings.
        if (slot == 53) {
            List<KitAbility> list = new ArrayList<>(kit.abilities());
            list.remove(holder.index);
            save(player, kit, list, () -> open(player, current(kit)));
            return;
        }

        KitAbility a = kit.abilities().get(holder.index);
        AbilityType type = Abilities.type(a.type()).orElse(null);
        // For example, slot 24 gives row 2, column 6, which is the plus button of the third
        // setting.
        int row = slot / 9;
        int col = slot % 9;
        if (type == null || row >= type.params().size() || row >= 5) {
            return;
        }

        AbilityParam p = type.params().get(row);
        Map<String, Object> settings = new LinkedHashMap<>(a.settings());
        Object value = settings.get(p.key());

        if (p instanceof AbilityParam.NumberParam n && (col == 2 || col == 6)) {
            // A missing or non-numeric value starts from the setting's default.
            double current = value instanceof Number num ? num.doubleValue() : n.def();
            // The sign comes from the column and the size from shift. With step 0.5, a shift-click
            // on minus gives -5.
            double step = n.step() * (click.isShiftClick() ? 10 : 1) * (col == 2 ? -1 : 1);
            // The value is rounded to a multiple of the step, then clamped to the range. With step
            // 0.5, a value of 3.4999 becomes 3.5.
            double next = Math.round((current + step) / n.step()) * n.step();
            next = Math.max(n.min(), Math.min(n.max(), next));
            // Whole-number settings are stored as Integer and all others as Double.
            settings.put(p.key(), n.whole() ? (Object) (int) Math.round(next) : next);
        } else if (p instanceof AbilityParam.ChoiceParam c && col >= 1 && col - 1 < c.options().size()) {
            // Column 1 maps to option 0.
            String option = c.options().get(col - 1);
            List<String> on = new ArrayList<>(asList(value));
            // This toggles the option: remove it if present, otherwise append it. Values are
            // compared upper-cased through asList.
            if (!on.remove(option)) {
                on.add(option);
            }
            settings.put(p.key(), on);
        } else {
            return;
        }

        List<KitAbility> list = new ArrayList<>(kit.abilities());
        list.set(holder.index, new KitAbility(a.type(), settings, null));
        // Save and redraw the open screen in place instead of reopening it.
        this.kits.setAbilities(kit.id(), list);
        // current(kit) makes the redraw read the settings just saved, not the stale kit object
        // passed into the click.
        renderSettings(holder, current(kit));
    }

    private void save(final Player player,
                      final Kit kit,
                      final List<KitAbility> list,
                      final Runnable then) {
        // The list is stored right away; only the follow-up screen is deferred to a later tick.
        this.kits.setAbilities(kit.id(), list);
        this.ui.later(then);
    }

    private Kit current(final Kit kit) {
        // If the lookup finds nothing, the kit passed in is used.
        return this.kits.getAny(kit.id()).orElse(kit);
    }

    // labels

    private ItemStack typeIcon(final AbilityType type) {
        // Message keys are built from the type id, for example abilities.<id>.name and
        // abilities.<id>.description.
        return this.ui.named(type.icon(), typeName(type), this.ui.messages.getList("abilities." + type.id() + ".description"));
    }

    private Component typeName(final AbilityType type) {
        return this.ui.messages.get("abilities." + type.id() + ".name");
    }

    private Component paramName(final AbilityType type, final AbilityParam p) {
        return this.ui.messages.get("abilities." + type.id() + ".settings." + p.key());
    }

    // helpers

    private static List<String> asList(final Object value) {
        // Any non-list value, such as null or a string, gives an empty list. Entries are
        // upper-cased, so 'fire' and 'FIRE' compare equal.
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object o : list) {
                out.add(String.valueOf(o).toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static String format(final AbilityParam p, final Object value) {
        if (p instanceof AbilityParam.NumberParam) {
            // A missing or non-numeric value is shown as "?".
            return value instanceof Number n ? trim(n.doubleValue()) : "?";
        }
        List<String> on = asList(value);
        // For example, [FIRE, FIRE_TICK] shows as "Fire, Fire tick", and an empty list shows as
        // "-".
        return on.isEmpty() ? "-" : String.join(", ", on.stream().map(AbilityEditor::pretty).toList());
    }

    private static String trim(final double d) {
        // Whole values drop the fraction, so 3.0 shows as "3", while 2.5 stays "2.5".
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String pretty(final String option) {
        String s = option.toLowerCase(Locale.ROOT).replace('_', ' ');
        // For example, HOT_FLOOR becomes "Hot floor".
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

}
