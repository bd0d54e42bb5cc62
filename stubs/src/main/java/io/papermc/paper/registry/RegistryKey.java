// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.registry;

import java.util.Arrays;
import java.util.function.Supplier;

import org.bukkit.Keyed;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

/** Names one of the server's registries. */
public final class RegistryKey<T extends Keyed> {

    public static final RegistryKey<PotionEffectType> MOB_EFFECT =
            new RegistryKey<>(() -> new Registry.Simple<>(PotionEffectType.values()));
    public static final RegistryKey<Enchantment> ENCHANTMENT =
            new RegistryKey<>(() -> new Registry.Simple<>(Enchantment.values()));
    public static final RegistryKey<PotionType> POTION =
            new RegistryKey<>(() -> new Registry.Simple<>(Arrays.asList(PotionType.values())));

    private final Supplier<Registry<T>> registry;

    private RegistryKey(Supplier<Registry<T>> registry) {
        this.registry = registry;
    }

    Registry<T> registry() {
        return registry.get();
    }
}
