/*
 * Holds the settings for sending events to a Syslog destination as a mutable bean: each field
 * starts at a default and is read and changed through plain getters and setters. XStream writes
 * each field to XML and reads it back under the alias on that field. toAuditString renders the
 * fields on one line for audit records. The setters store whatever they are given without checks,
 * so callers must validate values such as the host, port and timeout.
 */
package com.dorreto.siem.shared.model.config;

import com.dorreto.siem.shared.enums.CaCertSource;
import com.dorreto.siem.shared.enums.SyslogFraming;
import com.dorreto.siem.shared.enums.SyslogTransport;
import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Connection configuration for the Syslog export destination.
 * Defaults to UDP on port 514 with RFC 5424 framing.
 */
@XStreamAlias("syslogConfig")
public class SyslogConfig implements Auditable, Serializable {

    /**
     * The XStream aliases on this and the following fields name the XML elements; renaming one
     * means previously stored configurations no longer map onto that field.
     */
    @XStreamAlias("transport")
    private SyslogTransport transport = SyslogTransport.UDP;

    /**
     * Unlike the other string fields, host starts as null rather than empty, so code that reads it
     * before a host is set must handle null.
     */
    @XStreamAlias("host")
    private String host = null;

    @XStreamAlias("port")
    private int port = 514;

    @XStreamAlias("useTls")
    private boolean useTls = false;

    @XStreamAlias("verifyCert")
    private boolean verifyCert = true;

    @XStreamAlias("caCertSource")
    private CaCertSource caCertSource = CaCertSource.NONE;

    /**
     * The CA path and trusted store id start as empty strings rather than null, so they can be
     * compared or appended without null checks until a setter stores null.
     */
    @XStreamAlias("customCaCertPath")
    private String customCaCertPath = "";

    @XStreamAlias("trustedStoreUid")
    private String trustedStoreUid = "";

    /**
     * Kept as a raw int with no range check here; the setter accepts zero or negative values
     * unchanged.
     */
    @XStreamAlias("timeout")
    private int timeout = 30;

    @XStreamAlias("syslogFraming")
    private SyslogFraming syslogFraming = SyslogFraming.RFC5424;

    @XStreamAlias("facility")
    private String facility = "local0";

    @Override
    public String toAuditString() {
        // SHORT_PREFIX_STYLE prints the simple class name, then the pairs in append order inside
        // brackets, so a fresh instance starts SyslogConfig[host=<null>,port=514,...]; host comes
        // first and timeout last, unlike the field order.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("host", host)
                .append("port", port)
                .append("transport", transport)
                .append("useTls", useTls)
                .append("verifyCert", verifyCert)
                .append("caCertSource", caCertSource)
                .append("customCaCertPath", customCaCertPath)
                .append("trustedStoreUid", trustedStoreUid)
                .append("syslogFraming", syslogFraming)
                .append("facility", facility)
                .append("timeout", timeout)
                .toString();
    }

    public SyslogTransport getTransport() {
        return transport;
    }

    public void setTransport(SyslogTransport transport) {
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // No range check: a port outside 0 to 65535 is stored as given.
        this.port = port;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    public boolean isVerifyCert() {
        return verifyCert;
    }

    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public String getCustomCaCertPath() {
        return customCaCertPath;
    }

    public void setCustomCaCertPath(String customCaCertPath) {
        this.customCaCertPath = customCaCertPath;
    }

    public CaCertSource getCaCertSource() {
        return caCertSource;
    }

    public void setCaCertSource(CaCertSource caCertSource) {
        this.caCertSource = caCertSource;
    }

    public String getTrustedStoreUid() {
        return trustedStoreUid;
    }

    public void setTrustedStoreUid(String trustedStoreUid) {
        this.trustedStoreUid = trustedStoreUid;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public SyslogFraming getSyslogFraming() {
        return syslogFraming;
    }

    public void setSyslogFraming(SyslogFraming syslogFraming) {
        this.syslogFraming = syslogFraming;
    }

    public String getFacility() {
        return facility;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }
}
