/*
 * Holds performance settings as a single stored value, the preset. Queue size, worker count, batch
 * size and retry settings are read from fields of that preset, and their setters do nothing. A
 * serialized or posted value for any of them is therefore ignored, and only a change of preset
 * changes them.
 */
package com.dorreto.siem.shared.model.config;

import com.dorreto.siem.shared.enums.PerformancePreset;
import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Queue, worker and retry settings, chosen by a {@link PerformancePreset}.
 */
@XStreamAlias( "performanceConfig" )
public class PerformanceConfig implements Auditable, Serializable {

    /**
     * The only field that is persisted or audited. It defaults to RECOMMENDED, which is also what
     * a reset returns to.
     */
    @XStreamAlias( "preset" )
    private PerformancePreset preset = PerformancePreset.RECOMMENDED;

    /**
     * Audits only the preset, since every other value follows from it.
     */
    @Override
    public String toAuditString() {
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "preset", preset )
                .toString();
    }

    public PerformancePreset getPreset()                  { return preset; }
    /**
     * The derived getters read fields of the preset, so it must not be null when they are called.
     */
    public void   setPreset( PerformancePreset p )        { this.preset = p; }

    // The following settings come from the preset; setters do nothing.
    public int    getQueueSize()                          { return preset.queueSize; }
    /**
     * Empty so that a serializer or JSON binder can write the value without error while the preset
     * stays authoritative; for example, HIGH_RELIABILITY reports a queue size of 10000 whatever
     * was sent.
     */
    public void   setQueueSize( int s )                   { }
    public int    getWorkerThreads()                      { return preset.workerThreads; }
    public void   setWorkerThreads( int t )               { }
    public int    getBatchSize()                          { return preset.batchSize; }
    public void   setBatchSize( int s )                   { }
    public int    getRetryAttempts()                      { return preset.retryAttempts; }
    public void   setRetryAttempts( int a )               { }
    /** Retry delay in seconds. */
    public int    getRetryDelay()                         { return preset.retryDelay; }
    public void   setRetryDelay( int d )                  { }
}
