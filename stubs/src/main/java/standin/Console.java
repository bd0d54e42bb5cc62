// Part of the stand-in for the Paper server: the console that plays the server's and the players' part.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.event.entity.EntityKnockbackEvent;
import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Reads one line at a time, echoes it as "> line" and runs it on the main thread. Blank lines and
 * lines starting with # are skipped. See the README for the words.
 */
public final class Console {

    private static final Set<String> WORDS = Set.of("join", "quit", "tick", "wait", "setblock", "block", "papi",
            "perm", "stop");

    private final Server server;
    /** Players who joined this run, kept while offline so a rejoin is the same player. */
    private final Map<String, Player> known = new HashMap<>();
    private boolean stopped;

    public Console(Server server) {
        this.server = server;
    }

    /**
     * Starts a server in the folder and enables the plugins that the class loaders hold (the tests
     * pass their own), then every plugin jar in its plugins folder.
     */
    public static Console start(File dir, PrintStream out, ClassLoader... plugins) throws Exception {
        Server server = new Server(dir, out);
        List<ClassLoader> loaders = new ArrayList<>(List.of(plugins));
        File[] jars = new File(dir, "plugins").listFiles((d, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            loaders.add(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader()));
        }
        for (ClassLoader loader : loaders) {
            PluginLoader.load(server, loader);
        }
        return new Console(server);
    }

    public Server server() {
        return server;
    }

    public boolean stopped() {
        return stopped;
    }

    /** Runs every line until stop or the end of input; the end of input stops the server too. */
    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null && !stopped; line = in.readLine()) {
            execute(line);
        }
        if (!stopped) {
            execute("stop");
        }
    }

    public void execute(String line) {
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        server.print("> " + line);
        try {
            run(line.stripLeading());
        } catch (RuntimeException e) {
            server.print("[Server] ERROR: " + e);
            e.printStackTrace(System.err);
        }
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] w = line.split(" +");
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> quit(online(w[1]));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "wait" -> tick((int) Math.round(Double.parseDouble(w[1]) * 20));
            case "setblock" -> world(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4])).setType(material(w[5]));
            case "block" -> describeBlock(world(w[1]).getBlockAt(i(w[2]), i(w[3]), i(w[4])));
            case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(player(w[1]),
                    line.substring(line.indexOf(w[1], 5) + w[1].length()).trim()));
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "stop" -> stop();
            default -> playerWord(online(w[0]), w, line.substring(w[0].length()).stripLeading());
        }
    }

    public void tick(int ticks) {
        for (int t = 0; t < ticks; t++) {
            server.getScheduler().tick();
            server.getOnlinePlayers().forEach(Player::tick);
        }
    }

    private void join(String name, boolean op) {
        if (WORDS.contains(name)) {
            throw new IllegalArgumentException("A player may not be named after a console word: " + name);
        }
        if (server.getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = known.get(name);
        if (player == null || player.isOp() != op) {
            player = new Player(name, op, Bukkit.getWorlds().getFirst().getSpawnLocation());
            known.put(name, player);
        }
        player.setOnline(true);
        player.setScoreboard(server.getScoreboardManager().getMainScoreboard());
        server.players().put(player.getUniqueId(), player);
        server.print("[Server] INFO: " + name + " joined the game");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        server.players().remove(player.getUniqueId());
        player.setOnline(false);
        server.print("[Server] INFO: " + player.getName() + " left the game");
    }

    /** Disables the plugins, then kicks everyone and saves the worlds, as Paper stops. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            server.print("[Server] INFO: Disabling " + plugin.getPluginMeta().getName());
            server.getPluginManager().disablePlugin(plugin);
        }
        new ArrayList<>(server.getOnlinePlayers()).forEach(this::quit);
        PlaceholderAPI.unregisterAll();
        server.getWorlds().forEach(World::save);
        server.print("[Server] INFO: Stopped");
    }

    // ---- the players' part ----

    private void playerWord(Player p, String[] w, String rest) {
        if (w.length > 1 && w[1].startsWith("/")) {
            p.performCommand(rest.substring(1));
            return;
        }
        String args = rest.substring(w[1].length()).stripLeading();
        switch (w[1]) {
            case "chat" -> chat(p, args);
            case "tab" -> server.print("[" + p.getName() + " tab] "
                    + String.join(", ", server.suggest(p, args.substring(1))));
            case "tp" -> p.teleport(new Location(world(w[2]), d(w[3]), d(w[4]), d(w[5])),
                    w.length > 6 ? PlayerTeleportEvent.TeleportCause.valueOf(w[6].toUpperCase(Locale.ROOT))
                            : PlayerTeleportEvent.TeleportCause.COMMAND);
            case "move" -> move(p, new Location(p.getWorld(), d(w[2]), d(w[3]), d(w[4]),
                    p.getLocation().getYaw(), p.getLocation().getPitch()));
            case "look" -> look(p, i(w[2]), i(w[3]), i(w[4]));
            case "hold" -> p.getInventory().setHeldItemSlot(i(w[2]));
            case "give" -> p.getInventory().addItem(new ItemStack(material(w[2]), w.length > 3 ? i(w[3]) : 1));
            case "left", "right" -> interact(p, w[1].equals("left"), w.length > 4
                    ? p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4])) : null);
            case "place" -> place(p, p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4])));
            case "break" -> breakBlock(p, p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4])));
            case "click" -> click(p, i(w[2]), w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(p, Arrays.stream(w, 2, w.length).map(Integer::valueOf).toList());
            case "close" -> p.closeInventory();
            case "drop" -> drop(p);
            case "swap" -> swap(p);
            case "sneak" -> p.setSneaking(w[2].equals("on"));
            case "damage" -> p.hurt(new EntityDamageEvent(p, EntityDamageEvent.DamageCause.valueOf(
                    w[3].toUpperCase(Locale.ROOT)), d(w[2])), null);
            case "hit" -> hit(p, online(w[2]), p, w.length > 3 ? d(w[3]) : 1, EntityDamageEvent.DamageCause.ENTITY_ATTACK,
                    EntityKnockbackEvent.Cause.ENTITY_ATTACK);
            case "shoot" -> {
                boolean trident = w.length > 4 && w[4].equals("trident");
                Projectile shot = trident ? new Trident(p.getLocation(), p) : new AbstractArrow(p.getLocation(), p);
                hit(p, online(w[2]), shot, w.length > 3 ? d(w[3]) : 2, EntityDamageEvent.DamageCause.PROJECTILE,
                        EntityKnockbackEvent.Cause.DAMAGE);
            }
            case "hunger" -> {
                FoodLevelChangeEvent event = server.getPluginManager()
                        .callEvent(new FoodLevelChangeEvent(p, Math.max(0, p.getFoodLevel() - 1)));
                if (!event.isCancelled()) {
                    p.setFoodLevel(event.getFoodLevel());
                }
            }
            case "info" -> info(p);
            default -> throw new IllegalArgumentException("Unknown word: " + w[1]);
        }
    }

    private void chat(Player p, String text) {
        // Paper fires AsyncChatEvent off the main thread. Here it runs synchronously on the thread
        // that reads the console.
        AsyncChatEvent event = server.getPluginManager().callEvent(new AsyncChatEvent(p, Component.text(text)));
        if (!event.isCancelled()) {
            server.print("[chat] <" + p.getName() + "> " + plain(event.message()));
        }
    }

    private void move(Player p, Location to) {
        PlayerMoveEvent event = server.getPluginManager().callEvent(new PlayerMoveEvent(p, p.getLocation(), to));
        if (!event.isCancelled()) {
            p.setLocation(event.getTo());
        }
    }

    private void look(Player p, int x, int y, int z) {
        // The eye is always 1.62 blocks above the feet, which is the standing height. Paper lowers
        // the eye while a player sneaks, so a sneaking player's look aims differently there.
        Location eye = p.getLocation().add(0, 1.62, 0);
        double dx = x + 0.5 - eye.getX();
        double dy = y + 0.5 - eye.getY();
        double dz = z + 0.5 - eye.getZ();
        Location to = p.getLocation();
        to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        to.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        move(p, to);
    }

    private void interact(Player p, boolean left, Block block) {
        ItemStack held = p.getInventory().getItemInMainHand();
        Action action = left ? (block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK)
                : (block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK);
        PlayerInteractEvent event = server.getPluginManager().callEvent(new PlayerInteractEvent(p, action,
                held.isEmpty() ? null : held, block, EquipmentSlot.HAND));
        if (!left && block != null && block.getType() == Material.CHEST && !event.isCancelled()
                && event.useInteractedBlock() != Event.Result.DENY && p.getGameMode() != GameMode.SPECTATOR) {
            // Only chests open on a right click. On Paper, other containers such as barrels and
            // furnaces open their windows too.
            p.openInventory(((Chest) block.getState()).getInventory());
        }
    }

    private void place(Player p, Block block) {
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held.isEmpty() || !held.getType().isBlock() || !block.isReplaceable()
                || p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) {
            server.print("[" + p.getName() + "] (cannot place here)");
            return;
        }
        Material before = block.getType();
        block.setType(held.getType());
        BlockPlaceEvent event = server.getPluginManager().callEvent(new BlockPlaceEvent(block, p));
        if (event.isCancelled()) {
            block.setType(before);
        } else if (p.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            p.getInventory().setItem(p.getInventory().getHeldItemSlot(), held);
        }
    }

    private void breakBlock(Player p, Block block) {
        if (block.getType().isAir() || p.getGameMode() == GameMode.ADVENTURE || p.getGameMode() == GameMode.SPECTATOR) {
            server.print("[" + p.getName() + "] (cannot break here)");
            return;
        }
        BlockBreakEvent event = server.getPluginManager().callEvent(new BlockBreakEvent(block, p));
        if (!event.isCancelled()) {
            // The block just becomes air and drops nothing. In survival, Paper also drops the
            // block's items when the event is not cancelled and item drops are left on.
            block.setType(Material.AIR);
        }
    }

    private InventoryView view(Player p) {
        InventoryView view = p.getOpenInventory();
        if (view == null) {
            throw new IllegalStateException(p.getName() + " has no inventory open");
        }
        return view;
    }

    private void click(Player p, int raw, ClickType click) {
        InventoryView view = view(p);
        ItemStack cursor = view.getCursor();
        ItemStack slot = view.getItem(raw);
        // Only six actions are ever chosen. A right click picks up, places or swaps whole stacks,
        // where Paper gives PICKUP_HALF or PLACE_ONE. A shift click on an empty slot still reports
        // MOVE_TO_OTHER_INVENTORY, where Paper reports NOTHING.
        InventoryAction action = click == ClickType.DOUBLE_CLICK ? InventoryAction.COLLECT_TO_CURSOR
                : click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : slot == null && cursor.isEmpty() ? InventoryAction.NOTHING
                : slot == null ? InventoryAction.PLACE_ALL
                : cursor.isEmpty() ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = server.getPluginManager().callEvent(new InventoryClickEvent(view, raw, click, action));
        if (event.isCancelled() || p.getOpenInventory() != view) {
            return;
        }
        slot = view.getItem(raw);
        cursor = view.getCursor();
        switch (action) {
            case MOVE_TO_OTHER_INVENTORY -> {
                if (slot != null) {
                    Inventory other = raw < view.getTopInventory().getSize() ? view.getBottomInventory() : view.getTopInventory();
                    Map<Integer, ItemStack> left = other.addItem(slot);
                    view.setItem(raw, left.isEmpty() ? null : left.get(0));
                }
            }
            case COLLECT_TO_CURSOR -> {
                for (int r = 0; r < view.countSlots() && !cursor.isEmpty() && cursor.getAmount() < cursor.getMaxStackSize(); r++) {
                    ItemStack other = view.getItem(r);
                    if (other != null && other.isSimilar(cursor)) {
                        int moved = Math.min(other.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                        cursor.setAmount(cursor.getAmount() + moved);
                        other.setAmount(other.getAmount() - moved);
                        view.setItem(r, other);
                    }
                }
                view.setCursor(cursor);
            }
            default -> {
                if (slot != null && !cursor.isEmpty() && slot.isSimilar(cursor)) {
                    int moved = Math.min(cursor.getAmount(), slot.getMaxStackSize() - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    cursor.setAmount(cursor.getAmount() - moved);
                    view.setItem(raw, slot);
                    view.setCursor(cursor);
                } else {
                    view.setItem(raw, cursor.isEmpty() ? null : cursor);
                    view.setCursor(slot);
                }
            }
        }
    }

    private void drag(Player p, List<Integer> raws) {
        InventoryView view = view(p);
        InventoryDragEvent event = server.getPluginManager()
                .callEvent(new InventoryDragEvent(view, new LinkedHashSet<>(raws)));
        ItemStack cursor = view.getCursor();
        if (event.isCancelled() || cursor.isEmpty()) {
            return;
        }
        // Every drag splits the cursor evenly, like a left-button drag; Paper's one-per-slot
        // right-button drag is not modelled. For example, 10 items dragged over 3 slots put 3 in
        // each and leave 1 on the cursor.
        int each = cursor.getAmount() / raws.size();
        for (int raw : raws) {
            ItemStack slot = view.getItem(raw);
            if (each > 0 && (slot == null || slot.isSimilar(cursor))) {
                ItemStack put = cursor.clone();
                put.setAmount((slot == null ? 0 : slot.getAmount()) + each);
                view.setItem(raw, put);
                cursor.setAmount(cursor.getAmount() - each);
            }
        }
        view.setCursor(cursor);
    }

    private void drop(Player p) {
        PlayerInventory inv = p.getInventory();
        ItemStack held = inv.getItemInMainHand();
        if (held.isEmpty()) {
            return;
        }
        ItemStack one = held.asOne();
        PlayerDropItemEvent event = server.getPluginManager().callEvent(new PlayerDropItemEvent(p));
        if (!event.isCancelled()) {
            held.setAmount(held.getAmount() - 1);
            inv.setItem(inv.getHeldItemSlot(), held);
            p.getWorld().dropItemNaturally(p.getLocation(), one);
        }
    }

    private void swap(Player p) {
        // With a window open the swap key acts on the slot under the mouse, as a click; none is here.
        if (p.getOpenInventory().getTopInventory().getHolder() != p) {
            return;
        }
        if (!server.getPluginManager().callEvent(new PlayerSwapHandItemsEvent(p)).isCancelled()) {
            PlayerInventory inv = p.getInventory();
            ItemStack main = inv.getItemInMainHand();
            inv.setItem(inv.getHeldItemSlot(), inv.getItemInOffHand());
            inv.setItemInOffHand(main);
        }
    }

    private void hit(Player attacker, Player victim, Entity damager, double amount, EntityDamageEvent.DamageCause cause,
                     EntityKnockbackEvent.Cause knockback) {
        if (victim.hurt(new EntityDamageByEntityEvent(damager, victim, cause, amount), attacker) && !victim.isDead()
                && !server.getPluginManager().callEvent(new EntityKnockbackEvent(victim, knockback)).isCancelled()) {
            Location from = attacker.getLocation();
            Location at = victim.getLocation();
            double dx = at.getX() - from.getX();
            double dz = at.getZ() - from.getZ();
            double length = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            // Knockback moves the victim at once, one block straight away from the attacker on x
            // and z; Paper gives the victim a velocity instead. For example, with the attacker at
            // x 0 and the victim at x 3, dx is 3 and length is 3, so the victim lands at x 4.
            victim.setLocation(at.add(dx / length, 0, dz / length));
        }
    }

    // ---- what the console shows ----

    private void info(Player p) {
        String n = "[" + p.getName() + " info] ";
        Location at = p.getLocation();
        server.print(n + at + " mode " + p.getGameMode() + " health " + Location.format(p.getHealth()) + " food "
                + p.getFoodLevel() + " level " + p.getLevel() + (p.isDead() ? " dead" : "")
                + (p.getAllowFlight() ? " flight" : "") + (p.isSneaking() ? " sneaking" : ""));
        for (PotionEffect e : p.getActivePotionEffects()) {
            server.print(n + "effect " + e.getType().getKey().getKey() + " " + (e.getAmplifier() + 1) + " "
                    + (e.isInfinite() ? "forever" : e.getDuration() + " ticks"));
        }
        describeSlots(n + "slot ", p.getInventory());
        if (!p.getItemOnCursor().isEmpty()) {
            server.print(n + "cursor " + describe(p.getItemOnCursor()));
        }
        InventoryView view = p.getOpenInventory();
        if (view.getTopInventory().getHolder() != p) {
            server.print(n + "open " + plain(view.getTopInventory().title()) + " (" + view.getTopInventory().getSize() + ")");
            describeSlots(n + "open slot ", view.getTopInventory());
        }
        Scoreboard board = p.getScoreboard();
        for (Component line : board.sidebar()) {
            server.print(n + "sidebar " + plain(line));
        }
    }

    private void describeBlock(Block block) {
        server.print("[block] " + block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " "
                + block.getZ() + " " + block.getType());
        if (block.getState() instanceof Chest chest) {
            describeSlots("[block] slot ", chest.getInventory());
        }
    }

    private void describeSlots(String prefix, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                server.print(prefix + slot + ": " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" lore ").append(meta.lore().stream().map(Console::plain).toList());
        }
        if (meta != null && !meta.serialize().isEmpty()) {
            Map<String, Object> rest = new java.util.LinkedHashMap<>(meta.serialize());
            rest.remove("name");
            rest.remove("lore");
            if (!rest.isEmpty()) {
                text.append(' ').append(rest);
            }
        }
        return text.toString();
    }

    private static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    // ---- argument helpers ----

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private Player player(String name) {
        Player player = known.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " has joined");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name + " is loaded");
        }
        return world;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private static int i(String text) {
        return Integer.parseInt(text);
    }

    private static double d(String text) {
        return Double.parseDouble(text);
    }
}
