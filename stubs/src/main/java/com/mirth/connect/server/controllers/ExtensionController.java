// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.controllers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.mirth.connect.model.PluginMetaData;

/**
 * Knows the installed plugins ("SIEM Plugin" and "SSL Settings") and keeps each plugin's
 * properties in memory.
 */
public class ExtensionController {

    private static final ExtensionController INSTANCE = new ExtensionController();

    private final Map<String, Properties> pluginProperties = new HashMap<>();

    private ExtensionController() {
    }

    public static ExtensionController getInstance() {
        return INSTANCE;
    }

    /**
     * Gives a fresh map naming two fixed plugins on every call, unlike Mirth Connect, which
     * reports the extensions actually installed.
     */
    public Map<String, PluginMetaData> getPluginMetaData() {
        Map<String, PluginMetaData> plugins = new LinkedHashMap<>();
        plugins.put("SIEM Plugin", new PluginMetaData("SIEM Plugin"));
        plugins.put("SSL Settings", new PluginMetaData("SSL Settings"));
        return plugins;
    }

    public synchronized Properties getPluginProperties(String pluginName) {
        Properties copy = new Properties();
        Properties stored = pluginProperties.get(pluginName);
        if (stored != null) {
            copy.putAll(stored);
        }
        return copy;
    }

    public synchronized Properties getPluginProperties(String pluginName, Set<String> propertyKeys) {
        Properties copy = new Properties();
        Properties stored = pluginProperties.get(pluginName);
        if (stored != null && propertyKeys != null) {
            for (String key : propertyKeys) {
                String value = stored.getProperty(key);
                if (value != null) {
                    copy.setProperty(key, value);
                }
            }
        }
        return copy;
    }

    public synchronized void setPluginProperties(String pluginName, Properties properties, boolean mergeProperties) {
        Properties stored = mergeProperties ? pluginProperties.get(pluginName) : null;
        if (stored == null) {
            stored = new Properties();
            pluginProperties.put(pluginName, stored);
        }
        if (properties != null) {
            for (String key : properties.stringPropertyNames()) {
                stored.setProperty(key, properties.getProperty(key));
            }
        }
    }
}
