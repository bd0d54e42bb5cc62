// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.EquipmentSlot;

/**
 * The materials that the plugin, the bundled files and the tests name, and the common ones beside
 * them. What each one is (item, block, solid, air, stack size, slot) follows from its kind and name.
 */
public enum Material {
    AIR(Kind.AIR),
    CAVE_AIR(Kind.AIR),
    VOID_AIR(Kind.AIR),
    STONE(Kind.SOLID),
    COBBLESTONE(Kind.SOLID),
    DIRT(Kind.SOLID),
    GRASS_BLOCK(Kind.SOLID),
    SAND(Kind.SOLID),
    SANDSTONE(Kind.SOLID),
    CUT_SANDSTONE(Kind.SOLID),
    SMOOTH_SANDSTONE(Kind.SOLID),
    CHISELED_SANDSTONE(Kind.SOLID),
    RED_SANDSTONE(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    OAK_PLANKS(Kind.SOLID),
    OAK_LOG(Kind.SOLID),
    GLASS(Kind.SOLID),
    TERRACOTTA(Kind.SOLID),
    OBSIDIAN(Kind.SOLID),
    ANVIL(Kind.SOLID),
    CHEST(Kind.SOLID),
    BREWING_STAND(Kind.SOLID),
    BARRIER(Kind.SOLID),
    IRON_BLOCK(Kind.SOLID),
    GOLD_BLOCK(Kind.SOLID),
    DIAMOND_BLOCK(Kind.SOLID),
    TNT(Kind.SOLID),
    CRAFTING_TABLE(Kind.SOLID),
    FURNACE(Kind.SOLID),
    ENCHANTING_TABLE(Kind.SOLID),
    OAK_DOOR(Kind.SOLID),
    RED_BED(Kind.SOLID),
    COBWEB(Kind.SOLID),
    WHITE_WOOL(Kind.SOLID),
    ORANGE_WOOL(Kind.SOLID),
    MAGENTA_WOOL(Kind.SOLID),
    LIGHT_BLUE_WOOL(Kind.SOLID),
    YELLOW_WOOL(Kind.SOLID),
    LIME_WOOL(Kind.SOLID),
    PINK_WOOL(Kind.SOLID),
    GRAY_WOOL(Kind.SOLID),
    LIGHT_GRAY_WOOL(Kind.SOLID),
    CYAN_WOOL(Kind.SOLID),
    PURPLE_WOOL(Kind.SOLID),
    BLUE_WOOL(Kind.SOLID),
    BROWN_WOOL(Kind.SOLID),
    GREEN_WOOL(Kind.SOLID),
    RED_WOOL(Kind.SOLID),
    BLACK_WOOL(Kind.SOLID),
    WHITE_CONCRETE(Kind.SOLID),
    ORANGE_CONCRETE(Kind.SOLID),
    MAGENTA_CONCRETE(Kind.SOLID),
    LIGHT_BLUE_CONCRETE(Kind.SOLID),
    YELLOW_CONCRETE(Kind.SOLID),
    LIME_CONCRETE(Kind.SOLID),
    PINK_CONCRETE(Kind.SOLID),
    GRAY_CONCRETE(Kind.SOLID),
    LIGHT_GRAY_CONCRETE(Kind.SOLID),
    CYAN_CONCRETE(Kind.SOLID),
    PURPLE_CONCRETE(Kind.SOLID),
    BLUE_CONCRETE(Kind.SOLID),
    BROWN_CONCRETE(Kind.SOLID),
    GREEN_CONCRETE(Kind.SOLID),
    RED_CONCRETE(Kind.SOLID),
    BLACK_CONCRETE(Kind.SOLID),
    WHITE_STAINED_GLASS_PANE(Kind.SOLID),
    ORANGE_STAINED_GLASS_PANE(Kind.SOLID),
    MAGENTA_STAINED_GLASS_PANE(Kind.SOLID),
    LIGHT_BLUE_STAINED_GLASS_PANE(Kind.SOLID),
    YELLOW_STAINED_GLASS_PANE(Kind.SOLID),
    LIME_STAINED_GLASS_PANE(Kind.SOLID),
    PINK_STAINED_GLASS_PANE(Kind.SOLID),
    GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    LIGHT_GRAY_STAINED_GLASS_PANE(Kind.SOLID),
    CYAN_STAINED_GLASS_PANE(Kind.SOLID),
    PURPLE_STAINED_GLASS_PANE(Kind.SOLID),
    BLUE_STAINED_GLASS_PANE(Kind.SOLID),
    BROWN_STAINED_GLASS_PANE(Kind.SOLID),
    GREEN_STAINED_GLASS_PANE(Kind.SOLID),
    RED_STAINED_GLASS_PANE(Kind.SOLID),
    BLACK_STAINED_GLASS_PANE(Kind.SOLID),
    WATER(Kind.BLOCK),
    LAVA(Kind.BLOCK),
    SHORT_GRASS(Kind.BLOCK),
    TORCH(Kind.BLOCK),
    OAK_SIGN(Kind.BLOCK),
    OAK_BUTTON(Kind.BLOCK),
    LEVER(Kind.BLOCK),
    ARROW(Kind.ITEM),
    SPECTRAL_ARROW(Kind.ITEM),
    TIPPED_ARROW(Kind.ITEM),
    BOW(Kind.ITEM),
    CROSSBOW(Kind.ITEM),
    TRIDENT(Kind.ITEM),
    SHIELD(Kind.ITEM),
    FISHING_ROD(Kind.ITEM),
    SNOWBALL(Kind.ITEM),
    EGG(Kind.ITEM),
    ENDER_PEARL(Kind.ITEM),
    ENDER_EYE(Kind.ITEM),
    BLAZE_POWDER(Kind.ITEM),
    BLAZE_ROD(Kind.ITEM),
    FEATHER(Kind.ITEM),
    GLASS_BOTTLE(Kind.ITEM),
    POTION(Kind.ITEM),
    SPLASH_POTION(Kind.ITEM),
    LINGERING_POTION(Kind.ITEM),
    ENCHANTED_BOOK(Kind.ITEM),
    BOOK(Kind.ITEM),
    WRITABLE_BOOK(Kind.ITEM),
    PAPER(Kind.ITEM),
    NAME_TAG(Kind.ITEM),
    NETHER_STAR(Kind.ITEM),
    FIREWORK_ROCKET(Kind.ITEM),
    FLINT_AND_STEEL(Kind.ITEM),
    WATER_BUCKET(Kind.ITEM),
    LAVA_BUCKET(Kind.ITEM),
    BUCKET(Kind.ITEM),
    STICK(Kind.ITEM),
    STRING(Kind.ITEM),
    COMPASS(Kind.ITEM),
    CLOCK(Kind.ITEM),
    APPLE(Kind.ITEM),
    GOLDEN_APPLE(Kind.ITEM),
    ENCHANTED_GOLDEN_APPLE(Kind.ITEM),
    BREAD(Kind.ITEM),
    COOKED_BEEF(Kind.ITEM),
    COOKED_CHICKEN(Kind.ITEM),
    COOKED_PORKCHOP(Kind.ITEM),
    CARROT(Kind.ITEM),
    GOLDEN_CARROT(Kind.ITEM),
    BAKED_POTATO(Kind.ITEM),
    COAL(Kind.ITEM),
    IRON_INGOT(Kind.ITEM),
    GOLD_INGOT(Kind.ITEM),
    DIAMOND(Kind.ITEM),
    EMERALD(Kind.ITEM),
    EXPERIENCE_BOTTLE(Kind.ITEM),
    TOTEM_OF_UNDYING(Kind.ITEM),
    ELYTRA(Kind.ITEM),
    WHITE_DYE(Kind.ITEM),
    ORANGE_DYE(Kind.ITEM),
    MAGENTA_DYE(Kind.ITEM),
    LIGHT_BLUE_DYE(Kind.ITEM),
    YELLOW_DYE(Kind.ITEM),
    LIME_DYE(Kind.ITEM),
    PINK_DYE(Kind.ITEM),
    GRAY_DYE(Kind.ITEM),
    LIGHT_GRAY_DYE(Kind.ITEM),
    CYAN_DYE(Kind.ITEM),
    PURPLE_DYE(Kind.ITEM),
    BLUE_DYE(Kind.ITEM),
    BROWN_DYE(Kind.ITEM),
    GREEN_DYE(Kind.ITEM),
    RED_DYE(Kind.ITEM),
    BLACK_DYE(Kind.ITEM),
    WOODEN_SWORD(Kind.ITEM),
    WOODEN_AXE(Kind.ITEM),
    WOODEN_PICKAXE(Kind.ITEM),
    WOODEN_SHOVEL(Kind.ITEM),
    WOODEN_HOE(Kind.ITEM),
    STONE_SWORD(Kind.ITEM),
    STONE_AXE(Kind.ITEM),
    STONE_PICKAXE(Kind.ITEM),
    STONE_SHOVEL(Kind.ITEM),
    STONE_HOE(Kind.ITEM),
    IRON_SWORD(Kind.ITEM),
    IRON_AXE(Kind.ITEM),
    IRON_PICKAXE(Kind.ITEM),
    IRON_SHOVEL(Kind.ITEM),
    IRON_HOE(Kind.ITEM),
    GOLDEN_SWORD(Kind.ITEM),
    GOLDEN_AXE(Kind.ITEM),
    GOLDEN_PICKAXE(Kind.ITEM),
    GOLDEN_SHOVEL(Kind.ITEM),
    GOLDEN_HOE(Kind.ITEM),
    DIAMOND_SWORD(Kind.ITEM),
    DIAMOND_AXE(Kind.ITEM),
    DIAMOND_PICKAXE(Kind.ITEM),
    DIAMOND_SHOVEL(Kind.ITEM),
    DIAMOND_HOE(Kind.ITEM),
    NETHERITE_SWORD(Kind.ITEM),
    NETHERITE_AXE(Kind.ITEM),
    NETHERITE_PICKAXE(Kind.ITEM),
    NETHERITE_SHOVEL(Kind.ITEM),
    NETHERITE_HOE(Kind.ITEM),
    LEATHER_HELMET(Kind.ITEM),
    LEATHER_CHESTPLATE(Kind.ITEM),
    LEATHER_LEGGINGS(Kind.ITEM),
    LEATHER_BOOTS(Kind.ITEM),
    CHAINMAIL_HELMET(Kind.ITEM),
    CHAINMAIL_CHESTPLATE(Kind.ITEM),
    CHAINMAIL_LEGGINGS(Kind.ITEM),
    CHAINMAIL_BOOTS(Kind.ITEM),
    IRON_HELMET(Kind.ITEM),
    IRON_CHESTPLATE(Kind.ITEM),
    IRON_LEGGINGS(Kind.ITEM),
    IRON_BOOTS(Kind.ITEM),
    GOLDEN_HELMET(Kind.ITEM),
    GOLDEN_CHESTPLATE(Kind.ITEM),
    GOLDEN_LEGGINGS(Kind.ITEM),
    GOLDEN_BOOTS(Kind.ITEM),
    DIAMOND_HELMET(Kind.ITEM),
    DIAMOND_CHESTPLATE(Kind.ITEM),
    DIAMOND_LEGGINGS(Kind.ITEM),
    DIAMOND_BOOTS(Kind.ITEM),
    NETHERITE_HELMET(Kind.ITEM),
    NETHERITE_CHESTPLATE(Kind.ITEM),
    NETHERITE_LEGGINGS(Kind.ITEM),
    NETHERITE_BOOTS(Kind.ITEM),
    TURTLE_HELMET(Kind.ITEM);

    private enum Kind { AIR, SOLID, BLOCK, ITEM }

    private final Kind kind;

    Material(Kind kind) {
        this.kind = kind;
    }

    /** The material for a name such as "diamond_sword", "DIAMOND_SWORD" or "minecraft:diamond_sword", or null. */
    public static Material matchMaterial(String name) {
        // Bukkit's matchMaterial turns each run of whitespace into one underscore and drops other
        // non-word characters, but here only single spaces become underscores, so "diamond  sword"
        // or "diamond_sword!" gives null.
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isItem() {
        return this != CAVE_AIR && this != VOID_AIR && this != WATER && this != LAVA;
    }

    public int getMaxStackSize() {
        if (isAir()) {
            return 0;
        }
        String name = name();
        if (getEquipmentSlot() != EquipmentSlot.HAND || name.endsWith("_SWORD") || name.endsWith("_AXE")
                || name.endsWith("_PICKAXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || name.endsWith("POTION") || name.endsWith("_BUCKET") || name.endsWith("BOW")
                || name.endsWith("_BED") || this == TRIDENT || this == FISHING_ROD || this == FLINT_AND_STEEL
                || this == ENCHANTED_BOOK || this == WRITABLE_BOOK || this == TOTEM_OF_UNDYING) {
            return 1;
        }
        if (this == ENDER_PEARL || this == SNOWBALL || this == EGG || this == OAK_SIGN || this == BUCKET) {
            return 16;
        }
        return 64;
    }

    /** Where the item is worn: armor by its name, a shield in the off hand, anything else in the hand. */
    public EquipmentSlot getEquipmentSlot() {
        String name = name();
        if (name.endsWith("_HELMET")) {
            return EquipmentSlot.HEAD;
        }
        if (name.endsWith("_CHESTPLATE") || this == ELYTRA) {
            return EquipmentSlot.CHEST;
        }
        if (name.endsWith("_LEGGINGS")) {
            return EquipmentSlot.LEGS;
        }
        if (name.endsWith("_BOOTS")) {
            return EquipmentSlot.FEET;
        }
        return this == SHIELD ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
    }

    public BlockData createBlockData() {
        if (!isBlock()) {
            throw new IllegalArgumentException(this + " is not a block");
        }
        return new BlockData(this);
    }
}
