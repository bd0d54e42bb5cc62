// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values by their key, in registration order. */
public interface Registry<T extends Keyed> extends Iterable<T> {

    T get(NamespacedKey key);

    /** The stand-in's registry over a fixed list of values. */
    final class Simple<T extends Keyed> implements Registry<T> {

        private final Map<NamespacedKey, T> values = new LinkedHashMap<>();

        public Simple(List<T> values) {
            values.forEach(value -> this.values.put(value.getKey(), value));
        }

        @Override
        public T get(NamespacedKey key) {
            return values.get(key);
        }

        @Override
        public Iterator<T> iterator() {
            return values.values().iterator();
        }
    }
}
