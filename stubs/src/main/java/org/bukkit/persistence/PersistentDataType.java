// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.persistence;

/** The type of a value kept in an item's persistent data. */
public record PersistentDataType<P, C>(Class<C> getComplexType) {

    public static final PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>(Boolean.class);
    public static final PersistentDataType<String, String> STRING = new PersistentDataType<>(String.class);
}
