// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.damage;

/** Where damage comes from. */
public record DamageSource(DamageType getDamageType) {

    public static Builder builder(DamageType type) {
        return new Builder(type);
    }

    public record Builder(DamageType type) {

        public DamageSource build() {
            return new DamageSource(type);
        }
    }
}
