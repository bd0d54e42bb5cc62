// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.block.data;

import org.bukkit.Material;

/** What a block is. */
public record BlockData(Material getMaterial) {
}
