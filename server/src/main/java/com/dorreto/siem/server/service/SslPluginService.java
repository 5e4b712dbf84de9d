package com.dorreto.siem.server.service;

import com.mirth.connect.server.controllers.ExtensionController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service to interact with the SSL Settings plugin to retrieve truststores.
 */
public class SslPluginService {

    private static final Logger logger = LogManager.getLogger(SslPluginService.class);
    private static final String SSL_PLUGIN_NAME = "SSL Settings";
    private static final String SSL_MANAGER_SERVICE_CLASS = "com.dorreto.ssl.server.service.SSLManagerService";

    /**
     * volatile is required for this double-checked locking: without it, another thread could see a
     * non-null instance before its construction is visible.
     */
    private static volatile SslPluginService instance;

    private SslPluginService() {}

    public static SslPluginService getInstance() {
        if (instance == null) {
            synchronized (SslPluginService.class) {
                if (instance == null) {
                    instance = new SslPluginService();
                }
            }
        }
        return instance;
    }

    /**
     * Get list of truststore UIDs from the SSL Settings plugin.
     * Returns an empty list if the plugin is not installed.
     *
     * @return List of truststore UIDs, or empty list if plugin not available
     */
    public List<String> getTrustedStores() {
        // A missing plugin is not an error here. The caller gets an empty list, so the UI can show
        // no stores rather than fail.
        if (!isSslPluginInstalled()) {
            return Collections.emptyList();
        }

        try {
            Object sslService = getSslManagerServiceInstance();
            // Methods are looked up on the runtime class each call. If the plugin renames or drops
            // a method, NoSuchMethodException lands in the catch below.
            Method getAllTruststores = sslService.getClass().getMethod("getAllTruststores");
            @SuppressWarnings("unchecked")
            List<Object> truststores = (List<Object>) getAllTruststores.invoke(sslService);

            List<String> uids = new ArrayList<>();
            for (Object store : truststores) {
                Method getUid = store.getClass().getMethod("getUid");
                uids.add((String) getUid.invoke(store));
            }
            return uids;
        } catch (Exception e) {
            logger.warn("Failed to retrieve truststores from SSL Settings plugin", e);
            return Collections.emptyList();
        }
    }

    /**
     * Load a truststore as a KeyStore by UID from the SSL Settings plugin.
     *
     * @param uid The truststore UID
     * @return KeyStore instance
     * @throws Exception if the truststore cannot be found or loaded
     */
    public KeyStore getKeystoreForUid(String uid) throws Exception {
        if (!isSslPluginInstalled()) {
            throw new IllegalStateException("SSL Settings plugin is not installed");
        }

        Object sslService = getSslManagerServiceInstance();
        Method getTruststoreByUid = sslService.getClass().getMethod("getTruststoreByUid", String.class);
        Object storeInfo = getTruststoreByUid.invoke(sslService, uid);

        // A null from the plugin means the UID is unknown. This is an IllegalArgumentException,
        // kept apart from the IllegalStateException for a missing plugin.
        if (storeInfo == null) {
            throw new IllegalArgumentException("Truststore UID not found: " + uid);
        }

        // Get data, type, and password using reflection
        Method getData = storeInfo.getClass().getMethod("getData");
        Method getType = storeInfo.getClass().getMethod("getType");
        Method getPassword = storeInfo.getClass().getMethod("getPassword");

        byte[] data = (byte[]) getData.invoke(storeInfo);
        String type = (String) getType.invoke(storeInfo);
        String password = (String) getPassword.invoke(storeInfo);

        // Create and load KeyStore
        KeyStore ks = KeyStore.getInstance(type);
        // A null password still loads the store, but KeyStore.load then skips the integrity check.
        ks.load(new ByteArrayInputStream(data),
                password != null ? password.toCharArray() : null);

        return ks;
    }

    /**
     * Check if the SSL Settings plugin is installed.
     *
     * @return true if SSL plugin is installed
     */
    private boolean isSslPluginInstalled() {
        return ExtensionController.getInstance().getPluginMetaData().containsKey(SSL_PLUGIN_NAME);
    }

    /**
     * Get the SSLManagerService instance from the SSL Settings plugin.
     * Uses reflection to avoid compile-time dependency.
     *
     * @return SSLManagerService instance
     * @throws Exception if the service cannot be obtained
     */
    private Object getSslManagerServiceInstance() throws Exception {
        // The class must be visible to this class's loader, or Class.forName throws
        // ClassNotFoundException even when the plugin is listed as installed.
        Class<?> sslServiceClass = Class.forName(SSL_MANAGER_SERVICE_CLASS);
        Method getInstance = sslServiceClass.getMethod("getInstance");
        // The receiver is null because getInstance is static.
        return getInstance.invoke(null);
    }
}
