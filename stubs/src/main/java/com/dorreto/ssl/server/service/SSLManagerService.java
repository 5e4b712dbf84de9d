// Stand-in for the SSL Settings plugin: holds only what the SIEM plugin calls.
package com.dorreto.ssl.server.service;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.mirth.connect.server.controllers.ExtensionController;

/**
 * Serves the SSL Settings plugin's truststores: the .jks, .p12 and .pfx files of the folder named
 * by that plugin's {@code truststore.dir} property, all opened with {@code truststore.password}.
 * The folder is read on every call.
 */
public class SSLManagerService {

    private static final SSLManagerService INSTANCE = new SSLManagerService();
    private static final Logger LOGGER = LogManager.getLogger(SSLManagerService.class);
    private static final String PLUGIN_NAME = "SSL Settings";

    private SSLManagerService() {
    }

    public static SSLManagerService getInstance() {
        return INSTANCE;
    }

    public List<TrustStoreInfo> getAllTruststores() {
        Properties properties = ExtensionController.getInstance().getPluginProperties(PLUGIN_NAME);
        String dir = properties.getProperty("truststore.dir");
        String password = properties.getProperty("truststore.password");
        List<TrustStoreInfo> truststores = new ArrayList<>();
        if (dir == null || dir.isBlank()) {
            return truststores;
        }
        Path folder = Paths.get(dir.trim());
        if (!Files.isDirectory(folder)) {
            return truststores;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (Path file : files) {
                String type = typeOf(file.getFileName().toString());
                if (type == null || !Files.isRegularFile(file)) {
                    continue;
                }
                try {
                    truststores.add(new TrustStoreInfo(file.getFileName().toString(), Files.readAllBytes(file),
                            type, password));
                } catch (IOException e) {
                    LOGGER.warn("Cannot read truststore " + file, e);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot list truststore folder " + folder, e);
        }
        truststores.sort(Comparator.comparing(TrustStoreInfo::getUid));
        return truststores;
    }

    public TrustStoreInfo getTruststoreByUid(String uid) {
        if (uid == null) {
            return null;
        }
        for (TrustStoreInfo truststore : getAllTruststores()) {
            if (truststore.getUid().equals(uid)) {
                return truststore;
            }
        }
        return null;
    }

    private static String typeOf(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jks")) {
            return "JKS";
        }
        if (lower.endsWith(".p12") || lower.endsWith(".pfx")) {
            return "PKCS12";
        }
        return null;
    }
}
