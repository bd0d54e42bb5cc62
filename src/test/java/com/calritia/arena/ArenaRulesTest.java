package com.calritia.arena;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

class ArenaRulesTest {

    @Test
    void blockPosParsesItsStoredFormOnly() {
        BlockPos pos = new BlockPos(12, -64, -3);
        assertEquals(pos, BlockPos.parse(pos.serialize()));
        assertEquals(pos, BlockPos.parse(" 12, -64 ,-3"));
        for (String bad : new String[] {null, "", "1,2", "1,2,3,", "1,2,x", "1.5,2,3"}) {
            assertNull(BlockPos.parse(bad), bad);
        }
    }

    @Test
    void storedLocationReadsAnyNumbersAndRejectsAMistypedOne() {
        StoredLocation loc = new StoredLocation("a1", 1.5, 65, -2.5, 90f, -10f);
        assertEquals(loc, StoredLocation.deserialize(loc.serialize()));
        Map<String, Object> map = new HashMap<>(Map.of("world", "a1", "x", 1, "y", 65, "z", -2, "yaw", 0, "pitch", 0));
        assertEquals(new StoredLocation("a1", 1, 65, -2, 0, 0), StoredLocation.deserialize(map));
        map.put("pitch", "up");
        assertNull(StoredLocation.deserialize(map));
    }

    @Test
    void regionSortsItsCornersAndHoldsWholeBlocks() {
        Region r = Region.of(new BlockPos(9, 80, -1), new BlockPos(0, 60, 5));
        assertEquals(new Region(new BlockPos(0, 60, -1), new BlockPos(9, 80, 5)), r);
        assertEquals(List.of(10, 21, 7), List.of(r.sizeX(), r.sizeY(), r.sizeZ()));
        assertTrue(r.contains(0, 60, -1) && r.contains(9.99, 80.99, 5.99));
        assertFalse(r.contains(10, 70, 0) || r.contains(-0.01, 70, 0) || r.contains(5, 81, 0));
        assertTrue(r.contains(new BlockPos(9, 80, 5)) && !r.contains(new BlockPos(9, 81, 5)));
    }

    @Test
    void problemsListEveryMissingOrMisplacedPart() {
        Arena arena = new Arena("desert", "a1");
        assertEquals(List.of("no-template", "no-region", "too-few-spawns", "no-lobby", "no-spectator",
                "no-sandstone"), keys(arena.problems(2, false)));

        arena.setRegion(Region.of(new BlockPos(0, 60, 0), new BlockPos(9, 80, 9)));
        arena.addSpawn(new StoredLocation("a1", 0.5, 65, 0.5, 0, 0));
        arena.addSpawn(new StoredLocation("a1", 9.5, 80, 9.5, 0, 0));
        arena.setLobby(new StoredLocation("world", 0, 64, 0, 0, 0));
        arena.setSpectator(new StoredLocation("a1", 5, 90, 5, 0, 0));
        arena.setSandstone(60, 80);
        assertEquals(List.of(), arena.problems(2, true));

        arena.addSpawn(new StoredLocation("a1", 10, 65, 5, 0, 0));
        arena.addSpawn(new StoredLocation("b2", 5, 65, 5, 0, 0));
        arena.setSpectator(new StoredLocation("b2", 5, 70, 5, 0, 0));
        arena.setSandstone(59, 80);
        List<Arena.Problem> problems = arena.problems(5, true);
        assertEquals(List.of("too-few-spawns", "spawn-outside", "spawn-outside", "spectator-wrong-world",
                "sandstone-outside"), keys(problems));
        assertEquals("3 4", text(problems.get(1)) + " " + text(problems.get(2)));
    }

    private static List<String> keys(List<Arena.Problem> problems) {
        return problems.stream().map(p -> p.messageKey().substring("problem.".length())).toList();
    }

    private static String text(Arena.Problem problem) {
        return PlainTextComponentSerializer.plainText()
                .serialize(MiniMessage.miniMessage().deserialize("<index>", problem.placeholders()));
    }
}
