/*
 * Holds one server's event filter: an enable flag plus three sets, one each for event types,
 * severity levels and user names. Each getter replaces a null set with a new empty HashSet and
 * returns the stored set itself, so callers never see null and can add entries to the filter
 * directly.
 */
package com.dorreto.siem.shared.model.config;

import com.dorreto.siem.shared.enums.EventType;
import com.dorreto.siem.shared.enums.SeverityLevel;
import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Per-server event filter configuration. Each filter dimension is a typed set;
 * the getters replace a null set with an empty one.
 */
@XStreamAlias( "eventFilterConfig" )
public class EventFilterConfig implements Auditable, Serializable {

    /**
     * Defaults to false; the three sets keep their contents whether or not this is on.
     */
    @XStreamAlias( "filterEnabled" )
    private boolean filterEnabled = false;

    @XStreamAlias( "allowedEventTypes" )
    private Set<EventType> allowedEventTypes = new HashSet<>();

    @XStreamAlias( "severityLevels" )
    private Set<SeverityLevel> severityLevels = new HashSet<>();

    /**
     * Plain strings in a HashSet, so entries that differ only in letter case stay separate.
     */
    @XStreamAlias( "includedUsers" )
    private Set<String> includedUsers = new HashSet<>();

    @Override
    public String toAuditString() {
        // Calls the getters instead of reading the fields, so a set cleared with a setter call of
        // null prints as [] rather than null.
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "filterEnabled", filterEnabled )
                .append( "allowedEventTypes", getAllowedEventTypes() )
                .append( "severityLevels", getSeverityLevels() )
                .append( "includedUsers", getIncludedUsers() )
                .toString();
    }

    public boolean isFilterEnabled()                  { return filterEnabled; }
    public void   setFilterEnabled( boolean b )       { this.filterEnabled = b; }

    /**
     * Returns the live set, not a copy, so adding or removing entries changes this config.
     */
    public Set<EventType> getAllowedEventTypes()      {
        if ( allowedEventTypes == null ) allowedEventTypes = new HashSet<>();
        return allowedEventTypes;
    }
    /**
     * Null is accepted; the next getter call swaps it for an empty set.
     */
    public void setAllowedEventTypes( Set<EventType> v )  { this.allowedEventTypes = v; }

    public Set<SeverityLevel> getSeverityLevels()     {
        if ( severityLevels == null ) severityLevels = new HashSet<>();
        return severityLevels;
    }
    public void setSeverityLevels( Set<SeverityLevel> v ) { this.severityLevels = v; }

    public Set<String> getIncludedUsers()             {
        if ( includedUsers == null ) includedUsers = new HashSet<>();
        return includedUsers;
    }
    public void setIncludedUsers( Set<String> v )         { this.includedUsers = v; }
}
