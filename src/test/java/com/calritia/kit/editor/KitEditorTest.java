/*
 * Drives the kit editor end to end through a scripted TestServer. Each run call feeds console
 * lines (joins, commands, clicks, chat and ticks) and returns the transcript that the assertions
 * search. Most tests script a whole editing session, close the server and then check kits.yml
 * through the saved helpers. The later tests each pin down one rule: the slot mapping, level and
 * duration limits, number settings, prompt words, or how an icon is stored. A seeded kits.yml must
 * be written before the server starts, and the private static slot and duration helpers are
 * reached by reflection through call.
 */
package com.calritia.kit.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritia.TestServer;
import com.calritia.kit.Abilities;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The kit editor through the console as the start runs it. Raw slots: in the 27-slot hub the hotbar
 * is 54-62, in the 54-slot screens 81-89. kits.yml is written off the main thread, so it is read
 * after the server stopped.
 */
class KitEditorTest {

    @TempDir
    Path dir;

    /**
     * The non-op player is refused on both commands and no menu opens. The op's "Tank" becomes the
     * id tank but keeps its case in the name "<white>Tank". Edit finds the seeded key Heavy from
     * the lowercase heavy. On that hub, 16 turns the toggle gray, 22 opens the delete screen and
     * 11 confirms, so only spare and tank stay in the file.
     */
    @Test
    void createMakesAnEnabledKitAndEditOpensAnyKitForAdminsOnlyAndReachesUppercaseKeys() throws Exception {
        seed("kits:\n  spare:\n    enabled: false\n  Heavy:\n    enabled: true\n");
        try (TestServer server = new TestServer(dir)) {
            String bob = server.run("join Bob", "Bob /sr kit create tank", "Bob /sr kit edit spare");
            // Splitting on the message gives one more part than it has matches, so two refusals
            // give three parts.
            assertEquals(2, bob.split("You do not have permission").length - 1, bob);
            assertFalse(bob.contains("opens"), bob);
            String op = server.run("join Op op", "Op /sr kit create Tank");
            assertTrue(op.contains("Kit tank created.") && op.contains("[Op opens] Edit kit tank (27)"), op);
            // Words the editor itself uses, such as its subcommands and picker choices, are
            // refused as ids, and so is any id with a hyphen.
            for (String id : List.of("edit", "create", "random", "none", "a-b")) {
                assertTrue(server.run("Op /sr kit create " + id).contains("Kit ids may only use"), id);
            }
            assertTrue(server.run("Op /sr kit create tank").contains("Kit tank already exists."));
            assertTrue(server.run("Op /sr kit edit spare").contains("[Op opens] Edit kit spare (27)"));
            String heavy = server.run("Op /sr kit edit heavy", "Op click 16", "tick", "Op info", "Op click 22", "tick",
                    "Op click 11");
            assertTrue(heavy.contains("open slot 16: GRAY_DYE") && heavy.contains("Kit heavy deleted."), heavy);
        }
        ConfigurationSection tank = saved("tank");
        assertEquals(List.of(true, "<white>Tank", "CHEST"), List.of(tank.get("enabled"), tank.get("name"), tank.get("icon")));
        assertEquals(List.of("spare", "tank"), List.copyOf(saved().getKeys(false)));
    }

    @Test
    void hubTakesTheCursorIconReadsNameAndDescriptionInChatTogglesAndDeletes() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The wand lands in hotbar slot 0, which is raw 54 in the hub. Picking it up there,
            // clicking the icon tile 10 and clicking 54 again to put it back sets the icon.
            String icon = server.run("join Op op", "Op /sr wand", "Op /sr kit create tank", "Op click 54", "Op click 10",
                    "tick", "Op click 54");
            assertTrue(icon.contains("Icon set."), icon);
            // The name needs confirm after its preview. A lone - adds an empty description line,
            // undo drops the stray "oops", and done saves the two lines left. None of these lines
            // may reach public chat.
            String chat = server.run("Op click 11", "Op chat &6Tank", "tick", "Op chat confirm", "tick", "Op click 12",
                    "Op chat &7Heavy", "tick", "Op chat -", "tick", "Op chat oops", "tick", "Op chat undo", "tick",
                    "Op chat done", "tick");
            assertTrue(chat.contains("Preview: Tank.") && chat.contains("Name set to Tank.")
                    && chat.contains("Description saved (2 lines)."), chat);
            assertFalse(chat.contains("[chat]"), chat);
            String toggle = server.run("Op click 16", "tick", "Op info");
            assertTrue(toggle.contains("Kit tank disabled.") && toggle.contains("open slot 16: GRAY_DYE"), toggle);
            // Warrior exists without a seed. On its delete screen, 15 goes back without deleting,
            // so that screen opens twice before 11 confirms, and the second edit finds no kit.
            String delete = server.run("Op /sr kit edit warrior", "Op click 22", "tick", "Op click 15", "tick",
                    "Op click 22", "tick", "Op click 11", "Op /sr kit edit warrior");
            assertEquals(2, delete.split("opens] Delete warrior\\? \\(27\\)").length - 1, delete);
            assertTrue(delete.contains("Kit warrior deleted.") && delete.contains("There is no kit named warrior"), delete);
        }
        ConfigurationSection tank = saved("tank");
        // A named item is stored whole, so its display name survives the reload.
        assertEquals("Region wand", plain(tank.getItemStack("icon")));
        assertEquals(List.of("<gold>Tank", List.of("<gray>Heavy", ""), false),
                List.of(tank.get("name"), tank.getStringList("description"), tank.get("enabled")));
        assertNull(saved("warrior"));
    }

    @Test
    void itemsScreenMovesItemsLocksTilesAndSavesDiscardsOrSavesOnClose() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // The sword, helmet and ten cobblestone fill raw 81, 82 and 83, and are placed on 27,
            // 36 and 0, which are kit slots 0, 39 and 9. The four new cobblestone take the emptied
            // raw 81. After the double click and the drags over 45, 1 and 2 they sit two and two
            // on slots 1 and 2, while the sign at 49 is unchanged, so the label row takes no
            // items.
            String info = server.run("join Op op", "Op give DIAMOND_SWORD", "Op give IRON_HELMET", "Op give COBBLESTONE 10",
                    "Op /sr kit create tank", "Op click 13", "tick", "Op click 81", "Op click 27", "Op click 82",
                    "Op click 36", "Op click 83", "Op click 0", "Op give COBBLESTONE 4", "Op click 81",
                    "Op click 81 double_click", "Op click 49", "Op drag 45 1", "Op drag 1 2", "Op info");
            for (String line : List.of("open slot 0: COBBLESTONE x10", "open slot 1: COBBLESTONE x2",
                    "open slot 2: COBBLESTONE x2", "open slot 49: OAK_SIGN")) {
                assertTrue(info.contains(line), line + "\n" + info);
            }
            // Five stacks: the sword, the helmet and the three cobblestone stacks.
            assertTrue(server.run("Op click 53").contains("Saved 5 items for tank."));
            // Moving the sword from 27 to 28 and then clicking 45 throws the change away, so
            // reopening with 13 shows the sword back on 27.
            String discard = server.run("tick", "Op click 13", "tick", "Op click 27", "Op click 28", "Op click 45", "tick",
                    "Op click 13", "tick", "Op info");
            assertTrue(discard.contains("Item changes discarded.") && discard.contains("open slot 27: DIAMOND_SWORD"), discard);
            // Closing the screen saves as well, and moving the helmet from gui 36 to 40 puts it in
            // kit slot 40.
            assertTrue(server.run("Op click 36", "Op click 40", "Op close").contains("Saved 5 items for tank."));
        }
        // Stacks are listed by kit slot, and gui 0, 1 and 2 are kit 9, 10 and 11.
        assertEquals("0:DIAMOND_SWORDx1 9:COBBLESTONEx10 10:COBBLESTONEx2 11:COBBLESTONEx2 40:IRON_HELMETx1",
                saved("tank").getMapList("items").stream().map(m -> m.get("slot") + ":"
                        + ((ItemStack) m.get("stack")).getType() + "x" + ((ItemStack) m.get("stack")).getAmount())
                        .collect(Collectors.joining(" ")));
    }

    @Test
    void effectsArePickedOnceRaisedTimedAndRemoved() throws Exception {
        // Picker tiles follow the effect keys in alphabetical order, so a tile is found by its
        // key's index in the sorted registry.
        List<String> keys = StreamSupport.stream(RegistryAccess.registryAccess().getRegistry(RegistryKey.MOB_EFFECT)
                .spliterator(), false).map(t -> t.getKey().getKey()).sorted().toList();
        int speed = keys.indexOf("speed");
        try (TestServer server = new TestServer(dir)) {
            // Two clicks on row 0 raise speed to III. Two shift-left clicks step its duration from
            // -1 to 10 to 30. Picking speed again is refused, haste goes to row 1, and a
            // shift-right click on row 1 removes it.
            String out = server.run("join Op op", "Op /sr kit create tank", "Op click 14", "tick", "Op click 49", "tick",
                    "Op click " + speed, "tick", "Op click 0", "Op click 0", "Op click 0 shift_left",
                    "Op click 0 shift_left", "Op click 49", "tick", "Op click " + speed, "Op click " + keys.indexOf("haste"),
                    "tick", "Op click 1 shift_right", "Op info");
            assertTrue(out.contains("This kit already has that effect.") && out.contains("speed III"), out);
            assertFalse(out.contains("haste I"), out);
        }
        assertEquals(List.of(Map.of("type", "speed", "level", 3, "duration", 30)), saved("tank").getMapList("effects"));
    }

    @Test
    void abilitiesArePickedWithDefaultsTunedCappedAndRemoved() throws Exception {
        // Ability tiles follow the order of Abilities.types(), so a tile index is the type's
        // position there.
        int cap = new ArrayList<>(Abilities.types()).indexOf(Abilities.type("fall-damage-cap").orElseThrow());
        try (TestServer server = new TestServer(dir)) {
            // The second pick is refused because a kit holds one ability; the tuned cap is saved
            // as 12.5 hearts.
            String out = server.run("join Op op", "Op /sr kit create tank", "Op click 15", "tick", "Op click 49", "tick",
                    "Op click " + cap, "tick", "Op click 6 shift_left", "Op click 6 shift_left", "Op click 2",
                    "Op click 45", "tick", "Op click 49");
            assertTrue(out.contains("Added Fall damage cap.") && out.contains("A kit can have at most 1 abilities."), out);
            // On the seeded warrior, clicking 0 and then 53 from the abilities screen leaves an
            // empty abilities list.
            server.run("Op /sr kit edit warrior", "Op click 15", "tick", "Op click 0", "tick", "Op click 53", "tick");
        }
        assertEquals(List.of(Map.of("type", "fall-damage-cap", "max-hearts", 12.5)), saved("tank").getMapList("abilities"));
        assertEquals(List.of(), saved("warrior").getMapList("abilities"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    void itemsScreenSlotsMirrorTheKitSlotsAndTheLabelRowHasNone() throws Exception {
        // Gui 0-26 map to kit 9-35 and gui 27-35 to hotbar 0-8. The armor row is reversed, so 36
        // and 39 swap while 40 stays, and gui 41 and up give -1. Every gui slot up to 40 must
        // round-trip through kitSlot and guiSlot.
        for (int gui = 0; gui <= 40; gui++) {
            assertEquals(gui, call(KitEditor.class, "guiSlot", call(KitEditor.class, "kitSlot", gui)));
        }
        assertEquals(List.of(9, 35, 0, 8, 39, 36, 40, -1, -1),
                Stream.of(0, 26, 27, 35, 36, 39, 40, 41, 53).map(gui -> call(KitEditor.class, "kitSlot", gui)).toList());
    }

    @Test
    void levelsStayWithinOneToTenAndDurationsCycle() throws Exception {
        // Speed starts at 9 and haste at 2. Two raises stop speed at 10, two right clicks stop
        // haste at 1, and neither saved map gains a duration key.
        seed("kits:\n  fx:\n    effects:\n    - type: speed\n      level: 9\n    - type: haste\n      level: 2\n");
        try (TestServer server = new TestServer(dir)) {
            server.run("join Op op", "Op /sr kit edit fx", "Op click 14", "tick", "Op click 0", "Op click 0",
                    "Op click 1 right", "Op click 1 right");
        }
        assertEquals(List.of(Map.of("type", "speed", "level", 10), Map.of("type", "haste", "level", 1)),
                saved("fx").getMapList("effects"));
        // nextDuration steps -1, 10, 30, 60, 120 and wraps to -1. A value outside the cycle, such
        // as 45, also restarts at -1.
        List<Integer> cycle = new ArrayList<>(List.of(-1));
        for (int i = 0; i < 5; i++) {
            cycle.add(call(EffectEditor.class, "nextDuration", cycle.getLast()));
        }
        assertEquals(List.of(-1, 10, 30, 60, 120, -1), cycle);
        assertEquals(-1, call(EffectEditor.class, "nextDuration", 45));
    }

    @Test
    void numberSettingsAreClampedAndRoundedToTheirStepAndChoicesToggle() throws Exception {
        // Each kit gets one click on its ability's settings screen. 3.3 becomes 4.0, 2 after
        // shift-left becomes 0.0, 60 after shift-left becomes 64, and the two fire clicks leave
        // the choices FIRE_TICK and LAVA.
        seed("kits:\n  cap:\n    ability: {type: fall-damage-cap, max-hearts: 3.3}\n"
                + "  low:\n    ability: {type: fall-damage-cap, max-hearts: 2}\n"
                + "  arrows:\n    ability: {type: arrow-on-hit, arrows: 60}\n  fire:\n    ability: {type: fire-immunity}\n");
        try (TestServer server = new TestServer(dir)) {
            server.run("join Op op");
            for (String click : List.of("cap 6", "low 2 shift_left", "arrows 6 shift_left", "fire 1", "fire 3")) {
                String[] w = click.split(" ", 2);
                server.run("Op /sr kit edit " + w[0], "Op click 15", "tick", "Op click 0", "tick", "Op click " + w[1]);
            }
        }
        // Index 1 is the value after type, so this read relies on the saved map keeping its key
        // order.
        assertEquals(List.of(4.0, 0.0, 64, List.of("FIRE_TICK", "LAVA")), Stream.of("cap", "low", "arrows", "fire")
                .map(id -> saved(id).getMapList("abilities").getFirst().values().toArray()[1]).toList());
    }

    @Test
    void promptWordsConfirmCancelUndoAndDoneAndOtherLinesStillReachChat() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            server.run("join Op op", "join Bob", "Op /sr kit edit warrior", "Op click 11");
            // In the name prompt, confirm before any preview only repeats the instruction, and
            // done is taken as a name and previewed. The other player's line still reaches chat,
            // and a padded, mixed-case Cancel ends the prompt and reopens the hub. In the
            // description prompt, undo before any line leaves nothing, and DONE saves the one
            // line.
            String out = server.run("Op chat confirm", "tick", "Op chat done", "tick", "Bob chat hi", "Op chat  Cancel ",
                    "tick", "Op click 12", "Op chat undo", "tick", "Op chat &aA", "tick", "Op chat DONE", "tick");
            for (String line : List.of("Type the new name in chat", "Preview: done.", "[chat] <Bob> hi", "Cancelled.",
                    "[Op opens] Edit kit warrior (27)", "Description saved (1 lines).")) {
                assertTrue(out.contains(line), line + "\n" + out);
            }
            assertFalse(out.contains("[chat] <Op>"), out);
        }
        // Warrior keeps its seeded name because the name prompt was cancelled.
        assertEquals(List.of("<red>Warrior", List.of("<green>A")),
                List.of(saved("warrior").get("name"), saved("warrior").getStringList("description")));
    }

    @Test
    void aPlainIconSavesAsItsMaterialAndANamedOrEnchantedOneAsTheFullItem() throws Exception {
        try (TestServer server = new TestServer(dir)) {
            // DIAMOND, the wand and later the sword sit in hotbar slots 0, 1 and 2, which are raw
            // 54, 55 and 56 in the hub and 81-83 in the items screen. The sword is taken from
            // warrior's gui 27 into raw 83 and the change is discarded, so the kit keeps its sword
            // while Op holds one too.
            server.run("join Op op", "Op give DIAMOND", "Op /sr wand", "Op /sr kit create plain", "Op click 54",
                    "Op click 10", "tick", "Op click 54", "Op /sr kit create named", "Op click 55", "Op click 10", "tick",
                    "Op click 55", "Op /sr kit edit warrior", "Op click 13", "tick", "Op click 27", "Op click 83",
                    "Op click 45", "tick", "Op /sr kit create enchanted", "Op click 56", "Op click 10", "tick");
        }
        assertEquals("DIAMOND", saved("plain").get("icon"));
        assertEquals("Region wand", plain(saved("named").getItemStack("icon")));
        ItemStack enchanted = saved("enchanted").getItemStack("icon");
        assertEquals("IRON_SWORD [sharpness=1]", enchanted.getType() + " " + enchanted.getItemMeta().getEnchants()
                .entrySet().stream().map(e -> e.getKey().getKey().getKey() + "=" + e.getValue()).toList());
    }

    // ---- helpers ----

    private void seed(String kitsYml) throws Exception {
        // The folder must exist before the write, and the seed is read only when the server
        // starts.
        Files.createDirectories(dir.resolve("plugins/CalriTia"));
        Files.writeString(dir.resolve("plugins/CalriTia/kits.yml"), kitsYml);
    }

    private ConfigurationSection saved() {
        // The file is read fresh on each call, so it is called after the server is closed; the
        // result is null when the file has no kits section.
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/CalriTia/kits.yml").toFile())
                .getConfigurationSection("kits");
    }

    private ConfigurationSection saved(String id) {
        // Null when the id is absent, which the delete test relies on.
        return saved().getConfigurationSection(id);
    }

    private static String plain(ItemStack item) {
        // Flattens the display name to plain text, dropping its colors.
        return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
    }

    private static int call(Class<?> owner, String name, int arg) {
        // Looks up a declared static int-to-int method by name, opens it for access and invokes it
        // with no receiver; any reflective failure fails the test as an AssertionError.
        try {
            Method method = owner.getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            return (int) method.invoke(null, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
