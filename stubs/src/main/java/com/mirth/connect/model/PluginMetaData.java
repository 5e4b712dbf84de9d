// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.model;

/**
 * Metadata of an installed plugin, reduced to its name.
 */
public class PluginMetaData {

    private final String name;

    public PluginMetaData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
