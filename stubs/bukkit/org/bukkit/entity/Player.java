// Stand-in for the Bukkit API: only the members this plugin calls. A player of the stand-in
// server: it holds just the permissions it was given and prints what it is sent.
package org.bukkit.entity;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private final Set<String> permissions;
    private final PrintStream out;

    public Player(String name, InetSocketAddress address, Set<String> permissions, PrintStream out) {
        this.name = name;
        this.address = address;
        this.permissions = permissions;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    /** The offline-mode UUID, as a server without sign-in gives it. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean hasPermission(String permission) {
        // Only the given nodes count here; Bukkit also applies permission defaults and operator
        // rights.
        return permissions.contains(permission);
    }

    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }
}
