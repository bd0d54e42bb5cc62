package com.calritia.arena;

import static org.junit.jupiter.api.Assertions.*;

import com.calritia.storage.DataWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArenaManagerTest {

    @TempDir
    Path dir;

    @Test
    void loadingSkipsABrokenFileAndBrokenEntriesButKeepsTheRest() throws Exception {
        Path arenas = Files.createDirectories(dir.resolve("arenas"));
        Files.writeString(arenas.resolve("Desert.yml"), """
                world: a1
                region: {min: '9,80,9', max: '0,60,0'}
                spawns:
                - {world: a1, x: 1.5, y: 65, z: 1.5, yaw: 0, pitch: 0}
                - {world: a1, x: oops, y: 65, z: 2.5, yaw: 0, pitch: 0}
                - {world: a1, x: 3, y: 65, z: 3, yaw: 0, pitch: 0}
                chests: ['1,65,1', 'bad']
                chest-tiers: {'2,65,2': RARE}
                """);
        Files.writeString(arenas.resolve("broken.yml"), "world: [a1\n");
        Files.writeString(arenas.resolve("noworld.yml"), "spawns: []\n");
        Logger logger = Logger.getAnonymousLogger();
        ArenaManager manager = new ArenaManager(dir.toFile(), new DataWriter(logger), logger);
        manager.loadAll();

        assertEquals(List.of("desert"), manager.all().stream().map(Arena::name).toList());
        Arena arena = manager.get("DESERT").orElseThrow();
        assertEquals(Region.of(new BlockPos(0, 60, 0), new BlockPos(9, 80, 9)), arena.region());
        assertEquals(List.of(1.5, 3.0), arena.spawns().stream().map(StoredLocation::x).toList());
        assertEquals(List.of(new BlockPos(1, 65, 1), new BlockPos(2, 65, 2)), arena.chests());
        assertEquals("rare", arena.chestTier(new BlockPos(2, 65, 2)));
    }
}
