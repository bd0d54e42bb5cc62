// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package io.papermc.paper.registry;

import org.bukkit.Keyed;
import org.bukkit.Registry;

/** Hands out the server's registries. */
public final class RegistryAccess {

    private static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    public <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key) {
        return key.registry();
    }
}
