/*
 * Bukkit plugin entry point that links a Minecraft server to a Burning Board forum database. On
 * enable it fills the shared Config and Language maps from YAML files and picks a WBB3_SQL or
 * WBB4_SQL datasource from the configured WBB version. It then checks a column and builds the
 * player listener with the same maps and datasource. The register or reg command passes a player's
 * email and password to Register together with that datasource. On disable the datasource is
 * closed if one was created.
 */
package net.ixsalin.BurningBoardBridge;

import java.sql.SQLException;
import java.util.HashMap;

import net.ixsalin.BurningBoardBridge.Commands.Register;
import net.ixsalin.BurningBoardBridge.Configs.Configs;
import net.ixsalin.BurningBoardBridge.Listener.PlayerListener;
import net.ixsalin.BurningBoardBridge.Misc.Messages;
import net.ixsalin.BurningBoardBridge.SQLSource.Datasource;
import net.ixsalin.BurningBoardBridge.SQLSource.MiniConnectionPoolManager;
import net.ixsalin.BurningBoardBridge.SQLSource.WBB3_SQL;
import net.ixsalin.BurningBoardBridge.SQLSource.WBB4_SQL;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class BurningBoardBridge extends JavaPlugin {
    //Config HashMaps
    HashMap<String, String> Config = new HashMap<String, String>();
    HashMap<String, String> Language = new HashMap<String, String>();
    //Variables
    Configs configs = new Configs();
    Messages msg = new Messages(Config, Language);
    private PlayerListener playerListener;
    //Database
    private BurningBoardBridge plugin;
    private Datasource database;




    @Override
    public void onEnable() {
        // This must run first, because the WBB version key read just below comes from the Config
        // map this call fills.
        configs.loadConfigs(Config, Language);
        try {
            if (Config.get("Config.Database.WBB Version").equals("3.X")) {
                database = new WBB3_SQL(Config);
            } else if (Config.get("Config.Database.WBB Version").equals("4.X")) {
                database = new WBB4_SQL(Config);
            } else {
                System.out.println("[BurningBoard Bridge] Error(#023) > " + Language.get("Registration.Misconfiguration"));
                // Returning here, or in any catch below, leaves database null and skips
                // loadListeners. The null check in onDisable covers that case.
                return;
            }
        } catch (ClassNotFoundException ex) {
            System.out.println("[BurningBoard Bridge] Error(#005) > Cannot connect to database: " + ex);
            return;
        } catch (SQLException ex) {
            System.out.println("[BurningBoard Bridge] Error(#006) > Cannot connect to database: " + ex);
            return;
        } catch (MiniConnectionPoolManager.TimeoutException ex) {
            System.out.println("[BurningBoard Bridge] Error(#007) > Cannot connect to database: " + ex);
            return;
        }
        // When columnExists returns false, only an info line is logged here before loading
        // continues.
        if (!database.columnExists()) {
            System.out.println("[BurningBoard Bridge] Info > Creating UUID column in user table ..");
        }
        loadListeners();
    }

    @Override
    public void onDisable() {
        if (database != null)
            database.close();
    }

    public void loadListeners() {
        playerListener = new PlayerListener(this, Config, Language, database);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args) {
        // Only a player can register; any other sender, such as the console, gets the usage text.
        if (!(sender instanceof Player))
            return false;
        Player p = (Player) sender;
        if (cmd.getName().equalsIgnoreCase("register") | cmd.getName().equalsIgnoreCase("reg")) {
            if (p.hasPermission("bbbridge.register")) {
                // Exactly two arguments, email then password, are required, because Register reads
                // args[0] and args[1] without checking their count.
                if (args.length != 2) {
                    p.sendMessage(msg.getMessage(p, Language.get("Registration.Wrong command")));
                    return true;
                }
                // The result of execute becomes the command result; it always returns true.
                return new Register(cmd, args, p, database, Config, Language).execute();
            } else {
                p.sendMessage(msg.getMessage(p, Language.get("No permissions")));
                return true;
            }

        }
        return false;
    }
}
