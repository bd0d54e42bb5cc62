// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.attribute;

/** An attribute's value; the stand-in has no modifiers, so the value is the base. */
public class AttributeInstance {

    private double base;

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double base) {
        this.base = base;
    }

    public double getValue() {
        return base;
    }
}
