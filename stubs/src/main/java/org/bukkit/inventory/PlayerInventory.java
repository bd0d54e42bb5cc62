// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** 41 slots: 0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off-hand. */
public class PlayerInventory extends Inventory {

    private final Player player;
    private int held;

    public PlayerInventory(Player player) {
        super(null, 41, Component.text("Inventory"));
        this.player = player;
    }

    @Override
    public Player getHolder() {
        return player;
    }

    @Override
    public Player getHolder(boolean useSnapshot) {
        return player;
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            // A null array clears all four armor slots, and an array longer than four is cut to
            // its first four here, where Bukkit throws IllegalArgumentException for more than
            // four.
            setItem(36 + i, armor != null && i < armor.length ? armor[i] : null);
        }
    }

    /** The armor slot that an equipment slot names, or -1. */
    public static int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
            case HAND -> -1;
        };
    }

    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = slot == EquipmentSlot.HAND ? getItemInMainHand() : getItem(slotOf(slot));
        return item == null ? ItemStack.empty() : item;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slot == EquipmentSlot.HAND ? held : slotOf(slot), item);
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(held);
        return item == null ? ItemStack.empty() : item;
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? ItemStack.empty() : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(40, item);
    }

    public int getHeldItemSlot() {
        return held;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        held = slot;
    }
}
