/*
 * Holds the server-wide alert settings: a master flag, recipients, numeric thresholds for success
 * rate, queue fill, event silence and certificate expiry, a business-hours window with its time
 * zone, and one toggle for each alert condition. Every value starts from its field initializer,
 * and the setters store input unchanged, so no range, ordering or format check happens here.
 * toAuditString lists every field in declaration order, recipients included and unmasked.
 */
package com.dorreto.siem.shared.model.config;

import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Server-wide alerting configuration.
 */
@XStreamAlias( "alertConfig" )
public class AlertConfig implements Auditable, Serializable {

    /**
     * Master flag, default true; it is stored separately from the five per-condition toggles
     * below, which keep their own values whatever this is set to.
     */
    @XStreamAlias( "enabled" )
    private boolean enabled = true;

    /** Email addresses to receive alerts. */
    @XStreamAlias( "emailRecipients" )
    private String emailRecipients = "";

    /** Alert fires when success rate drops below this ratio (0.0–1.0). */
    @XStreamAlias( "successRateThreshold" )
    private double successRateThreshold = 0.95;

    /** Queue warning threshold, in percent full. */
    @XStreamAlias( "queueWarnPercent" )
    private int queueWarnPercent = 80;

    /** Queue critical threshold, in percent full. */
    @XStreamAlias( "queueCriticalPercent" )
    private int queueCriticalPercent = 95;

    /** Minutes without events before the "no events" alert fires. */
    @XStreamAlias( "noEventMinutes" )
    private int noEventMinutes = 5;

    /** Business hours start time (HH:mm). */
    @XStreamAlias( "businessHoursStart" )
    private String businessHoursStart = "08:00";

    /** Business hours end time (HH:mm). */
    @XStreamAlias( "businessHoursEnd" )
    private String businessHoursEnd = "18:00";

    /** Business hours timezone. */
    @XStreamAlias( "businessHoursZone" )
    private String businessHoursZone = "America/New_York";

    /** Days before certificate expiry to send a warning alert. */
    @XStreamAlias( "certWarnDays" )
    private int certWarnDays = 30;

    /** Days before certificate expiry to send a critical alert. */
    @XStreamAlias( "certCriticalDays" )
    private int certCriticalDays = 7;

    // ── Per-condition toggles ──────────────────────────────────────────────────
    @XStreamAlias( "alertOnPluginDisabled" )
    private boolean alertOnPluginDisabled = true;

    /**
     * Pairs with successRateThreshold; with the default 0.95, a rate of 0.94 lies below the
     * threshold while 0.95 itself does not.
     */
    @XStreamAlias( "alertOnSuccessRate" )
    private boolean alertOnSuccessRate = true;

    /**
     * Pairs with the two queue thresholds; the defaults of 80 and 95 percent put the warning level
     * below the critical one, so a queue at 90 percent is past the warning level but not the
     * critical one.
     */
    @XStreamAlias( "alertOnQueueFull" )
    private boolean alertOnQueueFull = true;

    /**
     * Pairs with noEventMinutes, which defaults to 5 minutes.
     */
    @XStreamAlias( "alertOnNoEvents" )
    private boolean alertOnNoEvents = true;

    /**
     * Pairs with certWarnDays and certCriticalDays; the critical count is the smaller one, so with
     * the defaults of 30 and 7 a certificate 20 days from expiry is inside the warning window but
     * not the critical one.
     */
    @XStreamAlias( "alertOnCertExpiry" )
    private boolean alertOnCertExpiry = true;

    @Override
    public String toAuditString() {
        // Appends only plain values, with no nested objects or secrets, so the audit line carries
        // each setting exactly as it is stored.
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "enabled", enabled )
                .append( "emailRecipients", emailRecipients )
                .append( "successRateThreshold", successRateThreshold )
                .append( "queueWarnPercent", queueWarnPercent )
                .append( "queueCriticalPercent", queueCriticalPercent )
                .append( "noEventMinutes", noEventMinutes )
                .append( "businessHoursStart", businessHoursStart )
                .append( "businessHoursEnd", businessHoursEnd )
                .append( "businessHoursZone", businessHoursZone )
                .append( "certWarnDays", certWarnDays )
                .append( "certCriticalDays", certCriticalDays )
                .append( "alertOnPluginDisabled", alertOnPluginDisabled )
                .append( "alertOnSuccessRate", alertOnSuccessRate )
                .append( "alertOnQueueFull", alertOnQueueFull )
                .append( "alertOnNoEvents", alertOnNoEvents )
                .append( "alertOnCertExpiry", alertOnCertExpiry )
                .toString();
    }

    public boolean isEnabled()                      { return enabled; }
    public void   setEnabled( boolean enabled )     { this.enabled = enabled; }
    public String getEmailRecipients()              { return emailRecipients; }
    /**
     * Recipients are kept as a single string, not a list, and are empty by default.
     */
    public void   setEmailRecipients( String r )    { this.emailRecipients = r; }
    public double getSuccessRateThreshold()         { return successRateThreshold; }
    /**
     * Takes a ratio, not a percent: 0.95 means 95 percent. Values outside 0.0 to 1.0 are stored as
     * given.
     */
    public void   setSuccessRateThreshold( double t ){ this.successRateThreshold = t; }
    public int    getQueueWarnPercent()             { return queueWarnPercent; }
    /**
     * Nothing checks that the warning percent stays below the critical percent set next.
     */
    public void   setQueueWarnPercent( int p )      { this.queueWarnPercent = p; }
    public int    getQueueCriticalPercent()         { return queueCriticalPercent; }
    public void   setQueueCriticalPercent( int p )  { this.queueCriticalPercent = p; }
    public int    getNoEventMinutes()               { return noEventMinutes; }
    public void   setNoEventMinutes( int m )        { this.noEventMinutes = m; }
    public String getBusinessHoursStart()           { return businessHoursStart; }
    /**
     * The HH:mm text is not parsed here, so a malformed value is stored as it stands; the same
     * holds for the end time.
     */
    public void   setBusinessHoursStart( String s ) { this.businessHoursStart = s; }
    public String getBusinessHoursEnd()             { return businessHoursEnd; }
    public void   setBusinessHoursEnd( String s )   { this.businessHoursEnd = s; }
    public String getBusinessHoursZone()            { return businessHoursZone; }
    /**
     * Stored as a plain zone ID string, with the default "America/New_York"; it is not checked
     * against known zones here.
     */
    public void   setBusinessHoursZone( String z )  { this.businessHoursZone = z; }
    public int    getCertWarnDays()                 { return certWarnDays; }
    /**
     * As with the queue levels, nothing enforces that the warning day count is larger than the
     * critical one.
     */
    public void   setCertWarnDays( int d )          { this.certWarnDays = d; }
    public int    getCertCriticalDays()             { return certCriticalDays; }
    public void   setCertCriticalDays( int d )      { this.certCriticalDays = d; }
    public boolean isAlertOnPluginDisabled()        { return alertOnPluginDisabled; }
    public void   setAlertOnPluginDisabled( boolean b ) { this.alertOnPluginDisabled = b; }
    public boolean isAlertOnSuccessRate()           { return alertOnSuccessRate; }
    public void   setAlertOnSuccessRate( boolean b ){ this.alertOnSuccessRate = b; }
    public boolean isAlertOnQueueFull()             { return alertOnQueueFull; }
    public void   setAlertOnQueueFull( boolean b )  { this.alertOnQueueFull = b; }
    public boolean isAlertOnNoEvents()               { return alertOnNoEvents; }
    public void   setAlertOnNoEvents( boolean b )    { this.alertOnNoEvents = b; }
    public boolean isAlertOnCertExpiry()             { return alertOnCertExpiry; }
    public void   setAlertOnCertExpiry( boolean b )  { this.alertOnCertExpiry = b; }
}
