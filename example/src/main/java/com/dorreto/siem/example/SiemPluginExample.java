/*
 * Runs both halves of the SIEM plugin in one JVM. The server plugin's own plugin-point name is the
 * key for the properties passed to init, and the same name is handed to the client plugin that
 * builds the settings panel. A server failure is printed and does not stop the window from being
 * shown.
 */
package com.dorreto.siem.example;

import com.dorreto.siem.client.plugin.SiemSettingPlugin;
import com.dorreto.siem.server.plugin.SiemPlugin;
import com.mirth.connect.client.ui.AbstractSettingsPanel;
import com.mirth.connect.server.controllers.ExtensionController;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays Mirth Connect's part at start-up, on the stand-ins in stubs/: the server
 * initialises and starts the SIEM server plugin, and the Administrator shows the
 * client plugin's settings panel.
 */
public class SiemPluginExample {

    public static void main(String[] args) {
        // ── Server ───────────────────────────────────────────────────────────
        SiemPlugin plugin = new SiemPlugin();
        String name = plugin.getPluginPointName();
        System.out.println("Server: initialising " + name);
        try {
            // With the stub controller this is an empty Properties, because nothing has stored
            // settings under this name before init.
            plugin.init(ExtensionController.getInstance().getPluginProperties(name));
            plugin.start();
            System.out.println("Server: " + name + " started");
        } catch (RuntimeException e) {
            // Only unchecked exceptions are caught here, so an init or start failure is printed
            // and the Administrator part below still runs.
            System.out.println("Server: " + name + " not started: " + e.getMessage());
        }

        // ── Administrator ────────────────────────────────────────────────────
        AbstractSettingsPanel panel = new SiemSettingPlugin(name).getSettingsPanel();
        // Swing components must be built and shown on the event dispatch thread, so this is queued
        // there, and main returns while the window stays open.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(panel.getTabName());
            // Closing the window exits the JVM, which ends the server plugin too.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(panel);
            frame.setSize(640, 360);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            System.out.println("Administrator: settings tab \"" + panel.getTabName() + "\" shown");
        });
    }
}
