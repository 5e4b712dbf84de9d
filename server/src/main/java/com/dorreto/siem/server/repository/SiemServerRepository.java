/*
 * Stores every SIEM server config as one XML-serialized list under a single plugin property key.
 * Each operation reads the whole list from the extension controller, changes it in memory and
 * writes the whole list back. Lookups by id scan the list and throw SiemNotFoundException when
 * nothing matches. Load, parse and save failures come back as a RuntimeException carrying the
 * cause.
 */
package com.dorreto.siem.server.repository;

import com.dorreto.siem.server.exception.SiemNotFoundException;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.dto.response.ToggleResponse;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.mirth.connect.model.converters.ObjectXMLSerializer;
import com.mirth.connect.server.controllers.ControllerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists SIEM server configs to the Mirth plugin-properties DB as a single
 * serialized list.
 */
public class SiemServerRepository {

    private static final Logger logger = LogManager.getLogger(SiemServerRepository.class);

    // ── Load / persist ────────────────────────────────────────────────────────

    public List<SiemServerConfig> loadServers() {
        Properties raw;
        try {
            raw = ControllerFactory.getFactory()
                    .createExtensionController()
                    .getPluginProperties(SiemConstants.PLUGIN_POINT, Set.of(SiemConstants.SERVERS_CONFIG_KEY));
        } catch (Exception e) {
            logger.error("Could not load SIEM server configs from DB", e);
            throw new RuntimeException("Failed to load SIEM server configs: " + e.getMessage(), e);
        }
        String xml = raw.getProperty(SiemConstants.SERVERS_CONFIG_KEY);
        // A missing or blank property means nothing has been saved yet, so an empty ArrayList is
        // returned instead of an error.
        if (xml == null || xml.isBlank()) {
            return new ArrayList<>();
        }
        try {
            return ObjectXMLSerializer.getInstance().deserializeList(xml, SiemServerConfig.class);
        } catch (Exception e) {
            logger.error("Failed to deserialize SIEM server configs", e);
            throw new RuntimeException("Failed to load SIEM server configs: " + e.getMessage(), e);
        }
    }

    private void persistServers(List<SiemServerConfig> servers) {
        try {
            Properties props = new Properties();
            // The new Properties holds only the servers key, so the list passed in replaces the
            // whole stored value.
            props.setProperty(SiemConstants.SERVERS_CONFIG_KEY,
                    ObjectXMLSerializer.getInstance().serialize(servers));
            ControllerFactory.getFactory()
                    .createExtensionController()
                    .setPluginProperties(SiemConstants.PLUGIN_POINT, props, true);
        } catch (Exception e) {
            logger.error("Failed to persist SIEM server configs", e);
            throw new RuntimeException("Failed to save SIEM server configs: " + e.getMessage(), e);
        }
    }

    // ── CRUD ──────────────────────────────────────────────────────────────────

    public List<SiemServerConfig> getServers() {
        return loadServers();
    }

    public SiemServerConfig createServer(SiemServerConfig server) {
        // Any id already on the incoming object is overwritten with a random UUID. The caller's
        // object is mutated and returned, so the returned id is the stored one.
        server.setSiemServerId(UUID.randomUUID().toString());
        List<SiemServerConfig> servers = loadServers();
        servers.add(server);
        persistServers(servers);
        return server;
    }

    public SiemServerConfig getServer(String id) {
        // Linear scan for the first entry whose id equals the argument; an absent id throws rather
        // than returning null.
        return loadServers().stream()
                .filter(s -> s.getSiemServerId().equals(id))
                .findFirst()
                .orElseThrow(() -> new SiemNotFoundException("Server not found: " + id));
    }

    public SiemServerConfig updateServer(String id, SiemServerConfig server) {
        List<SiemServerConfig> servers = loadServers();
        int index = indexById(servers, id);
        // The id argument is forced onto the replacement, so an id carried in the body cannot move
        // the entry. The entry is replaced whole, not merged, and keeps its position in the list.
        server.setSiemServerId(id);
        servers.set(index, server);
        persistServers(servers);
        return server;
    }

    public void deleteServer(String id) {
        List<SiemServerConfig> servers = loadServers();
        int index = indexById(servers, id);
        // indexById has already thrown if the id is absent, so in that case nothing is removed or
        // written.
        servers.remove(index);
        persistServers(servers);
    }

    public ToggleResponse setServerEnabled(String id, boolean enabled) {
        List<SiemServerConfig> servers = loadServers();
        int index = indexById(servers, id);
        servers.get(index).setEnabled(enabled);
        persistServers(servers);
        // Echoes the requested value rather than re-reading it after saving.
        return new ToggleResponse(enabled);
    }

    public void replaceAll(List<SiemServerConfig> servers) {
        // A null list is stored as an empty one, which clears every saved server.
        persistServers(servers != null ? servers : new ArrayList<>());
    }

    private int indexById(List<SiemServerConfig> servers, String id) {
        for (int i = 0; i < servers.size(); i++) {
            // Returns the first match, so if two entries share an id, update, delete and toggle
            // act on the earlier one only.
            if (servers.get(i).getSiemServerId().equals(id)) return i;
        }
        throw new SiemNotFoundException("Server not found: " + id);
    }
}
