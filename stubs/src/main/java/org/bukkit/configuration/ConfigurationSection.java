// Part of the stand-in for the Paper server: only what CalriTia calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * A node of a configuration tree: keys in insertion order, each holding a plain value (string, number, boolean, list,
 * serializable object) or a child section. Paths are dotted ("a.b.c"). A missing value is looked up in the root's
 * defaults at the same full path. Comments above and beside a key are kept per key; a null line means a blank line.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** root null means this section is itself the root (a MemoryConfiguration). */
    ConfigurationSection(MemoryConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private MemoryConfiguration root() {
        return root == null ? (MemoryConfiguration) this : root;
    }

    /** The section directly holding the last key of path, or null; with create, missing or plain parents become sections. */
    private ConfigurationSection holder(String path, boolean create) {
        ConfigurationSection section = this;
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object next = section.values.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (!create) {
                    return null;
                }
                next = section.child(key);
            }
            section = (ConfigurationSection) next;
        }
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private ConfigurationSection child(String key) {
        ConfigurationSection child = new ConfigurationSection(root(), fullPath.isEmpty() ? key : fullPath + "." + key);
        values.put(key, child);
        return child;
    }

    private Object own(String path) {
        ConfigurationSection holder = holder(path, false);
        return holder == null ? null : holder.values.get(leaf(path));
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** This section's own values (defaults not included); deep adds every nested path after its section. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        collect(out, "", deep);
        return out;
    }

    private void collect(Map<String, Object> out, String prefix, boolean deep) {
        values.forEach((key, value) -> {
            out.put(prefix + key, value);
            if (deep && value instanceof ConfigurationSection section) {
                section.collect(out, prefix + key + ".", true);
            }
        });
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? own(path) : get(path)) != null;
    }

    /** The value at path, else the root defaults' value at the same full path, else null. */
    public Object get(String path) {
        Object value = own(path);
        MemoryConfiguration defaults = root().defaults;
        if (value == null && defaults != null) {
            value = defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
        }
        return value;
    }

    /** null removes the key and its comments; a Map or section value becomes a new section holding its entries. */
    public void set(String path, Object value) {
        if (value == null) {
            ConfigurationSection holder = holder(path, false);
            if (holder != null) {
                String key = leaf(path);
                holder.values.remove(key);
                holder.comments.remove(key);
                holder.inlineComments.remove(key);
            }
        } else if (value instanceof ConfigurationSection section) {
            createSection(path, section.getValues(false));
        } else if (value instanceof Map<?, ?> map) {
            createSection(path, map);
        } else {
            holder(path, true).values.put(leaf(path), value);
        }
    }

    /** A new empty section at path, replacing whatever was there. */
    public ConfigurationSection createSection(String path) {
        return holder(path, true).child(leaf(path));
    }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        map.forEach((key, value) -> section.set(String.valueOf(key), value));
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Strings as they are, numbers and booleans as their text; anything else gives def. */
    public String getString(String path, String def) {
        Object value = get(path);
        return isScalar(value) ? value.toString() : def;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    private List<?> listOrEmpty(String path) {
        return getList(path, List.of());
    }

    /** The scalar entries of the list as text; empty when path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object entry : listOrEmpty(path)) {
            if (isScalar(entry)) {
                out.add(entry.toString());
            }
        }
        return out;
    }

    /** Numbers and numeric strings of the list as ints; empty when path holds no list. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object entry : listOrEmpty(path)) {
            if (entry instanceof Number n) {
                out.add(n.intValue());
            } else if (entry instanceof String s) {
                try {
                    out.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: skipped
                }
            }
        }
        return out;
    }

    /** The map entries of the list; empty when path holds no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object entry : listOrEmpty(path)) {
            if (entry instanceof Map<?, ?> map) {
                out.add(map);
            }
        }
        return out;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    /** The comment lines above the key (without '#'), empty if none. */
    public List<String> getComments(String path) {
        return notes(path, false);
    }

    /** The comment beside the key's value, empty if none. */
    public List<String> getInlineComments(String path) {
        return notes(path, true);
    }

    /** Sets the lines above an existing key; null or empty removes them. */
    public void setComments(String path, List<String> lines) {
        setNotes(path, lines, false);
    }

    public void setInlineComments(String path, List<String> lines) {
        setNotes(path, lines, true);
    }

    private List<String> notes(String path, boolean inline) {
        ConfigurationSection holder = holder(path, false);
        List<String> lines = holder == null ? null : (inline ? holder.inlineComments : holder.comments).get(leaf(path));
        return lines == null ? List.of() : Collections.unmodifiableList(lines);
    }

    private void setNotes(String path, List<String> lines, boolean inline) {
        ConfigurationSection holder = holder(path, false);
        String key = leaf(path);
        if (holder == null || !holder.values.containsKey(key)) {
            return;
        }
        Map<String, List<String>> target = inline ? holder.inlineComments : holder.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(key);
        } else {
            target.put(key, new ArrayList<>(lines));
        }
    }
}
