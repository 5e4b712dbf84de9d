package com.dorreto.siem.shared.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.model.config.FileConfig;
import com.dorreto.siem.shared.model.config.HttpsConfig;
import com.dorreto.siem.shared.model.config.SyslogConfig;

/**
 * Request body for {@code POST /config/test-connection}.
 *
 * Carries the protocol to test, the per-protocol connection config, and the
 * ID of a saved server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class TestConnectionRequest {

    /**
     * ID of the saved {@link com.dorreto.siem.shared.model.SiemServerConfig}.
     *
     * Wire key: {@code "siemServerId"}.
     */
    @JsonProperty("siemServerId")
    private String siemServerId;

    /**
     * The protocol to test (SYSLOG, HTTPS, or FILE).
     *
     * Wire key: {@code "protocol"}.
     */
    @JsonProperty("protocol")
    private Protocol protocol;

    /**
     * Syslog connection configuration to test.
     *
     * Wire key: {@code "syslog"}.
     */
    @JsonProperty("syslog")
    private SyslogConfig syslog;

    /**
     * HTTPS connection configuration to test.
     *
     * Wire key: {@code "https"}.
     */
    @JsonProperty("https")
    private HttpsConfig https;

    /**
     * File output configuration to test.
     *
     * Wire key: {@code "file"}.
     */
    @JsonProperty("file")
    private FileConfig file;

    /**
     * Null when the request omits siemServerId, because the field has no initializer.
     */
    public String getSiemServerId() {
        return siemServerId;
    }

    public void setSiemServerId(String siemServerId) {
        this.siemServerId = siemServerId;
    }

    /**
     * Chooses which of syslog, https or file applies. Jackson maps this enum by constant name by
     * default, so the wire value must be SYSLOG, HTTPS or FILE.
     */
    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Each per-protocol config may be null on its own. This class does not tie which config is set
     * to the chosen protocol.
     */
    public SyslogConfig getSyslog() {
        return syslog;
    }

    public void setSyslog(SyslogConfig syslog) {
        this.syslog = syslog;
    }

    public HttpsConfig getHttps() {
        return https;
    }

    public void setHttps(HttpsConfig https) {
        this.https = https;
    }

    public FileConfig getFile() {
        return file;
    }

    public void setFile(FileConfig file) {
        this.file = file;
    }
}
