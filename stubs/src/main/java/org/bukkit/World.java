// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * A world whose blocks are kept sparsely. They are written into the world's folder (blocks.yml)
 * when it is saved or unloaded and read back when it loads, so copying folders changes what a
 * world holds.
 */
public class World {

    private static final String BLOCKS_FILE = "blocks.yml";

    private final String name;
    private final File folder;
    private final ChunkGenerator generator;
    private final Map<List<Integer>, Material> blocks = new LinkedHashMap<>();
    private final Map<List<Integer>, Inventory> chests = new HashMap<>();
    private final java.util.Set<Long> tickets = new java.util.HashSet<>();

    World(String name, File folder, ChunkGenerator generator) {
        this.name = name;
        this.folder = folder;
        this.generator = generator;
        File file = new File(folder, BLOCKS_FILE);
        if (file.exists()) {
            load(YamlConfiguration.loadConfiguration(file));
        } else {
            // Without a saved blocks file, a new world gets a 16 by 16 patch of grass at height 63
            // unless its generator turns noise off; Paper instead generates the world's terrain.
            if (generator == null || generator.shouldGenerateNoise()) {
                for (int x = -8; x < 8; x++) {
                    for (int z = -8; z < 8; z++) {
                        setTypeAt(x, 63, z, Material.GRASS_BLOCK);
                    }
                }
            }
            save();
        }
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    /**
     * The heights are fixed at -64 and 320 for every world, whereas Paper reports each world's own
     * dimension limits, which differ in the nether and the end.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(0));
        return fixed != null ? fixed.clone() : new Location(this, 0.5, 64, 0.5);
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /** Completes on the next tick, as a chunk loaded off the main thread would. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> future.complete(getChunkAt(x, z)));
        return future;
    }

    /** Chunks that a plugin keeps loaded; the stand-in keeps every chunk loaded anyway. */
    public java.util.Set<Long> chunkTickets() {
        return tickets;
    }

    /**
     * The plugin argument is ignored and every ticket is cleared, whereas Paper removes only the
     * tickets held by that plugin.
     */
    public void removePluginChunkTickets(Plugin plugin) {
        tickets.clear();
    }

    // ---- the block store, used by Block, Chunk and the console ----

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        List<Integer> key = List.of(x, y, z);
        if (type.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, type);
        }
        if (type != Material.CHEST) {
            chests.remove(key);
        }
    }

    /** The 27-slot inventory of the chest at that block, made on first use. */
    public Inventory chestInventory(Block block) {
        // The chest inventory is made with a null holder, whereas in Paper a chest's inventory
        // reports the chest as its holder.
        return chests.computeIfAbsent(List.of(block.getX(), block.getY(), block.getZ()),
                key -> new Inventory(null, 27, net.kyori.adventure.text.Component.text("Chest")));
    }

    public List<Block> chestBlocks() {
        List<Block> found = new ArrayList<>();
        blocks.forEach((key, type) -> {
            if (type == Material.CHEST) {
                found.add(getBlockAt(key.get(0), key.get(1), key.get(2)));
            }
        });
        return found;
    }

    // ---- entities ----

    public void dropItemNaturally(Location at, ItemStack item) {
        // Only a line is printed here: no item entity is spawned and nothing is returned, whereas
        // Paper spawns an item and returns it.
        Bukkit.getServer().print("[world " + name + "] drops " + item.getType() + " x" + item.getAmount()
                + " at " + Location.format(at.getX()) + " " + Location.format(at.getY()) + " " + Location.format(at.getZ()));
    }

    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        if (type != Firework.class) {
            // Any type other than a firework throws here, whereas Paper can spawn any spawnable
            // entity type.
            throw new UnsupportedOperationException("The stand-in spawns only fireworks");
        }
        T entity = type.cast(new Firework(at));
        setup.accept(entity);
        Bukkit.getServer().print("[world " + name + "] firework at " + Location.format(at.getX()) + " "
                + Location.format(at.getY()) + " " + Location.format(at.getZ()));
        return entity;
    }

    // ---- the folder ----

    /** Writes the blocks and chest contents into the world's folder. */
    public void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        List<String> lines = new ArrayList<>();
        blocks.forEach((key, type) -> lines.add(key.get(0) + " " + key.get(1) + " " + key.get(2) + " " + type.name()));
        yaml.set("blocks", lines);
        chests.forEach((key, inventory) -> {
            if (typeAt(key.get(0), key.get(1), key.get(2)) == Material.CHEST) {
                List<ItemStack> items = new ArrayList<>();
                for (ItemStack item : inventory.getContents()) {
                    items.add(item == null ? ItemStack.empty() : item);
                }
                yaml.set("chests." + key.get(0) + "_" + key.get(1) + "_" + key.get(2), items);
            }
        });
        try {
            folder.mkdirs();
            yaml.save(new File(folder, BLOCKS_FILE));
        } catch (IOException e) {
            Bukkit.getServer().print("[Server] WARN: Could not save world " + name + ": " + e.getMessage());
        }
    }

    private void load(YamlConfiguration yaml) {
        for (String line : yaml.getStringList("blocks")) {
            String[] parts = line.split(" ");
            blocks.put(List.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                    Material.valueOf(parts[3]));
        }
        ConfigurationSection section = yaml.getConfigurationSection("chests");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String[] parts = key.split("_");
                Inventory inventory = chestInventory(getBlockAt(Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
                List<?> items = section.getList(key);
                for (int slot = 0; slot < items.size() && slot < inventory.getSize(); slot++) {
                    if (items.get(slot) instanceof ItemStack item && !item.isEmpty()) {
                        inventory.setItem(slot, item);
                    }
                }
            }
        }
    }
}
