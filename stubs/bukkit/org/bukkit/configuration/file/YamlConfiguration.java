// Stand-in for the Bukkit API: only the members this plugin calls, handing on to SnakeYAML.
// Dotted paths are nested sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Map<Object, Object> values = new LinkedHashMap<Object, Object>();
    private final Map<Object, Object> defaults = new LinkedHashMap<Object, Object>();
    private final Options options = new Options();

    /** A missing file loads as an empty configuration. */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // Malformed YAML throws out of this method, since SnakeYAML's exception is
                // unchecked and only IOException is caught, and a top level that is not a map
                // silently loads as empty; Bukkit reports both as InvalidConfigurationException,
                // logs it and still returns the configuration.
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map) {
                    config.values = (Map<Object, Object>) loaded;
                }
            } catch (IOException e) {
                System.out.println("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        Map<Object, Object> section = defaults;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            section = section(section, keys[i]);
        }
        section.put(keys[keys.length - 1], value);
    }

    /** The text of the scalar at the path, from the file or else the defaults; null if neither holds one. */
    public String getString(String path) {
        Object value = get(values, path);
        if (value == null) {
            value = get(defaults, path);
        }
        return value == null || value instanceof Map || value instanceof List ? null : String.valueOf(value);
    }

    public void save(String path) throws IOException {
        File file = new File(path);
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Map<Object, Object> data = values;
        if (options.copyDefaults) {
            data = new LinkedHashMap<Object, Object>(values);
            merge(data, defaults);
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.copyHeader && options.header != null) {
                for (String line : options.header.split("\n")) {
                    writer.write("# " + line + "\n");
                }
            }
            if (!data.isEmpty()) {
                new Yaml(dumperOptions).dump(data, writer);
            }
        }
    }

    private static Object get(Map<Object, Object> section, String path) {
        Object value = section;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> section(Map<Object, Object> parent, Object key) {
        Object child = parent.get(key);
        if (!(child instanceof Map)) {
            child = new LinkedHashMap<Object, Object>();
            parent.put(key, child);
        }
        return (Map<Object, Object>) child;
    }

    /** Copies into target whatever of the defaults it lacks, section by section. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<Object, Object> target, Map<Object, Object> defaults) {
        for (Map.Entry<Object, Object> entry : defaults.entrySet()) {
            if (entry.getValue() instanceof Map) {
                Map<Object, Object> section = new LinkedHashMap<Object, Object>(section(target, entry.getKey()));
                target.put(entry.getKey(), section);
                merge(section, (Map<Object, Object>) entry.getValue());
            } else if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static class Options {
        private String header;
        private boolean copyHeader;
        private boolean copyDefaults;

        public Options header(String header) {
            this.header = header;
            return this;
        }

        public Options copyHeader(boolean copyHeader) {
            this.copyHeader = copyHeader;
            return this;
        }

        public Options copyDefaults(boolean copyDefaults) {
            this.copyDefaults = copyDefaults;
            return this;
        }
    }
}
