package com.dorreto.siem.shared.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;

import java.util.List;

/**
 * Response body for {@code GET /config/backup}.
 *
 * Wraps the configuration and all server configurations into a
 * versioned backup object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class BackupResponse {

    /**
     * Timestamp of when this backup was generated.
     *
     * Wire key: {@code "createdAt"}.
     */
    @JsonProperty("createdAt")
    private String createdAt;

    /**
     * Version of the configuration data model this backup was created from.
     *
     * Wire key: {@code "modelVersion"}.
     */
    @JsonProperty("modelVersion")
    private String modelVersion;

    /**
     * Snapshot of the SIEM server configurations.
     *
     * Wire key: {@code "servers"}.
     */
    @JsonProperty("servers")
    private List<SiemServerConfig> servers;

    /**
     * The {@link SiemProperties} configuration snapshot.
     *
     * Wire key: {@code "config"}.
     */
    @JsonProperty("config")
    private SiemProperties config;

    /**
     * Kept as a plain string; this class neither applies nor checks a timestamp format.
     */
    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * This tracks the data model, which is separate from the backup file format.
     */
    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public List<SiemServerConfig> getServers() {
        return servers;
    }

    /**
     * The list is stored by reference, not copied. Later changes to the caller's list therefore
     * appear in this backup.
     */
    public void setServers(List<SiemServerConfig> servers) {
        this.servers = servers;
    }

    public SiemProperties getConfig() {
        return config;
    }

    /**
     * Because of JsonInclude.ALWAYS, a null config is still written as "config": null rather than
     * left out.
     */
    public void setConfig(SiemProperties config) {
        this.config = config;
    }
}
