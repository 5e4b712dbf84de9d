/*
 * Manages the plugin's settings and its list of SIEM destination servers, sitting between request
 * handlers, storage and the running event engine. Settings changes are validated, written as
 * plugin properties through the extension controller, and only then handed to the config manager,
 * so a failed write leaves the live settings untouched. Server changes go to the repository first
 * and then to the event controller. Each server returned to callers is a copy with its HTTPS
 * secrets replaced by the masked placeholder. When that placeholder comes back on an update or a
 * connection test, it is swapped for the stored value.
 */
package com.dorreto.siem.server.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorreto.siem.server.alert.AlertMailer;
import com.dorreto.siem.server.controllers.SiemConfigManager;
import com.dorreto.siem.server.controllers.SiemEventController;
import com.dorreto.siem.server.exception.SiemValidationException;
import com.dorreto.siem.server.repository.SiemServerRepository;
import com.dorreto.siem.server.security.CredentialEncryptor;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.dto.request.TestAlertRequest;
import com.dorreto.siem.shared.dto.request.TestConnectionRequest;
import com.dorreto.siem.shared.dto.response.BackupResponse;
import com.dorreto.siem.shared.dto.response.TestAlertResponse;
import com.dorreto.siem.shared.dto.response.TestConnectionResponse;
import com.dorreto.siem.shared.dto.response.ToggleResponse;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.dorreto.siem.shared.model.config.AlertConfig;
import com.dorreto.siem.shared.model.config.HttpsConfig;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.server.controllers.ExtensionController;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiemService {

    private static final Logger logger = LogManager.getLogger(SiemService.class);
    /**
     * One shared Jackson mapper serves the settings deep copies, server masking copies and the
     * JSON comparisons in hasConnectionFieldChange; a configured ObjectMapper can be shared across
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final SiemConfigManager configManager;
    private final SiemConnectionTester connectionTester;
    private final SiemServerRepository serverRepository;
    private final AlertMailer alertMailer = new AlertMailer();

    public SiemService(SiemConfigManager configManager, SiemServerRepository serverRepository) {
        this.configManager = configManager;
        this.connectionTester = new SiemConnectionTester();
        this.serverRepository = serverRepository;
    }

    // ---- Config operations ----

    public SiemProperties loadConfig() {
        return configManager.getCurrent();
    }

    /**
     * All errors are gathered before anything is thrown and joined with "; " into one exception.
     * Validation runs first, then persist, then apply. If persist throws, the config manager never
     * sees the new settings.
     */
    public void saveConfig(SiemProperties incoming) {
        // Validate alert sub-config when enabled
        List<String> errors = validate(incoming);
        if (!errors.isEmpty()) {
            throw new SiemValidationException(String.join("; ", errors));
        }
        persist(incoming);
        configManager.applyNewConfig(incoming);
    }

    /**
     * Only the alert section is checked, and only when it is present and enabled. A null or
     * disabled alert section yields an empty list, so its values are saved unchecked.
     */
    private List<String> validate(SiemProperties p) {
        List<String> errors = new ArrayList<>();
        if (p.getAlert() != null && p.getAlert().isEnabled()) {
            validateAlert(p.getAlert(), errors);
        }
        return errors;
    }

    /**
     * Checks each field on its own so the caller gets every problem at once. For example, warn 80
     * with critical 80 fails because critical must be strictly greater than warn, while warn 80
     * with critical 95 passes. Cert days 30 warn and 7 critical pass, but 7 and 7 fail.
     */
    private void validateAlert(AlertConfig alert, List<String> errors) {
        double successRate = alert.getSuccessRateThreshold();
        if (successRate < 0.0 || successRate > 1.0) {
            errors.add("alert.successRateThreshold: Success rate threshold must be between 0.0 and 1.0");
        }

        int queueWarn = alert.getQueueWarnPercent();
        if (queueWarn < 1 || queueWarn > 99) {
            errors.add("alert.queueWarnPercent: Queue warn percent must be between 1 and 99");
        }

        int queueCritical = alert.getQueueCriticalPercent();
        if (queueCritical > 100 || queueCritical <= queueWarn) {
            errors.add("alert.queueCriticalPercent: Queue critical percent must be greater than warn percent and at most 100");
        }

        int noEventMinutes = alert.getNoEventMinutes();
        if (noEventMinutes < 1 || noEventMinutes > 60) {
            errors.add("alert.noEventMinutes: No-event threshold must be between 1 and 60 minutes");
        }

        if (alert.getCertWarnDays() <= alert.getCertCriticalDays()) {
            errors.add("alert.certWarnDays: Cert warn days must be greater than cert critical days");
        }
    }

    /**
     * Writes a freshly constructed SiemProperties, so every setting returns to its constructor
     * default. Servers held in the repository are not touched.
     */
    public void resetConfig() {
        SiemProperties defaults = new SiemProperties();
        persist(defaults);
        configManager.applyNewConfig(defaults);
    }

    public ToggleResponse setEnabled(boolean enabled) {
        // The flag is set on a JSON copy, not on the object the config manager holds. If persist
        // throws, the live settings stay exactly as they were.
        SiemProperties current = deepCopy(configManager.getCurrent());
        current.setEnabled(enabled);
        persist(current);
        configManager.applyNewConfig(current);
        return new ToggleResponse(enabled);
    }

    // ---- Test operations ----

    public TestConnectionResponse testConnection(TestConnectionRequest request) {
        // Changes the request in place, replacing masked secrets with stored ones before the
        // tester sees it.
        resolveTestCredentials(request);
        return connectionTester.test(request);
    }

    public TestAlertResponse testAlert(TestAlertRequest request) {
        // A missing or blank recipient string and a string that parses to no addresses are
        // reported separately. Both return a failed response instead of throwing.
        if (request.getEmailRecipients() == null || request.getEmailRecipients().isBlank()) {
            TestAlertResponse resp = new TestAlertResponse();
            resp.setSuccess(false);
            resp.setError("emailRecipients is required");
            return resp;
        }
        List<String> recipients = alertMailer.parseRecipients(request.getEmailRecipients());
        if (recipients.isEmpty()) {
            TestAlertResponse resp = new TestAlertResponse();
            resp.setSuccess(false);
            resp.setError("No valid email recipients found");
            return resp;
        }
        // sendTo reports success as a boolean, so a delivery failure becomes a response with an
        // error message rather than an exception.
        boolean sent = alertMailer.sendTo(
                recipients,
                "SIEM Plugin Test Alert",
                "Receipt of this email confirms that SIEM alert email delivery is working. "
                + "This is a test message from the Innovar SIEM Plugin."
        );
        TestAlertResponse resp = new TestAlertResponse();
        if (sent) {
            resp.setSuccess(true);
            resp.setSentTo(recipients);
        } else {
            resp.setSuccess(false);
            resp.setError("Email delivery failed. Check that SMTP is configured under Settings > Server "
                    + "and that the recipients are valid.");
        }
        return resp;
    }

    // ---- Backup operations ----

    public BackupResponse exportBackup() {
        Properties raw;
        // Exports what is stored in the database instead of the in-memory copy. It falls back to
        // the in-memory settings only if loading throws. Either way the result passes through
        // fromProperties, so the backup has the same shape as a saved config.
        try {
            ExtensionController ec = ControllerFactory.getFactory().createExtensionController();
            raw = ec.getPluginProperties(SiemConstants.PLUGIN_POINT);
        } catch (Exception e) {
            logger.warn("Could not load config from DB for backup, using in-memory state", e);
            raw = configManager.getCurrent().toProperties();
        }
        SiemProperties config = SiemProperties.fromProperties(raw);

        BackupResponse backup = new BackupResponse();
        backup.setModelVersion(SiemConstants.MODEL_VERSION);
        backup.setCreatedAt(Instant.now().toString());
        backup.setConfig(config);
        // Unlike getServers, this list does not go through maskServer.
        backup.setServers(serverRepository.loadServers());
        return backup;
    }

    /**
     * Checks run in order: a payload with config, an exact model version match (a null version
     * fails), then the same alert validation as saveConfig. Only after all checks pass are the
     * settings persisted, applied, and the server list replaced.
     */
    public void importBackup(BackupResponse backup) {
        if (backup == null || backup.getConfig() == null) {
            throw new SiemValidationException("Invalid backup payload");
        }
        if (!SiemConstants.MODEL_VERSION.equals(backup.getModelVersion())) {
            throw new SiemValidationException(
                "Incompatible model version: expected " + SiemConstants.MODEL_VERSION + ", got " + backup.getModelVersion());
        }
        List<String> errors = validate(backup.getConfig());
        if (!errors.isEmpty()) {
            throw new SiemValidationException("Backup contains invalid configuration: " + String.join("; ", errors));
        }
        persist(backup.getConfig());
        configManager.applyNewConfig(backup.getConfig());
        serverRepository.replaceAll(backup.getServers());
        // Rather than the per-server add, update or remove calls the CRUD methods use, the whole
        // engine is restarted after the full replacement.
        SiemEventController.getInstance().restartEngine();
    }

    // ---- Server CRUD ----

    public List<SiemServerConfig> getServers() {
        // Every server is masked on the way out, so stored secrets never reach the caller.
        return serverRepository.getServers().stream()
                .map(this::maskServer)
                .collect(Collectors.toList());
    }

    public SiemServerConfig createServer(SiemServerConfig server) {
        if (server.getName() == null || server.getName().isBlank()) {
            throw new SiemValidationException("Server name must not be empty.");
        }
        // Encryption changes the caller's object before it is stored. The event controller gets
        // the repository's returned instance, and the caller gets a masked copy.
        CredentialEncryptor.fromBridgeLink().encryptInPlace(server);
        SiemServerConfig created = serverRepository.createServer(server);
        // Disabled servers are stored but not handed to the running engine until setServerEnabled
        // turns them on.
        if (created.isEnabled()) {
            SiemEventController.getInstance().addServer(created);
        }
        return maskServer(created);
    }

    public SiemServerConfig getServer(String id) {
        return maskServer(serverRepository.getServer(id));
    }

    public SiemServerConfig updateServer(String id, SiemServerConfig server) {
        if (server.getName() == null || server.getName().isBlank()) {
            throw new SiemValidationException("Server name must not be empty.");
        }
        // The stored record is needed both to forbid a protocol change and to supply secrets for
        // fields sent back masked.
        SiemServerConfig existing = serverRepository.getServer(id);
        if (existing.getProtocol() != server.getProtocol()) {
            throw new SiemValidationException(
                "protocol: Protocol cannot be changed after creation. Delete and re-add the server to change protocol.");
        }
        // Runs before the change check, so masked fields hold the stored values again. Without
        // this, an untouched masked secret would look like an edit to an enabled server.
        resolveAndEncrypt(server, existing);
        // Connection settings can change only while the stored server is disabled. Other fields,
        // such as the name, can change at any time.
        if (existing.isEnabled() && hasConnectionFieldChange(existing, server)) {
            throw new SiemValidationException(
                "Connection fields (host, port, URL, credentials, TLS settings) can only be changed while the server is disabled.");
        }
        SiemServerConfig updated = serverRepository.updateServer(id, server);
        // The controller is told about every update, whether the server is enabled or not.
        SiemEventController.getInstance().updateServer(id, updated);
        return maskServer(updated);
    }

    public void deleteServer(String id) {
        // Removed from storage first, then from the running engine.
        serverRepository.deleteServer(id);
        SiemEventController.getInstance().removeServer(id);
    }

    public ToggleResponse setServerEnabled(String id, boolean enabled) {
        // On enable, the record is re-read so the engine receives the stored configuration with
        // its current flag. On disable, only the id is needed.
        ToggleResponse response = serverRepository.setServerEnabled(id, enabled);
        if (enabled) {
            SiemServerConfig updated = serverRepository.getServer(id);
            SiemEventController.getInstance().addServer(updated);
        } else {
            SiemEventController.getInstance().removeServer(id);
        }
        return response;
    }

    // ---- Private helpers ----

    private void persist(SiemProperties props) {
        // Any failure from serialization or the extension controller is logged and rethrown as an
        // unchecked exception carrying the cause's message. Callers stop before applying anything.
        try {
            Properties raw = props.toProperties();
            ExtensionController ec = ControllerFactory.getFactory().createExtensionController();
            ec.setPluginProperties(SiemConstants.PLUGIN_POINT, raw, true);
        } catch (Exception e) {
            logger.error("Failed to persist SIEM configuration", e);
            throw new RuntimeException("Failed to save SIEM configuration: " + e.getMessage(), e);
        }
    }

    private SiemProperties deepCopy(SiemProperties config) {
        try {
            // The copy is a JSON round trip, so it holds only what Jackson writes and reads for
            // SiemProperties.
            byte[] bytes = MAPPER.writeValueAsBytes(config);
            return MAPPER.readValue(bytes, SiemProperties.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to deep-copy SiemProperties", e);
        }
    }

    private SiemServerConfig deepCopyServer(SiemServerConfig config) {
        try {
            byte[] bytes = MAPPER.writeValueAsBytes(config);
            return MAPPER.readValue(bytes, SiemServerConfig.class);
        } catch (IOException e) {
            throw new RuntimeException("Failed to deep-copy SiemServerConfig", e);
        }
    }

    /** Returns a deep copy of the server config with raw secret values replaced with "****". */
    private SiemServerConfig maskServer(SiemServerConfig s) {
        // Works on a copy so the repository's object is not changed. A null secret stays null, so
        // the caller can tell an unset secret from a stored one. Syslog and file settings are
        // copied unmasked.
        SiemServerConfig copy = deepCopyServer(s);
        HttpsConfig https = copy.getHttps();
        if (https != null) {
            if (https.getApiToken() != null) https.setApiToken(SiemConstants.MASKED_VALUE);
            if (https.getBasicPassword() != null) https.setBasicPassword(SiemConstants.MASKED_VALUE);
        }
        return copy;
    }

    /**
     * Resolves the HTTPS credentials of an update:
     * - "****" → retain the stored value
     * - any other value → encrypt
     */
    private void resolveAndEncrypt(SiemServerConfig incoming, SiemServerConfig existing) {
        // If the incoming config has no HTTPS section, nothing is resolved. A missing stored
        // section is treated as empty, so a masked field with nothing stored becomes null.
        if (incoming.getHttps() == null) return;
        CredentialEncryptor enc = CredentialEncryptor.fromBridgeLink();
        HttpsConfig in = incoming.getHttps();
        HttpsConfig ex = existing.getHttps() != null ? existing.getHttps() : new HttpsConfig();
        in.setApiToken(resolveField(enc, in.getApiToken(), ex.getApiToken()));
        in.setBasicPassword(resolveField(enc, in.getBasicPassword(), ex.getBasicPassword()));
    }

    /**
     * A masked value returns the stored value as it is, already in stored form, so it is not
     * encrypted a second time.
     */
    private String resolveField(CredentialEncryptor enc, String incoming, String existing) {
        // "****" is the UI's signal to retain the stored value unchanged
        if (SiemConstants.MASKED_VALUE.equals(incoming)) return existing;
        // All other values (including null and "") are encrypted as-is
        return enc.encrypt(incoming);
    }

    /**
     * If the test request targets a stored server and its credentials are masked
     * ("****"), replace them with the stored credentials from the repository.
     * Plaintext credentials on a new-server test (siemServerId == null) are passed
     * through to the tester unchanged.
     */
    private void resolveTestCredentials(TestConnectionRequest request) {
        String serverId = request.getSiemServerId();
        // Only tests against a stored server carrying an HTTPS section can have secrets to fill
        // in. Tests for a new server pass through unchanged.
        if (serverId == null || request.getHttps() == null) return;

        HttpsConfig incoming = request.getHttps();
        boolean tokenMasked = SiemConstants.MASKED_VALUE.equals(incoming.getApiToken());
        boolean passwordMasked = SiemConstants.MASKED_VALUE.equals(incoming.getBasicPassword());
        // Returns early so the repository is queried only when at least one field is masked.
        if (!tokenMasked && !passwordMasked) return;

        SiemServerConfig stored;
        try {
            stored = serverRepository.getServer(serverId);
        } catch (Exception e) {
            return; // server not found — let the tester fail naturally
        }
        HttpsConfig storedHttps = stored.getHttps();
        if (storedHttps == null) return;

        // Each masked field is replaced on its own. A field sent unmasked keeps the request's
        // value.
        if (tokenMasked) incoming.setApiToken(storedHttps.getApiToken());
        if (passwordMasked) incoming.setBasicPassword(storedHttps.getBasicPassword());
    }

    /**
     * Compares only the sub-config for the stored protocol, using its JSON text. For example, a
     * syslog port changed from 514 to 6514 gives different strings and returns true. Fields
     * outside that sub-config, such as the name, are ignored. A protocol with no case here counts
     * as changed.
     */
    private boolean hasConnectionFieldChange(SiemServerConfig existing, SiemServerConfig incoming) {
        try {
            return switch (existing.getProtocol()) {
                case SYSLOG -> !MAPPER.writeValueAsString(existing.getSyslog())
                        .equals(MAPPER.writeValueAsString(incoming.getSyslog()));
                case HTTPS -> !MAPPER.writeValueAsString(existing.getHttps())
                        .equals(MAPPER.writeValueAsString(incoming.getHttps()));
                case FILE -> !MAPPER.writeValueAsString(existing.getFile())
                        .equals(MAPPER.writeValueAsString(incoming.getFile()));
                default -> true;
            };
        } catch (Exception e) {
            return true; // fail safe — block the change
        }
    }
}
