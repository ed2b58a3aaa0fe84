/*
 * Loads the eight message texts for a chosen language into the Language map, writing an English
 * default file when none exists. createLanguage seeds lang/EN.yml with defaults and saves it. It
 * then calls loadLanguage, which re-reads the file from disk by its code, so after a successful
 * save the map holds exactly what was written.
 */
package net.ixsalin.BurningBoardBridge.Configs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class Languages {
    public void createLanguage(HashMap<String, String> Language) {
        // createLanguage is called only when EN.yml is missing, so this normally starts empty and
        // every default below goes into it.
        YamlConfiguration langFileEN = YamlConfiguration.loadConfiguration(new File("plugins/BurningBoard Bridge/lang/EN.yml"));
        langFileEN.addDefault("Join Message", "&c%player &ajoined %servername!");
        langFileEN.addDefault("Leave Message", "&c%player &aleft %servername!");
        langFileEN.addDefault("No permissions", "&cYou have no permissions for this command!");
        langFileEN.addDefault("Registration.Wrong command", "&7Use '/register <Email> <Password>'.");
        langFileEN.addDefault("Registration.Already done", "&cYou are already registered!");
        langFileEN.addDefault("Registration.Error", "&cThere's something wrong! Please contact an administrator.");
        langFileEN.addDefault("Registration.Misconfiguration", "&cThere's something wrong in the configuration file! Please contact an administrator.");
        langFileEN.addDefault("Registration.Success", "&aSuccessfully registered, Welcome! Board-URL: &9%boardurl&a.");
        // Without this, the defaults would stay in memory only, and save would write none of them.
        langFileEN.options().copyDefaults(true);
        try {
            System.out.println("[BurningBoard Bridge] Creating lang/EN.yml ..");
            langFileEN.save("plugins/BurningBoard Bridge/lang/EN.yml");
            // Reloading through loadLanguage keeps one path for filling the map, whether the file
            // was just written or already existed.
            loadLanguage(Language, "EN");
        } catch (IOException e) {
            // When saving fails, loadLanguage is skipped, so the map gets none of the eight keys.
            System.out.println("[BurningBoard Bridge] Error(#002): Could not save the default(/english) language file.");
        }
    }

    public void loadLanguage(HashMap<String, String> Language, String lang) {
        // Any code works, e.g. DE reads lang/DE.yml. A key missing from that file is stored as
        // null.
        YamlConfiguration langFile = YamlConfiguration.loadConfiguration(new File("plugins/BurningBoard Bridge/lang/" + lang + ".yml"));
        Language.put("Join Message", langFile.getString("Join Message"));
        Language.put("Leave Message", langFile.getString("Leave Message"));
        Language.put("No permissions", langFile.getString("No permissions"));
        Language.put("Registration.Wrong command", langFile.getString("Registration.Wrong command"));
        Language.put("Registration.Already done", langFile.getString("Registration.Already done"));
        Language.put("Registration.Error", langFile.getString("Registration.Error"));
        Language.put("Registration.Misconfiguration", langFile.getString("Registration.Misconfiguration"));
        Language.put("Registration.Success", langFile.getString("Registration.Success"));
        System.out.println("[BurningBoard Bridge] Loading lang/" + lang + ".yml ..");
    }
}
