/*
 * Holds one HTTPS destination: its base URL and endpoint, an auth method with credential fields
 * for each variant, extra headers, certificate verification choices and two timeouts. The fields
 * for every auth variant and every CA source are stored together whichever one is selected.
 * toAuditString prints the token and password only as a mask when they are set, so the audit shows
 * whether they are present but not their values, while the username and all other audited fields
 * appear in clear.
 */
package com.dorreto.siem.shared.model.config;

import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.annotation.Encrypt;
import com.dorreto.siem.shared.enums.AuthMethod;
import com.dorreto.siem.shared.enums.CaCertSource;
import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * HTTPS destination configuration.
 *
 * <p>Carries an {@link AuthMethod} discriminator plus credential fields for the
 * supported auth variants.
 */
@XStreamAlias( "httpsConfig" )
public class HttpsConfig implements Auditable, Serializable {

    /**
     * Both URL parts start as null, so an unconfigured instance has no target.
     */
    @XStreamAlias( "baseUrl" )
    private String baseUrl = null;

    @XStreamAlias( "endpoint" )
    private String endpoint = null;

    /**
     * Defaults to BEARER_TOKEN; apiToken, basicUsername and basicPassword are all kept whatever
     * method is chosen.
     */
    @XStreamAlias( "authMethod" )
    private AuthMethod authMethod = AuthMethod.BEARER_TOKEN;

    @Encrypt
    @XStreamAlias( "apiToken" )
    private String apiToken = null;

    @XStreamAlias( "basicUsername" )
    private String basicUsername = null;

    @Encrypt
    @XStreamAlias( "basicPassword" )
    private String basicPassword = null;

    /**
     * A TreeMap keeps header names in sorted order, so "Accept" comes before "X-Source";
     * setHeaders can swap in any Map, which drops that ordering. Headers do not appear in the
     * audit string.
     */
    @XStreamAlias( "headers" )
    private Map<String, String> headers = new TreeMap<>();

    // ── Certificate verification ────────────────────────────────────────────
    @XStreamAlias( "verifyCert" )
    private boolean verifyCert = true;

    /** Selects which of the other CA-cert fields to use. */
    @XStreamAlias( "caCertSource" )
    private CaCertSource caCertSource = CaCertSource.NONE;

    /**
     * Empty strings rather than null by default, like trustedStoreUid below, so the audit shows
     * them as blank until they are set.
     */
    @XStreamAlias( "customCaCertPath" )
    private String customCaCertPath = "";

    @XStreamAlias( "trustedStoreUid" )
    private String trustedStoreUid = "";

    /**
     * Default 30 for connecting and 60 for the whole request; no unit is fixed in this class.
     */
    @XStreamAlias( "connectionTimeout" )
    private int connectionTimeout = 30;

    @XStreamAlias( "requestTimeout" )
    private int requestTimeout = 60;

    @Override
    public String toAuditString() {
        // The mask applies only to non-null secrets: null still audits as null, so unset and set
        // values can be told apart, while an empty string is non-null and so is still masked.
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "baseUrl", baseUrl )
                .append( "endpoint", endpoint )
                .append( "authMethod", authMethod )
                // Secrets are masked; only their presence is audited.
                .append( "apiToken", apiToken != null ? SiemConstants.MASKED_VALUE : null )
                .append( "basicUsername", basicUsername )
                .append( "basicPassword", basicPassword != null ? SiemConstants.MASKED_VALUE : null )
                .append( "verifyCert", verifyCert )
                .append( "customCaCertPath", customCaCertPath )
                .append( "caCertSource", caCertSource )
                .append( "trustedStoreUid", trustedStoreUid )
                .append( "connectionTimeout", connectionTimeout )
                .append( "requestTimeout", requestTimeout )
                .toString();
    }

    public String  getBaseUrl()                               { return baseUrl; }
    public void    setBaseUrl( String baseUrl )               { this.baseUrl = baseUrl; }
    public String  getEndpoint()                              { return endpoint; }
    public void    setEndpoint( String endpoint )             { this.endpoint = endpoint; }
    public AuthMethod getAuthMethod()                         { return authMethod; }
    public void    setAuthMethod( AuthMethod m )              { this.authMethod = m; }
    public String  getApiToken()                              { return apiToken; }
    public void    setApiToken( String t )                    { this.apiToken = t; }
    public String  getBasicUsername()                         { return basicUsername; }
    public void    setBasicUsername( String u )               { this.basicUsername = u; }
    public String  getBasicPassword()                         { return basicPassword; }
    public void    setBasicPassword( String p )               { this.basicPassword = p; }
    /**
     * Returns the stored map itself, or null if it was set to null.
     */
    public Map<String, String> getHeaders()                   { return headers; }
    public void    setHeaders( Map<String, String> h )        { this.headers = h; }
    public boolean isVerifyCert()                             { return verifyCert; }
    public void    setVerifyCert( boolean b )                 { this.verifyCert = b; }
    public String  getCustomCaCertPath()                      { return customCaCertPath; }
    public void    setCustomCaCertPath( String p )            { this.customCaCertPath = p; }
    public CaCertSource getCaCertSource()                     { return caCertSource; }
    public void    setCaCertSource( CaCertSource s )          { this.caCertSource = s; }
    public String  getTrustedStoreUid()                       { return trustedStoreUid; }
    public void    setTrustedStoreUid( String u )             { this.trustedStoreUid = u; }
    public int     getConnectionTimeout()                      { return connectionTimeout; }
    public void    setConnectionTimeout( int t )               { this.connectionTimeout = t; }
    public int     getRequestTimeout()                         { return requestTimeout; }
    public void    setRequestTimeout( int t )                  { this.requestTimeout = t; }
}
