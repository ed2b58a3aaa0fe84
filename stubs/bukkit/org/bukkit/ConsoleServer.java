// Stand-in for a Bukkit server: it does the host's part for this plugin and no more. It reads
// plugin.yml from the class path, creates the main class, calls onEnable and then takes console
// lines from standard input until `stop` or the end of input, which call onDisable:
//   join <player> <ip> [permission ...]   quit <player>   kick <player>
//   cmd <player> <label> [args ...]       stop
// The plugin's files land in ./plugins/ of the current folder, as on a server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server {
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new HashMap<String, Player>();
    /** Command name by each of its labels: the name itself and its aliases. */
    private final Map<String, String> commands = new HashMap<String, String>();
    private final Map<String, String> usages = new HashMap<String, String>();
    private final PrintStream out;
    private JavaPlugin plugin;

    public ConsoleServer(PrintStream out) {
        this.out = out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
            String name = command.getKey();
            commands.put(name.toLowerCase(), name);
            // A command without aliases throws NullPointerException here; Bukkit accepts it.
            for (Object alias : (List<Object>) command.getValue().get("aliases")) {
                commands.put(String.valueOf(alias).toLowerCase(), name);
            }
            usages.put(name, (String) command.getValue().get("usage"));
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this);
        out.println("Enabling " + description.get("name") + " v" + description.get("version"));
        plugin.onEnable();
    }

    /** Runs one console line; false once the server is to stop. */
    public boolean handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        // the permissions of join, the args of cmd
        String[] rest = Arrays.copyOfRange(words, Math.min(3, words.length), words.length);
        if (words[0].equals("stop")) {
            return false;
        } else if (words[0].equals("join") && words.length >= 3) {
            Player player = new Player(words[1], new InetSocketAddress(words[2], 25565),
                    new HashSet<String>(Arrays.asList(rest)), out);
            players.put(player.getName(), player);
            PlayerJoinEvent event = new PlayerJoinEvent(player, player.getName() + " joined the game");
            pluginManager.callEvent(event);
            // A null join message prints "null" here; Bukkit sends none.
            out.println(event.getJoinMessage());
        } else if (words.length >= 2 && words[0].matches("cmd|quit|kick") && !players.containsKey(words[1])) {
            out.println(words[1] + " is not online.");
        } else if (words[0].equals("cmd") && words.length >= 3) {
            String name = commands.get(words[2].toLowerCase());
            if (name == null) {
                out.println("Unknown command: " + words[2]);
            } else if (!plugin.onCommand(players.get(words[1]), new Command(name), words[2], rest)) {
                out.println(usages.get(name).replace("<command>", words[2]));
            }
        } else if (words[0].equals("quit") && words.length == 2) {
            PlayerQuitEvent event = new PlayerQuitEvent(players.get(words[1]), words[1] + " left the game");
            pluginManager.callEvent(event);
            out.println(event.getQuitMessage());
            players.remove(words[1]);
        } else if (words[0].equals("kick") && words.length == 2) {
            PlayerKickEvent event = new PlayerKickEvent(players.get(words[1]), words[1] + " left the game");
            pluginManager.callEvent(event);
            out.println(event.getLeaveMessage());
            players.remove(words[1]);
        } else {
            out.println("Unknown console line. Use: join <player> <ip> [permission ...] | cmd <player> <label> [args ...] | quit <player> | kick <player> | stop");
        }
        return true;
    }

    public void stop() {
        out.println("Disabling the plugin");
        plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.handle(line)) {
        }
        server.stop();
    }
}
