/*
 * Supplies a settings tab with no editable fields: it shows only a centered, grey, italic notice
 * pointing users to the web interface. Its refresh and save hooks do no work, and save always
 * reports success.
 */
package com.dorreto.siem.client.panel;

import com.dorreto.siem.client.plugin.SiemSettingPlugin;
import com.mirth.connect.client.ui.AbstractSettingsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * SIEM plugin settings panel.
 * Java UI is no longer supported.
 */
public class SiemSettingPanel extends AbstractSettingsPanel {

    public SiemSettingPanel(String tabName, SiemSettingPlugin siemSettingPlugin) throws Exception {
        super(tabName);
        setLayout(new BorderLayout());
        // The html wrapper lets the label break the text with br and center both lines, while
        // JLabel.CENTER centers the block horizontally.
        JLabel notice = new JLabel(
                "<html><div style='text-align:center;'>"
                + "Java UI is no longer supported.<br>"
                + "Please use the Web UI to configure this plugin."
                + "</div></html>",
                JLabel.CENTER);
        notice.setFont(notice.getFont().deriveFont(Font.ITALIC, 16f));
        notice.setForeground(new Color(120, 120, 120));
        add(notice, BorderLayout.CENTER);
    }

    @Override
    public void doRefresh() {
        // no-op
    }

    @Override
    public boolean doSave() {
        // There is nothing to persist, so success is reported unconditionally.
        return true;
    }
}
