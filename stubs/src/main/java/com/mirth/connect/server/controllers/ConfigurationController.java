// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.controllers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.net.ssl.SSLContext;

import com.mirth.commons.encryption.Encryptor;

/**
 * The host's server configuration. Server settings are kept in memory; the keys used are:
 * <ul>
 * <li>{@code server.name} - the server's name (default: the local host name)</li>
 * <li>{@code https.ciphersuites} - comma-separated HTTPS cipher suites (default: the JVM's)</li>
 * <li>{@code smtp.host}, {@code smtp.port}, {@code smtp.from}, {@code smtp.username},
 * {@code smtp.password} - the SMTP server used to send mail</li>
 * </ul>
 */
public class ConfigurationController {

    private static final ConfigurationController INSTANCE = new ConfigurationController();

    private final String serverId = UUID.randomUUID().toString();
    private final Encryptor encryptor;
    private final Properties serverSettings = new Properties();

    private ConfigurationController() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            encryptor = new Encryptor(generator.generateKey());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the AES key", e);
        }
    }

    public static ConfigurationController getInstance() {
        return INSTANCE;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        String name = getServerSettings().getProperty("server.name");
        if (name != null && !name.isBlank()) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public String[] getHttpsCipherSuites() {
        String setting = getServerSettings().getProperty("https.ciphersuites");
        if (setting != null && !setting.isBlank()) {
            List<String> suites = new ArrayList<>();
            for (String suite : setting.split(",")) {
                if (!suite.isBlank()) {
                    suites.add(suite.trim());
                }
            }
            return suites.toArray(new String[0]);
        }
        try {
            return SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No default SSL context", e);
        }
    }

    public Encryptor getEncryptor() {
        return encryptor;
    }

    public synchronized Properties getServerSettings() {
        Properties copy = new Properties();
        copy.putAll(serverSettings);
        return copy;
    }

    public synchronized void setServerSettings(Properties settings) {
        if (settings != null) {
            for (String key : settings.stringPropertyNames()) {
                serverSettings.setProperty(key, settings.getProperty(key));
            }
        }
    }
}
