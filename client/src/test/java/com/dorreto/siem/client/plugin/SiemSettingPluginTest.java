/*
 * Builds the settings panel through SiemSettingPlugin and checks its tab name and the
 * unsupported-Java-UI notice.
 */
package com.dorreto.siem.client.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirth.connect.client.ui.AbstractSettingsPanel;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** The Administrator's settings panel, as the Administrator creates it. */
class SiemSettingPluginTest {

    @Test
    void panelShowsTheNoticeThatTheJavaUiIsNoLongerSupported() {
        AbstractSettingsPanel panel = new SiemSettingPlugin("SIEM").getSettingsPanel();

        assertEquals("SIEM", panel.getTabName());
        // Relies on the notice label being the panel's first child; adding a component before it
        // breaks this cast.
        JLabel notice = (JLabel) panel.getComponent(0);
        assertTrue(notice.getText().contains("Java UI is no longer supported."));
    }
}
