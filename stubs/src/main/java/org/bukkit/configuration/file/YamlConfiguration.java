// Part of the stand-in for the Paper server: only what CalriTia calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration stored as YAML (block style, 2-space indent). Nested maps become sections, maps with a "==" key become
 * the serializable objects they describe, and comments above and beside keys are read and written back.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    /** Output settings. */
    public static final class Options {
        /**
         * Only the width can be set here; Paper's options also carry the indent, the header and
         * whether comments are parsed.
         */
        private int width = 80;

        /** The line width at which saving wraps long values. */
        public Options width(int width) {
            this.width = width;
            return this;
        }
    }

    private final Options options = new Options();
    /** Comments after the last key of the file. */
    private List<CommentLine> footer = List.of();

    public Options options() {
        return options;
    }

    /** The file's configuration; a missing file gives an empty one, an unreadable one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                LOG.log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.log(Level.SEVERE, "Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    /** Exposes node construction, so scalars get SnakeYAML's safe types (Integer, Double, Boolean, String...). */
    private static final class Constructor extends SafeConstructor {
        Constructor(LoaderOptions options) {
            super(options);
        }

        Object build(Node node) {
            return constructObject(node);
        }
    }

    private DumperOptions dumperOptions() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The indent is always 2 here, whereas Paper takes it from the configuration's options.
        dump.setIndent(2);
        dump.setWidth(options.width);
        // Comments are always kept when saving, whereas Paper follows the parse-comments option.
        dump.setProcessComments(true);
        return dump;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        footer = List.of();
        LoaderOptions load = new LoaderOptions();
        // Comments are always read on load here, even where Paper's parse-comments option would
        // turn them off.
        load.setProcessComments(true);
        Constructor constructor = new Constructor(load);
        try {
            DumperOptions dump = dumperOptions();
            Node node = new Yaml(constructor, new Representer(dump), dump, load).compose(new StringReader(contents));
            if (node == null) {
                return;
            }
            if (!(node instanceof MappingNode mapping)) {
                throw new InvalidConfigurationException("the top level is not a map of keys", null);
            }
            read(this, mapping, constructor);
            footer = mapping.getEndComments() == null ? List.of() : mapping.getEndComments();
        } catch (YAMLException | IllegalArgumentException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
    }

    private static void read(ConfigurationSection section, MappingNode mapping, Constructor constructor) {
        for (NodeTuple tuple : mapping.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            String key = String.valueOf(constructor.build(keyNode));
            if (valueNode instanceof MappingNode map && !describesObject(map)) {
                read(section.createSection(key), map, constructor);
            } else {
                section.set(key, revive(constructor.build(valueNode)));
            }
            section.setComments(key, text(keyNode.getBlockComments()));
            List<CommentLine> inline = valueNode.getInLineComments();
            section.setInlineComments(key, text(inline == null || inline.isEmpty() ? keyNode.getInLineComments() : inline));
        }
    }

    private static boolean describesObject(MappingNode map) {
        return map.getValue().stream().anyMatch(t -> t.getKeyNode() instanceof ScalarNode s
                && s.getValue().equals(ConfigurationSerialization.SERIALIZED_TYPE_KEY));
    }

    /** Loaded values with string keys in their maps, and maps naming a "==" type turned into that object. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), revive(v)));
            return out.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY)
                    ? ConfigurationSerialization.deserializeObject(out) : out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            list.forEach(v -> out.add(revive(v)));
            return out;
        }
        return value;
    }

    /** Comment lines without '#' and one leading space; a blank line becomes null. */
    private static List<String> text(List<CommentLine> lines) {
        List<String> out = new ArrayList<>();
        if (lines != null) {
            for (CommentLine line : lines) {
                String value = line.getValue();
                out.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return out;
    }

    private static List<CommentLine> lines(List<String> text, CommentType type) {
        List<CommentLine> out = new ArrayList<>();
        for (String entry : text) {
            if (entry == null) {
                out.add(new CommentLine(null, null, "\n", CommentType.BLANK_LINE));
            } else {
                for (String line : entry.split("\n", -1)) {
                    out.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
                }
            }
        }
        return out;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = dumperOptions();
        Representer representer = new Representer(dump);
        MappingNode root = write(this, representer);
        if (root.getValue().isEmpty() && footer.isEmpty()) {
            return "";
        }
        root.setEndComments(footer);
        StringWriter out = new StringWriter();
        LoaderOptions load = new LoaderOptions();
        new Yaml(new SafeConstructor(load), representer, dump, load).serialize(root, out);
        // The emitter indents blank comment lines; only they can be all spaces, so they are emptied.
        return out.toString().replaceAll("(?m)^ +$", "");
    }

    private static MappingNode write(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        section.getValues(false).forEach((key, value) -> {
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child
                    ? write(child, representer) : representer.represent(plain(value));
            keyNode.setBlockComments(lines(section.getComments(key), CommentType.BLOCK));
            // An inline comment follows a scalar value, or the key when the value goes on the next lines.
            (valueNode instanceof ScalarNode ? valueNode : keyNode)
                    .setInLineComments(lines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        });
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** A value as plain YAML data: serializable objects become their map under "==", other unknown types their text. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable object) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(object.getClass()));
            object.serialize().forEach((k, v) -> out.put(k, plain(v)));
            return out;
        }
        if (value instanceof ConfigurationSection section) {
            return plain(section.getValues(false));
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), plain(v)));
            return out;
        }
        if (value instanceof Iterable<?> list) {
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(plain(v)));
            return out;
        }
        return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                ? value : value.toString();
    }
}
