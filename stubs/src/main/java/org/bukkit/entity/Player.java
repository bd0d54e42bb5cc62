// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

/** A player of the stand-in server, with the state the plugin reads and changes. */
public class Player extends Entity implements CommandSender, OfflinePlayer, ProjectileSource, InventoryHolder {

    private final String name;
    private final boolean op;
    private boolean online = true;
    private final Map<String, Boolean> overrides = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private ItemStack cursor;
    private InventoryView view;
    /** The view while no other inventory is open: a 5-slot crafting grid above the player's own inventory. */
    private final InventoryView ownView = new InventoryView(this, new Inventory(this, 5, Component.text("Crafting")), inventory);
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private double health = 20;
    private int food = 20;
    private float saturation = 5;
    private int level;
    private float exp;
    private int fireTicks;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean dead;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Scoreboard scoreboard;
    private Player killer;
    /** Ticks left before the last player who hurt this one no longer counts as the killer. */
    private int killerTicks;

    public Player(String name, boolean op, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
        this.op = op;
        this.scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPermission(String node) {
        // In this stub an op passes every node, even one set false through setPermission; in
        // Bukkit a permission explicitly set false holds for ops as well.
        if (op) {
            return true;
        }
        if (overrides.containsKey(node)) {
            return overrides.get(node);
        }
        Permission permission = Bukkit.getServer().getPluginManager().getPermission(node);
        return permission != null && permission.getDefault().getValue(false);
    }

    /** The console's perm word. */
    public void setPermission(String node, boolean value) {
        overrides.put(node, value);
    }

    private String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    @Override
    public void sendMessage(Component message) {
        // Chat, titles, action bars and sounds are only printed to the console as plain text, so
        // colors, styles and sound emitters are dropped.
        print("[" + name + "] " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("[" + name + " title] " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public void sendActionBar(Component message) {
        print("[" + name + " actionbar] " + plain(message));
    }

    @Override
    public void playSound(Sound sound, Sound.Emitter emitter) {
        print("[" + name + " sound] " + sound.name().asString());
    }

    @Override
    public void playSound(Sound sound) {
        print("[" + name + " sound] " + sound.name().asString());
    }

    public void sendPluginMessage(Plugin plugin, String channel, byte[] message) {
        if (!Bukkit.getServer().getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
            throw new IllegalArgumentException("Plugin channel " + channel + " is not registered");
        }
        List<String> parts = new ArrayList<>();
        // Nothing goes to a client here: the payload is read as a run of writeUTF strings and
        // printed, or shown as a byte count when it does not read that way.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) {
                parts.add(in.readUTF());
            }
        } catch (IOException e) {
            parts.add("(" + message.length + " bytes)");
        }
        print("[" + name + " plugin-message " + channel + "] " + String.join(" ", parts));
    }

    public boolean performCommand(String line) {
        return Bukkit.getServer().dispatchCommand(this, line);
    }

    // ---- places ----

    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent event = Bukkit.getServer().getPluginManager()
                .callEvent(new PlayerTeleportEvent(this, getLocation(), to.clone(), cause));
        if (event.isCancelled()) {
            return false;
        }
        // As on Paper, a teleport closes any inventory the player has open.
        closeInventory();
        World from = getWorld();
        location = event.getTo().clone();
        print("[" + name + " teleport] " + describe(location));
        if (from != location.getWorld()) {
            Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        // The future is already complete when returned, whereas on Paper it may complete later,
        // once chunks have loaded.
        return CompletableFuture.completedFuture(teleport(to));
    }

    /** Moves without an event, as the console's move word does once its event allowed it. */
    public void setLocation(Location location) {
        this.location = location.clone();
    }

    /** The first block that is not air along the view line, within the distance. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw());
        double pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        // Unlike Paper's ray trace against block shapes, this steps 0.05 blocks at a time and
        // stops at any block that is not air, so fluids and blocks without a collision shape count
        // as hits.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = getWorld().getBlockAt((int) Math.floor(eye.getX() + dx * d),
                    (int) Math.floor(eye.getY() + dy * d), (int) Math.floor(eye.getZ() + dz * d));
            if (!block.getType().isAir()) {
                return block;
            }
        }
        return null;
    }

    // ---- inventory ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? ItemStack.empty() : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item;
    }

    public InventoryView openInventory(Inventory top) {
        if (view != null) {
            closeInventory();
        }
        view = new InventoryView(this, top, inventory);
        print("[" + name + " opens] " + plain(top.title()) + " (" + top.getSize() + ")");
        return view;
    }

    /** The open inventory view; the player's own inventory when nothing else is open. */
    public InventoryView getOpenInventory() {
        return view != null ? view : ownView;
    }

    public void closeInventory() {
        if (view != null) {
            InventoryView closing = view;
            view = null;
            // What is on the cursor goes back into the inventory, as when a window closes in game.
            if (cursor != null) {
                inventory.addItem(cursor).values().forEach(left -> getWorld().dropItemNaturally(getLocation(), left));
                cursor = null;
            }
            Bukkit.getServer().getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    // ---- state ----

    public AttributeInstance getAttribute(Attribute attribute) {
        // Only maximum health is modelled, so any other attribute gives null here, where Paper
        // gives an instance for each player attribute.
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth.getValue()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue());
        }
        this.health = health;
        if (health == 0 && !dead) {
            die();
        }
    }

    public int getFoodLevel() {
        return food;
    }

    public void setFoodLevel(int food) {
        this.food = food;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public void setFireTicks(int ticks) {
        this.fireTicks = ticks;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allow) {
        this.allowFlight = allow;
        if (!allow) {
            flying = false;
        }
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        if (flying && !allowFlight) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        this.flying = flying;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return List.copyOf(effects.values());
    }

    /** One tick of time for this player: effects and the last attacker run out. */
    public void tick() {
        if (killerTicks > 0 && --killerTicks == 0) {
            killer = null;
        }
        effects.replaceAll((type, effect) -> effect.isInfinite() ? effect : effect.withDuration(effect.getDuration() - 1));
        effects.values().removeIf(effect -> !effect.isInfinite() && effect.getDuration() <= 0);
    }

    // ---- damage, death and respawn ----

    public void damage(double amount, DamageSource source) {
        // Only the world-border type is mapped to its own cause; any other damage type becomes
        // CUSTOM, unlike Paper, which maps many types.
        EntityDamageEvent.DamageCause cause = source.getDamageType() == DamageType.OUTSIDE_BORDER
                ? EntityDamageEvent.DamageCause.WORLD_BORDER : EntityDamageEvent.DamageCause.CUSTOM;
        hurt(new EntityDamageEvent(this, cause, amount), null);
    }

    /** Fires the damage event and lowers health by its final damage; true when it was not cancelled. */
    public boolean hurt(EntityDamageEvent event, Player attacker) {
        if (dead || gameMode == GameMode.SPECTATOR || gameMode == GameMode.CREATIVE) {
            return false;
        }
        Bukkit.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        if (attacker != null) {
            killer = attacker;
            killerTicks = 100;
        }
        health = Math.max(0, health - event.getFinalDamage());
        if (health == 0) {
            die();
        }
        return true;
    }

    public Player getKiller() {
        return killer;
    }

    public boolean isDead() {
        return dead;
    }

    private void die() {
        dead = true;
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.isEmpty()) {
                drops.add(item);
            }
        }
        String text = killer != null ? name + " was slain by " + killer.getName() : name + " died";
        PlayerDeathEvent event = Bukkit.getServer().getPluginManager()
                .callEvent(new PlayerDeathEvent(this, drops, Component.text(text)));
        if (event.deathMessage() != null) {
            print("[chat] " + plain(event.deathMessage()));
        }
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        for (ItemStack drop : event.getDrops()) {
            getWorld().dropItemNaturally(getLocation(), drop);
        }
        if (!event.getKeepLevel()) {
            level = 0;
            exp = 0;
        }
        effects.clear();
        fireTicks = 0;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Respawns a dead player. */
    public final class Spigot {

        public void respawn() {
            if (!dead) {
                return;
            }
            PlayerRespawnEvent event = Bukkit.getServer().getPluginManager()
                    .callEvent(new PlayerRespawnEvent(Player.this, Bukkit.getWorlds().getFirst().getSpawnLocation()));
            dead = false;
            killer = null;
            health = maxHealth.getValue();
            food = 20;
            saturation = 5;
            teleport(event.getRespawnLocation(), PlayerTeleportEvent.TeleportCause.PLUGIN);
            Bukkit.getServer().getPluginManager().callEvent(new PlayerPostRespawnEvent(Player.this));
        }
    }
}
