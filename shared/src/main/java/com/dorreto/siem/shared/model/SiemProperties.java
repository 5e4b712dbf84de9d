package com.dorreto.siem.shared.model;

import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.model.config.AlertConfig;
import com.dorreto.siem.shared.model.config.PerformanceConfig;
import com.mirth.connect.model.Auditable;
import com.mirth.connect.model.converters.ObjectXMLSerializer;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Root configuration object for the SIEM plugin. Persisted as a single XML
 * string under the property key {@code siem.config}.
 */
@XStreamAlias( "siemProperties" )
public class SiemProperties implements Auditable, Serializable {

    private static final Logger logger = LogManager.getLogger( SiemProperties.class );

    @XStreamAlias( "enabled" )
    private boolean enabled = false;

    @XStreamAlias( "performanceConfig" )
    private PerformanceConfig performance = new PerformanceConfig();

    @XStreamAlias( "alertConfig" )
    private AlertConfig alert = new AlertConfig();

    /**
     * Serialize this config to a Properties object for persistence. The full
     * object is a single XML string under key {@code siem.config}.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        // The whole tree goes into one property, so a single bad field makes the entire blob fail
        // to load in fromProperties.
        props.setProperty( SiemConstants.CONFIG_KEY, ObjectXMLSerializer.getInstance().serialize( this ) );
        return props;
    }

    /**
     * Deserialize from Properties. A missing or blank value yields the defaults.
     */
    public static SiemProperties fromProperties( Properties raw ) {
        String xml = raw.getProperty( SiemConstants.CONFIG_KEY );
        // isBlank also treats a value of only whitespace as missing. A null raw argument throws
        // here.
        if ( xml == null || xml.isBlank() ) {
            return new SiemProperties();
        }
        try {
            return ObjectXMLSerializer.getInstance().deserialize( xml, SiemProperties.class );
        } catch ( Exception e ) {
            // A corrupted blob is logged and replaced by defaults.
            logger.error( "Failed to deserialize saved SIEM config — falling back to defaults", e );
            // Defaults have enabled set to false, so a corrupt blob makes the plugin read as
            // disabled until the configuration is saved again.
            return new SiemProperties();
        }
    }

    @Override
    public String toAuditString() {
        // Calls toAuditString on both children, so performance and alert must not be null. The
        // setters allow null, and this would then throw.
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "enabled", enabled )
                .append( "performanceConfig", performance.toAuditString() )
                .append( "alertConfig", alert.toAuditString() )
                .toString();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled( boolean enabled ) { this.enabled = enabled; }

    public PerformanceConfig getPerformance() { return performance; }
    public void setPerformance( PerformanceConfig performance ) { this.performance = performance; }

    public AlertConfig getAlert() { return alert; }
    public void setAlert( AlertConfig alert ) { this.alert = alert; }
}
