/*
 * Runs an in-game kit editor through chest screens tagged with an EditorHolder, and captures kit
 * names and descriptions from chat. openMain builds the hub. Hub clicks lead to the items, delete,
 * effect and ability screens, which are opened through ui.later. The items screen maps chest slots
 * to player-inventory slots with kitSlot and guiSlot. It saves on Save, or on close unless
 * holder.done is set. Name and description text is typed in chat: onChat cancels the line and
 * passes it to the main thread, where the player's Prompt in the prompts map collects it until
 * confirm, done or cancel.
 */
package com.calritia.kit.editor;

import com.calritia.kit.Kit;
import com.calritia.kit.KitMenu;
import com.calritia.kit.Kits;
import com.calritia.message.Messages;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** The in-game kit editor: edits one kit's sections. */
public final class KitEditor implements Listener {

  /** Chat-capture flow: kept while a player is typing a name/description. */
  private enum PromptType {
    NAME,
    DESCRIPTION
  }

  /**
   * Holds one player's chat session. lines collects description lines in order, and pendingName
   * keeps the last previewed name until confirm.
   */
  private static final class Prompt {
    private final String kitId;
    private final PromptType type;
    private final List<String> lines = new ArrayList<>();
    /**
     * Stays null until a non-control line is typed, and confirm is refused while it is null.
     */
    private String pendingName;

    private Prompt(final String kitId, final PromptType type) {
      this.kitId = kitId;
      this.type = type;
    }
  }

  private static final MiniMessage MM = MiniMessage.miniMessage();
  /**
   * Reads legacy colour codes written with the ampersand character, hex colours included;
   * fromAmpersand uses it.
   */
  private static final LegacyComponentSerializer AMPERSAND =
      LegacyComponentSerializer.builder().character('&').hexColors().build();

  // The editor hub: a 27-slot chest per kit. Every feature's entry button, one layout.
  private static final int ICON = 10;
  private static final int NAME = 11;
  private static final int DESCRIPTION = 12;
  private static final int ITEMS = 13;
  private static final int EFFECTS = 14;
  private static final int ABILITIES = 15;
  private static final int TOGGLE = 16;
  private static final int DELETE = 22;

  // Control tiles on the 54-slot items screen.
  private static final int DISCARD = 45;
  /**
   * Slots 45, 49 and 53 all get -1 from kitSlot, so these tiles can't hold kit items and are
   * handled as controls instead.
   */
  private static final int INFO = 49;
  private static final int SAVE = 53;

  /**
   * Same numbers as NAME and ABILITIES, but clicks are routed by holder.screen, so these values
   * only matter on the delete screen.
   */
  private static final int CONFIRM = 11;
  private static final int CANCEL = 15;

  private final Plugin plugin;
  private final Kits kits;
  private final Messages messages;
  private final EditorUi ui;
  private final EffectEditor effects;
  private final AbilityEditor abilities;
  /**
   * A concurrent map because onChat reads it on the async chat thread while main-thread handlers
   * add and remove entries.
   */
  private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

  public KitEditor(final Plugin plugin, final Kits kits, final Messages messages) {
    this.plugin = plugin;
    this.kits = kits;
    this.messages = messages;
    // The effect and ability sub-editors share this EditorUi and Kits instance with the hub.
    this.ui = new EditorUi(plugin, messages);
    this.effects = new EffectEditor(ui, kits, this);
    this.abilities = new AbilityEditor(ui, kits, this);
  }

  public void openMain(final Player player, final String kitId) {
    // An unknown id sends kit.unknown and opens nothing.
    Kit kit = kits.getAny(kitId).orElse(null);
    if (kit == null) {
      messages.send(player, "kit.unknown", Messages.ph("kit", kitId));
      return;
    }
    // The holder stores only the screen and the kit id, so every click looks the kit up again and
    // sees its current state.
    EditorHolder holder = new EditorHolder(EditorHolder.Screen.MAIN, kit.id());
    Inventory inv =
        ui.create(holder, 27, "editor.title", Messages.ph("kit_id", kit.id()));
    ItemStack icon = KitMenu.icon(kit.icon(), kit.name(), kit.description(), null, false);
    ui.appendLore(icon, "editor.icon-hint");
    inv.setItem(ICON, icon);
    inv.setItem(
        NAME,
        ui.button(
            Material.NAME_TAG,
            "editor.name-button",
            "editor.name-hint",
            Placeholder.component("kit", kit.displayName())));
    // The description is shown expanded right on the button (multi-line, MiniMessage).
    List<Component> descLore = new ArrayList<>();
    // An empty description gets a placeholder line before the hint lines.
    if (kit.description().isEmpty()) {
      descLore.add(messages.get("editor.description-empty"));
    }
    for (String line : kit.description()) {
      // Stored lines are MiniMessage strings, which is the form fromAmpersand writes them in.
      descLore.add(MM.deserialize(line));
    }
    descLore.addAll(messages.getList("editor.description-hint"));
    inv.setItem(DESCRIPTION, ui.named(Material.WRITABLE_BOOK, messages.get("editor.description-button"), descLore));
    inv.setItem(
        ITEMS,
        ui.button(Material.CHEST, "editor.items-button", "editor.items-hint",
            Messages.ph("count", kit.items().size())));
    inv.setItem(
        EFFECTS,
        ui.button(Material.POTION, "editor.effects-button", "editor.effects-hint",
            Messages.ph("count", kit.effects().size())));
    inv.setItem(
        ABILITIES,
        ui.button(Material.BLAZE_POWDER, "editor.abilities-button", "editor.abilities-hint",
            Messages.ph("count", kit.abilities().size()),
            Messages.ph("max", kits.maxAbilities())));
    // The dye colour and label show the current state: lime when enabled, gray when disabled.
    inv.setItem(
        TOGGLE,
        ui.button(
            kit.enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
            kit.enabled() ? "editor.enabled-button" : "editor.disabled-button",
            "editor.toggle-hint"));
    inv.setItem(DELETE, ui.button(Material.BARRIER, "editor.delete-button", "editor.delete-hint"));
    player.openInventory(inv);
  }

  private void openItems(final Player player, final Kit kit) {
    EditorHolder holder = new EditorHolder(EditorHolder.Screen.ITEMS, kit.id());
    Inventory inv =
        ui.create(holder, 54, "editor.items-title", Messages.ph("kit_id", kit.id()));
    // Clear the design grid, keep the three labeled control tiles — then lay the
    // kit's items down at their exact slots.
    for (int gui = 0; gui < 54; gui++) {
      // Every slot from 0 to 40 maps to a kit slot, so the grid and equipment row are emptied and
      // only the tiles set below stay.
      if (kitSlot(gui) >= 0) {
        inv.setItem(gui, null);
      }
    }
    inv.setItem(DISCARD, ui.button(Material.RED_CONCRETE, "editor.items-discard", null));
    inv.setItem(INFO, ui.button(Material.OAK_SIGN, "editor.items-info", "editor.items-info-lore"));
    inv.setItem(SAVE, ui.button(Material.LIME_CONCRETE, "editor.items-save", null));
    List<ItemStack> loose = new ArrayList<>();
    for (Kit.KitItem entry : kit.items()) {
      if (entry.slot() != null) {
        // An item with a fixed slot goes to its mirrored chest slot. For example, kit slot 0
        // (first hotbar slot) lands at chest slot 27, kit slot 9 at 0, and kit slot 39 (helmet) at
        // 36.
        inv.setItem(guiSlot(entry.slot()), entry.item().clone());
      } else {
        loose.add(entry.item().clone());
      }
    }
    // Slot-less entries: a worn piece goes to its matching empty armor slot;
    // anything else fills the next empty grid slot, low to high.
    for (ItemStack item : loose) {
      // An armour item without a slot goes to its equipment tile. For example, a HEAD item uses
      // kit slot 39, which is chest slot 36.
      int armorGui =
          switch (item.getType().getEquipmentSlot()) {
            case HEAD -> guiSlot(39);
            case CHEST -> guiSlot(38);
            case LEGS -> guiSlot(37);
            case FEET -> guiSlot(36);
            default -> -1;
          };
      // A piece is placed there only if that tile is still empty. Otherwise it falls through to
      // the grid search.
      if (armorGui >= 0 && EditorUi.isEmpty(inv.getItem(armorGui))) {
        inv.setItem(armorGui, item);
        continue;
      }
      // The search runs in kit-slot order, so the hotbar (chest 27-35) fills before the main body
      // (chest 0-26). If all 36 are taken, the item isn't placed on the screen.
      for (int kitSlot = 0; kitSlot <= 35; kitSlot++) {
        if (EditorUi.isEmpty(inv.getItem(guiSlot(kitSlot)))) {
          inv.setItem(guiSlot(kitSlot), item);
          break;
        }
      }
    }
    player.openInventory(inv);
  }

  /** GUI slot → PlayerInventory slot for the items screen; -1 = design-only tile. */
  private static int kitSlot(final int gui) {
    // Inverse of guiSlot for chest slots 0-40. For example, chest 0 gives kit 9, chest 26 gives
    // 35, and chest 27 gives 0.
    if (gui < 27) {
      return gui + 9; // chest body rows map onto main inventory slots 9-35
    }
    if (gui < 36) {
      return gui - 27; // hotbar row
    }
    // The helmet-to-boots tiles run in reverse, so chest 36 through 39 give kit slots 39 through
    // 36. Chest slots 41-53 give -1.
    return switch (gui) {
      case 36 -> 39; // helmet
      case 37 -> 38; // chestplate
      case 38 -> 37; // leggings
      case 39 -> 36; // boots
      case 40 -> 40; // offhand
      default -> -1; // the label tiles — no item lives here
    };
  }

  /**
   * Inverse of kitSlot. For example, kit 4 gives chest 31, and kit 20 gives chest 11.
   */
  private static int guiSlot(final int kitSlot) {
    if (kitSlot <= 8) {
      return kitSlot + 27;
    }
    if (kitSlot <= 35) {
      return kitSlot - 9;
    }
    return switch (kitSlot) {
      case 36 -> 39;
      case 37 -> 38;
      case 38 -> 37;
      case 39 -> 36;
      // Kit slot 40 and any value above 39 other than 36-39 all map to chest slot 40.
      default -> 40; // 40 = offhand; anything else parks there too
    };
  }

  private void saveItems(final Player player, final EditorHolder holder) {
    // Set before anything else, so the close event caused by reopening the hub skips its own save.
    holder.done = true; // a save's close must not save a second time
    // Keyed by kit slot, so the map is ordered from the lowest slot up.
    Map<Integer, ItemStack> items = new TreeMap<>();
    // Chest slots 0-40 are exactly the range where kitSlot is not -1.
    for (int gui = 0; gui <= 40; gui++) {
      int kitSlot = kitSlot(gui);
      ItemStack item = holder.inventory.getItem(gui);
      if (kitSlot >= 0 && !EditorUi.isEmpty(item)) {
        // Cloned so that later changes to the screen's stacks don't reach the stored copies.
        items.put(kitSlot, item.clone());
      }
    }
    // If the kit is gone, nothing is stored and no message is sent.
    if (kits.getAny(holder.kitId).isEmpty()) {
      return; // the kit was deleted underneath an open editor
    }
    kits.setItems(holder.kitId, items);
    messages.send(player, "editor.items-saved", Messages.ph("count", items.size()),
        Messages.ph("kit_id", holder.kitId));
  }

  private void openDelete(final Player player, final Kit kit) {
    EditorHolder holder = new EditorHolder(EditorHolder.Screen.DELETE, kit.id());
    Inventory inv =
        ui.create(holder, 27, "editor.delete-title", Messages.ph("kit_id", kit.id()));
    inv.setItem(
        CONFIRM,
        ui.button(Material.RED_CONCRETE, "editor.delete-confirm", null, Messages.ph("kit_id", kit.id())));
    inv.setItem(CANCEL, ui.button(Material.LIME_CONCRETE, "editor.delete-cancel", null));
    player.openInventory(inv);
  }

  // -- clicks ----------------------------------------------------------------

  @EventHandler
  public void onClick(final InventoryClickEvent event) {
    // Only inventories whose top holder is an EditorHolder are handled. All others are left alone.
    if (!(event.getView().getTopInventory().getHolder(false) instanceof EditorHolder holder)) {
      return;
    }
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    // Separates clicks in the chest from clicks in the player's own inventory below it.
    boolean inTop = event.getClickedInventory() == event.getView().getTopInventory();

    // On the items screen the kit's items can be moved freely, design tiles stay
    // locked, and COLLECT_TO_CURSOR (double-click) is blocked.
    if (holder.screen == EditorHolder.Screen.ITEMS) {
      // Double-click collect gathers matching stacks across the whole view, including the locked
      // tiles, so it is stopped here.
      if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
        event.setCancelled(true);
      }
      // Clicks on kit slots or in the player's inventory stay uncancelled, so items move freely.
      // Only the design tiles are locked and act as buttons.
      if (inTop && kitSlot(event.getSlot()) < 0) {
        event.setCancelled(true);
        if (event.getSlot() == SAVE) {
          saveItems(player, holder);
          // The hub is reopened through ui.later, not inside this click handler.
          ui.later(() -> openMain(player, holder.kitId));
        } else if (event.getSlot() == DISCARD) {
          // Discard marks the holder as done without calling saveItems, so the kit keeps what it
          // had.
          holder.done = true; // close must not save
          messages.send(player, "editor.items-discarded");
          ui.later(() -> openMain(player, holder.kitId));
        }
      }
      return;
    }

    // Every other screen is fully locked; in the player's own inventory only shift-clicks and
    // double-click collect are, so nothing is pushed into a menu while a plain click still picks up
    // an item for the icon button.
    event.setCancelled(inTop || event.getClick().isShiftClick()
        || event.getAction() == InventoryAction.COLLECT_TO_CURSOR);
    if (!inTop) {
      return;
    }
    // Looked up again on each click, so a kit deleted while the screen was open closes the editor.
    Kit kit = kits.getAny(holder.kitId).orElse(null);
    if (kit == null) {
      player.closeInventory();
      messages.send(player, "kit.unknown", Messages.ph("kit", holder.kitId));
      return;
    }
    int slot = event.getSlot();
    switch (holder.screen) {
      // The cursor is passed because the icon is set from whatever the player is holding on it.
      case MAIN -> mainClick(player, kit, slot, event.getCursor());
      case EFFECTS, EFFECT_PICK -> effects.click(player, holder, kit, slot, event.getClick());
      case ABILITIES, ABILITY_PICK, ABILITY_SETTINGS ->
          abilities.click(player, holder, kit, slot, event.getClick());
      case DELETE -> deleteClick(player, kit, slot);
      // ITEMS has already returned above, so any screen reaching this line is ignored.
      default -> {}
    }
  }

  private void mainClick(
      final Player player, final Kit kit, final int slot, final ItemStack cursor) {
    switch (slot) {
      case ICON -> {
        // With nothing on the cursor, the player is told how to set an icon instead.
        if (EditorUi.isEmpty(cursor)) {
          messages.send(player, "editor.icon-how");
          return;
        }
        // The click was cancelled, so the cursor item stays with the player; the kit receives the
        // stack.
        kits.setIcon(kit.id(), cursor);
        messages.send(player, "editor.icon-set");
        ui.later(() -> openMain(player, kit.id()));
      }
      case NAME -> startPrompt(player, kit, PromptType.NAME);
      case DESCRIPTION -> startPrompt(player, kit, PromptType.DESCRIPTION);
      case TOGGLE -> {
        // kit is the snapshot read before this change, so kit.enabled() still holds the old value:
        // an enabled kit gets the now-disabled message.
        kits.setEnabled(kit.id(), !kit.enabled());
        messages.send(player, kit.enabled() ? "editor.now-disabled" : "editor.now-enabled",
            Messages.ph("kit_id", kit.id()));
        ui.later(() -> openMain(player, kit.id()));
      }
      // These screens are built from the snapshot read for this click.
      case ITEMS -> ui.later(() -> openItems(player, kit));
      case EFFECTS -> ui.later(() -> effects.open(player, kit));
      case ABILITIES -> ui.later(() -> abilities.open(player, kit));
      case DELETE -> ui.later(() -> openDelete(player, kit));
      default -> {}
    }
  }

  private void deleteClick(final Player player, final Kit kit, final int slot) {
    // Confirm deletes the kit and closes without reopening anything. Clicks other than CONFIRM and
    // CANCEL do nothing.
    if (slot == CONFIRM) {
      kits.delete(kit.id());
      player.closeInventory();
      messages.send(player, "editor.deleted", Messages.ph("kit_id", kit.id()));
    } else if (slot == CANCEL) {
      ui.later(() -> openMain(player, kit.id()));
    }
  }

  @EventHandler
  public void onDrag(final InventoryDragEvent event) {
    if (!(event.getView().getTopInventory().getHolder(false) instanceof EditorHolder holder)) {
      return;
    }
    // Raw slots below the top size belong to the chest. Higher raw slots are the player's
    // inventory and never lock a drag.
    int topSize = event.getView().getTopInventory().getSize();
    for (int raw : event.getRawSlots()) {
      // Design-only tiles and every menu but ITEMS stay locked against painting.
      boolean locked =
          raw < topSize && (holder.screen != EditorHolder.Screen.ITEMS || kitSlot(raw) < 0);
      if (locked) {
        event.setCancelled(true);
        return;
      }
    }
  }

  @EventHandler
  public void onClose(final InventoryCloseEvent event) {
    // Only an items screen that hasn't already been saved or discarded goes on.
    if (!(event.getInventory().getHolder(false) instanceof EditorHolder holder)
        || holder.screen != EditorHolder.Screen.ITEMS
        || holder.done) {
      return;
    }
    // Closing the items screen without Save or Discard saves the items.
    if (event.getPlayer() instanceof Player player) {
      saveItems(player, holder);
    }
  }

  // -- chat capture: name & description ---------------------------------------

  private void startPrompt(final Player player, final Kit kit, final PromptType type) {
    // Replaces any earlier prompt for this player, so only the newest session receives lines.
    prompts.put(player.getUniqueId(), new Prompt(kit.id(), type));
    // The inventory is closed so the player can type in chat.
    player.closeInventory();
    messages.send(player, type == PromptType.NAME ? "editor.name-prompt" : "editor.description-prompt");
  }

  /**
   * Lowest priority runs this before other chat listeners, so a captured line is cancelled early.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public void onChat(final AsyncChatEvent event) {
    Player player = event.getPlayer();
    Prompt prompt = prompts.get(player.getUniqueId());
    if (prompt == null) {
      return;
    }
    // The line is captured for the prompt, not broadcast.
    event.setCancelled(true);
    // Formatting is stripped and the text trimmed, so colour codes arrive as typed characters for
    // fromAmpersand.
    String text = PlainTextComponentSerializer.plainText().serialize(event.originalMessage()).trim();
    // The Prompt is captured now, and the handling runs as a main-thread task.
    Bukkit.getScheduler().runTask(plugin, () -> handlePrompt(player, prompt, text));
  }

  private void handlePrompt(final Player player, final Prompt prompt, final String text) {
    // An identity check: if the prompt was replaced or removed between the chat line and this
    // task, or the player left, the line is dropped.
    if (prompts.get(player.getUniqueId()) != prompt || !player.isOnline()) {
      return;
    }
    if (kits.getAny(prompt.kitId).isEmpty()) {
      prompts.remove(player.getUniqueId());
      messages.send(player, "kit.unknown", Messages.ph("kit", prompt.kitId));
      return;
    }
    // Control words match after trimming and lower-casing, so " Cancel " counts as cancel.
    String word = text.toLowerCase(Locale.ROOT);
    if (word.equals("cancel")) {
      prompts.remove(player.getUniqueId());
      messages.send(player, "editor.prompt-cancelled");
      openMain(player, prompt.kitId);
      return;
    }
    if (prompt.type == PromptType.NAME) {
      // Confirm before any name was typed just repeats the prompt.
      if (word.equals("confirm")) {
        if (prompt.pendingName == null) {
          messages.send(player, "editor.name-prompt");
          return;
        }
        prompts.remove(player.getUniqueId());
        kits.setName(prompt.kitId, prompt.pendingName);
        messages.send(player, "editor.name-set",
            Placeholder.component("kit", MM.deserialize(prompt.pendingName)));
        openMain(player, prompt.kitId);
      } else {
        // Each new line overwrites the pending name, so the last one previewed is what confirm
        // stores. Any other word, "done" included, counts as a name.
        prompt.pendingName = fromAmpersand(text);
        messages.send(player, "editor.name-preview",
            Placeholder.component("preview", MM.deserialize(prompt.pendingName)));
      }
      return;
    }
    // DESCRIPTION: every chat line appends; done/undo/- are the control words.
    switch (word) {
      case "done" -> {
        prompts.remove(player.getUniqueId());
        kits.setDescription(prompt.kitId, prompt.lines);
        messages.send(player, "editor.description-set", Messages.ph("count", prompt.lines.size()));
        openMain(player, prompt.kitId);
      }
      case "undo" -> {
        if (!prompt.lines.isEmpty()) {
          // Undo on an empty list changes nothing and just shows the preview again.
          prompt.lines.removeLast();
        }
        showDescriptionPreview(player, prompt);
      }
      case "-" -> {
        // Stored as an empty string, which deserializes to a blank lore line.
        prompt.lines.add(""); // a blank line
        showDescriptionPreview(player, prompt);
      }
      default -> {
        prompt.lines.add(fromAmpersand(text));
        showDescriptionPreview(player, prompt);
      }
    }
  }

  private void showDescriptionPreview(final Player player, final Prompt prompt) {
    messages.send(player, "editor.description-preview", Messages.ph("count", prompt.lines.size()));
    for (String line : prompt.lines) {
      messages.send(player, "editor.description-line",
          Placeholder.component("line", MM.deserialize(line)));
    }
  }

  /** Converts {@code &}-coded text to a MiniMessage string. */
  private static String fromAmpersand(final String typed) {
    // For example, "&cHi" is read as red text and written back as a MiniMessage string.
    return MM.serialize(AMPERSAND.deserialize(typed));
  }

  @EventHandler
  public void onQuit(final PlayerQuitEvent event) {
    // Removing the prompt also makes handlePrompt's identity check drop any line still queued for
    // this player.
    prompts.remove(event.getPlayer().getUniqueId());
  }
}
