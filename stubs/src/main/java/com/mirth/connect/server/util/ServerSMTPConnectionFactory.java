// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.util;

import java.util.Properties;

import com.mirth.connect.server.controllers.ConfigurationController;

/**
 * Builds an SMTP connection from the server settings (smtp.host, smtp.port, smtp.from,
 * smtp.username, smtp.password).
 */
public class ServerSMTPConnectionFactory {

    private static final int DEFAULT_PORT = 25;

    private ServerSMTPConnectionFactory() {
    }

    public static ServerSMTPConnection createSMTPConnection() {
        Properties settings = ConfigurationController.getInstance().getServerSettings();
        String host = settings.getProperty("smtp.host");
        if (host == null || host.isBlank()) {
            return null;
        }
        String portSetting = settings.getProperty("smtp.port");
        int port = DEFAULT_PORT;
        if (portSetting != null && !portSetting.isBlank()) {
            try {
                port = Integer.parseInt(portSetting.trim());
            } catch (NumberFormatException e) {
                throw new IllegalStateException("Invalid smtp.port setting: " + portSetting, e);
            }
        }
        return new ServerSMTPConnection(host.trim(), port, settings.getProperty("smtp.from"),
                settings.getProperty("smtp.username"), settings.getProperty("smtp.password"));
    }
}
