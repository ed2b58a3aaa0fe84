/*
 * Fills the Config and Language maps from files under the plugin folder, falling back to default
 * files when the expected ones are missing.
 */
package net.ixsalin.BurningBoardBridge.Configs;

import java.io.File;
import java.util.HashMap;

public class Configs {
    Configuration configuration = new Configuration();
    Languages languages = new Languages();

    public void loadConfigs(HashMap<String, String> Config, HashMap<String, String> Language) {
        // Config loads first because the language code, such as EN, is read from it.
        loadConfigFile(Config);
        loadLanguageFile(Language, Config.get("Config.Generally.Language"));
    }

    public void loadConfigFile(HashMap<String, String> Config) {
        File configFile = new File("plugins/BurningBoard Bridge/config.yml");
        if (configFile.exists()) {
            configuration.loadConfiguration(Config);
        } else {
            configuration.createConfiguration(Config);
        }
    }

    public void loadLanguageFile(HashMap<String, String> Language, String lang) {
        File langFile = new File("plugins/BurningBoard Bridge/lang/" + lang + ".yml");
        if (langFile.exists()) {
            languages.loadLanguage(Language, lang);
        } else {
            // The fallback order is the chosen lang file, then an existing lang/EN.yml, then a
            // newly written English default.
            System.out.println("[BurningBoard Bridge] Unable to load lang/" + lang + ".yml > Using default english language file!");
            File langFileEN = new File("plugins/BurningBoard Bridge/lang/EN.yml");
            if (langFileEN.exists()) {
                languages.loadLanguage(Language, "EN");
            } else {
                languages.createLanguage(Language);
            }
        }
    }

}
