// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.plugins;

import com.mirth.connect.client.ui.AbstractSettingsPanel;

/**
 * Client plugin point that contributes a settings panel.
 */
public abstract class SettingsPanelPlugin {

    private final String name;

    public SettingsPanelPlugin(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract AbstractSettingsPanel getSettingsPanel();

    public abstract String getPluginPointName();

    public abstract void start();

    public abstract void stop();

    public abstract void reset();
}
