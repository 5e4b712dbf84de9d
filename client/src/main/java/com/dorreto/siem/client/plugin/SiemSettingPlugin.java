/*
 * Hooks the client side of the plugin into the settings framework. The constructor first registers
 * the shared serializable classes, then builds the single notice panel that getSettingsPanel hands
 * out. The plugin point name comes from shared constants, and the lifecycle hooks are empty.
 */
package com.dorreto.siem.client.plugin;

import com.dorreto.siem.client.panel.SiemSettingPanel;
import com.dorreto.siem.shared.SerializationController;
import com.dorreto.siem.shared.SiemConstants;
import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.plugins.SettingsPanelPlugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiemSettingPlugin extends SettingsPanelPlugin {

	private static final Logger logger = LogManager.getLogger(SiemSettingPlugin.class);

	private SiemSettingPanel settingPanel;

	public SiemSettingPlugin(String name) {
		super(name);
		// Register the shared serializable classes
		SerializationController.registerSerializableClasses();

		try {
			settingPanel = new SiemSettingPanel("SIEM", this);
		} catch (Exception e) {
			logger.error("Failed to create SiemSettingPanel", e);
			// The checked exception is rethrown as an unchecked one because the constructor
			// declares none, so construction fails instead of leaving settingPanel null.
			throw new RuntimeException("Failed to initialize SiemSettingPlugin", e);
		}
	}

	@Override
	public AbstractSettingsPanel getSettingsPanel() {
		// Returns the one instance built in the constructor, not a new panel on each call.
		return settingPanel;
	}

	@Override
	public String getPluginPointName() {
		return SiemConstants.PLUGIN_POINT;
	}

	/**
	 * Start, stop and reset do no work for this plugin.
	 */
	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void reset() {

	}
}
