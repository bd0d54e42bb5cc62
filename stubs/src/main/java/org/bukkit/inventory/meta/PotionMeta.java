// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.Color;
import org.bukkit.potion.PotionType;

/** The meta of potions and tipped arrows: colour and base potion type. */
public class PotionMeta extends ItemMeta {

    private Color color;
    private PotionType basePotionType;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType type) {
        this.basePotionType = type;
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (color != null) {
            map.put("color", color.asRGB());
        }
        if (basePotionType != null) {
            map.put("potion", basePotionType.getKey().toString());
        }
        return map;
    }

    @Override
    public void deserialize(Map<?, ?> map) {
        super.deserialize(map);
        color = map.get("color") instanceof Number rgb ? Color.fromRGB(rgb.intValue()) : null;
        basePotionType = map.get("potion") == null ? null
                : find(java.util.Arrays.asList(PotionType.values()), map.get("potion"));
    }
}
