/*
 * Holds the settings for one SIEM destination: an identity, a display name, an on/off flag, the
 * chosen protocol and event format, one nested settings object for each of the Syslog, HTTPS and
 * File outputs, and an event filter. All three output objects are kept whatever the protocol value
 * is, and each nested object starts out with its own defaults. toAuditString builds one flat audit
 * line by asking each nested object for its own audit string, so a nested object's audit rules,
 * such as secret masking, carry through unchanged.
 */
package com.dorreto.siem.shared.model;

import com.dorreto.siem.shared.enums.EventFormat;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.model.config.EventFilterConfig;
import com.dorreto.siem.shared.model.config.FileConfig;
import com.dorreto.siem.shared.model.config.HttpsConfig;
import com.dorreto.siem.shared.model.config.SyslogConfig;
import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Configuration for a single SIEM destination server, with Syslog, HTTPS
 * and File output settings.
 */
@XStreamAlias( "siemServerConfig" )
public class SiemServerConfig implements Auditable, Serializable {

    // ── Identity ───────────────────────────────────────────────────────────────
    @XStreamAlias( "siemServerId" )
    private String siemServerId = UUID.randomUUID().toString();

    /**
     * Empty by default rather than null, so the audit line shows name= instead of name=<null>
     * until a name is set.
     */
    @XStreamAlias( "name" )
    private String name = "";

    /**
     * New destinations start enabled, unlike the plugin-wide flag in SiemProperties, which starts
     * disabled.
     */
    @XStreamAlias( "enabled" )
    private boolean enabled = true;

    /**
     * Defaults to SYSLOG with CEF below; changing it leaves the settings of the other two output
     * kinds stored as they were.
     */
    @XStreamAlias( "protocol" )
    private Protocol protocol = Protocol.SYSLOG;

    @XStreamAlias( "eventFormat" )
    private EventFormat eventFormat = EventFormat.CEF;

    // ── Protocol-specific config ───────────────────────────────────────────────
    @XStreamAlias( "syslogConfig" )
    private SyslogConfig syslog = new SyslogConfig();

    @XStreamAlias( "httpsConfig" )
    private HttpsConfig https = new HttpsConfig();

    @XStreamAlias( "fileConfig" )
    private FileConfig file = new FileConfig();

    // ── Shared event filter ────────────────────────────────────────────────────
    @XStreamAlias( "eventFilterConfig" )
    private EventFilterConfig eventFilter = new EventFilterConfig();

    // ── Audit ──────────────────────────────────────────────────────────────────
    @Override
    public String toAuditString() {
        // Each nested object is dereferenced here, so a nested config set to null through one of
        // the setters below makes this call throw a NullPointerException.
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "siemServerId", siemServerId )
                .append( "name", name )
                .append( "enabled", enabled )
                .append( "protocol", protocol )
                .append( "eventFormat", eventFormat )
                .append( "syslogConfig", syslog.toAuditString() )
                .append( "httpsConfig", https.toAuditString() )
                .append( "fileConfig", file.toAuditString() )
                .append( "eventFilterConfig", eventFilter.toAuditString() )
                .toString();
    }

    // ── Getters / Setters ──────────────────────────────────────────────────────
    public String getSiemServerId()             { return siemServerId; }
    /**
     * Each new instance gets a fresh random UUID from its field initializer; this setter replaces
     * it, and nothing here checks its format or uniqueness.
     */
    public void   setSiemServerId( String siemServerId ) { this.siemServerId = siemServerId; }
    public String getName()                     { return name; }
    public void   setName( String name )        { this.name = name; }
    public boolean isEnabled()                  { return enabled; }
    public void   setEnabled( boolean enabled ) { this.enabled = enabled; }
    public Protocol getProtocol()               { return protocol; }
    public void   setProtocol( Protocol p )     { this.protocol = p; }
    public EventFormat getEventFormat()         { return eventFormat; }
    public void   setEventFormat( EventFormat e ){ this.eventFormat = e; }
    /**
     * The nested getters return the stored object itself, so changing a field on it changes this
     * config directly.
     */
    public SyslogConfig getSyslog()             { return syslog; }
    /**
     * Accepts null, but toAuditString then fails, so callers should pass a real object.
     */
    public void   setSyslog( SyslogConfig s )   { this.syslog = s; }
    public HttpsConfig getHttps()               { return https; }
    public void   setHttps( HttpsConfig h )     { this.https = h; }
    public FileConfig getFile()                 { return file; }
    public void   setFile( FileConfig f )       { this.file = f; }
    public EventFilterConfig getEventFilter()   { return eventFilter; }
    public void   setEventFilter( EventFilterConfig ef ) { this.eventFilter = ef; }
}
