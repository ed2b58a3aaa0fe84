/*
 * Reads the plugin's config.yml into a flat String map, writing a default file first when none
 * exists. The YAML is loaded once, when the object is constructed. createConfiguration adds
 * sixteen defaults and a header, saves them, and then calls loadConfiguration. loadConfiguration
 * copies each of the same sixteen keys into the map under its full dotted path, so the map's keys
 * match the YAML paths exactly.
 */
package net.ixsalin.BurningBoardBridge.Configs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class Configuration {
    /**
     * Loaded at construction, so loadConfiguration sees the file as it was then. When the file is
     * absent, Bukkit yields an empty configuration, which createConfiguration then fills with
     * defaults.
     */
    YamlConfiguration configFile = YamlConfiguration.loadConfiguration(new File("plugins/BurningBoard Bridge/config.yml"));

    public void createConfiguration(HashMap<String, String> Config) {
        configFile.options().header("Please use a database with a password protection! For more informations (Configuration, Help, ...) visit: http://plugin-docs.example");
        configFile.addDefault("Config.Generally.Language", "EN");
        configFile.addDefault("Config.Generally.Server name", "Minecraft");
        configFile.addDefault("Config.Generally.Board URL", "http://board.example.net");
        configFile.addDefault("Config.Database.MySQL Server Host", "example.net");
        configFile.addDefault("Config.Database.MySQL Server Port", "3306");
        configFile.addDefault("Config.Database.Database Username", "root");
        configFile.addDefault("Config.Database.Database Passwort", "");
        configFile.addDefault("Config.Database.Database Name", "minecraft");
        // onEnable and Register act only on 3.X or 4.X; any other value leads to the
        // Registration.Misconfiguration message.
        configFile.addDefault("Config.Database.WBB Version", "3.X");
        configFile.addDefault("Config.Database.WCF Installation Number", "1");
        configFile.addDefault("Config.Player.Join message", "yes");
        configFile.addDefault("Config.Player.Leave message", "yes");
        configFile.addDefault("Config.Registration.Everyone group ID", "1"); //everyone
        configFile.addDefault("Config.Registration.Users group ID", "3"); //normal (registered users)
        configFile.addDefault("Config.Registration.User rank ID", "4"); //Builder
        configFile.addDefault("Config.Registration.Usertitle", "Builder");
        // copyHeader makes save write the header set above into the file.
        configFile.options().copyHeader(true);
        // copyDefaults turns the defaults into real values, so save writes them to disk and
        // getString returns them.
        configFile.options().copyDefaults(true);
        try {
            System.out.println("[BurningBoard Bridge] Creating config.yml ..");
            configFile.save("plugins/BurningBoard Bridge/config.yml");
            // This runs only after a successful save. On IOException the map receives none of
            // these keys.
            loadConfiguration(Config);
        } catch (IOException e) {
            System.out.println("[BurningBoard Bridge] Error(#001): " + e);
        }
    }

    public void loadConfiguration(HashMap<String, String> Config) {
        // Values are copied as strings, so numbers such as the port 3306 or the group IDs stay
        // text here. A key missing from the file is stored as null.
        Config.put("Config.Generally.Language", configFile.getString("Config.Generally.Language"));
        Config.put("Config.Generally.Server name", configFile.getString("Config.Generally.Server name"));
        Config.put("Config.Generally.Board URL", configFile.getString("Config.Generally.Board URL"));
        Config.put("Config.Database.MySQL Server Host", configFile.getString("Config.Database.MySQL Server Host"));
        Config.put("Config.Database.MySQL Server Port", configFile.getString("Config.Database.MySQL Server Port"));
        Config.put("Config.Database.Database Username", configFile.getString("Config.Database.Database Username"));
        Config.put("Config.Database.Database Passwort", configFile.getString("Config.Database.Database Passwort"));
        Config.put("Config.Database.Database Name", configFile.getString("Config.Database.Database Name"));
        Config.put("Config.Database.WBB Version", configFile.getString("Config.Database.WBB Version"));
        Config.put("Config.Database.WCF Installation Number", configFile.getString("Config.Database.WCF Installation Number"));
        Config.put("Config.Player.Join message", configFile.getString("Config.Player.Join message"));
        Config.put("Config.Player.Leave message", configFile.getString("Config.Player.Leave message"));
        Config.put("Config.Registration.Everyone group ID", configFile.getString("Config.Registration.Everyone group ID"));
        Config.put("Config.Registration.Users group ID", configFile.getString("Config.Registration.Users group ID"));
        Config.put("Config.Registration.User rank ID", configFile.getString("Config.Registration.User rank ID"));
        Config.put("Config.Registration.Usertitle", configFile.getString("Config.Registration.Usertitle"));
        System.out.println("[BurningBoard Bridge] Loading config.yml ..");
    }
}
