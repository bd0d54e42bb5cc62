// Part of the stand-in for the Paper server: only what CalriTia, the console and the tests call.
package org.bukkit.permissions;

/** A registered permission node and its default. */
public record Permission(String getName, String getDescription, PermissionDefault getDefault) {
}
