package com.dorreto.siem.shared.model.config;

import com.dorreto.siem.shared.enums.Compression;
import com.dorreto.siem.shared.enums.RotationSchedule;
import com.mirth.connect.model.Auditable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * File output configuration — path, rotation and compression settings.
 */
@XStreamAlias( "fileConfig" )
public class FileConfig implements Auditable, Serializable {

    /** Output directory or file path. */
    @XStreamAlias( "path" )
    private String path = null;

    /** Enable rotation. */
    @XStreamAlias( "rotationEnabled" )
    private boolean rotationEnabled = true;

    /** Maximum size (MB) per log file before rotation triggers (size-based rotation). */
    @XStreamAlias( "maxSizeMb" )
    private int maxSizeMb = 100;

    /** Maximum number of rotated files to keep. */
    @XStreamAlias( "maxFiles" )
    private int maxFiles = 10;

    /** Compression applied to rotated files. */
    @XStreamAlias( "compression" )
    private Compression compression = Compression.GZIP;

    /** Rotation trigger. */
    @XStreamAlias( "rotationSchedule" )
    private RotationSchedule rotationSchedule = RotationSchedule.SIZE;

    /** Rotation time of day, for time-based schedules. */
    @XStreamAlias( "rotationTime" )
    private String rotationTime = null;

    /** Output file permissions (octal string, e.g. "0640"). */
    @XStreamAlias( "permissions" )
    private String permissions = "0640";

    /** Character encoding for output file. */
    @XStreamAlias( "encoding" )
    private String encoding = "UTF-8";

    /** Enable buffered write. */
    @XStreamAlias( "buffered" )
    private boolean buffered = true;

    /** Write buffer size (bytes). */
    @XStreamAlias( "bufferSize" )
    private int bufferSize = 8192;

    /** Flush interval (seconds) when buffered writes are enabled. */
    @XStreamAlias( "flushInterval" )
    private int flushInterval = 5;

    @Override
    public String toAuditString() {
        // The audit string covers only path, rotation and compression. The fixed write settings
        // further down are not included.
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE )
                .append( "path", path )
                .append( "rotationEnabled", rotationEnabled )
                .append( "rotationSchedule", rotationSchedule )
                .append( "rotationTime", rotationTime )
                .append( "maxSizeMb", maxSizeMb )
                .append( "maxFiles", maxFiles )
                .append( "compression", compression )
                .toString();
    }

    /**
     * Null by default, so a new config has no output location until a path is set. Callers must
     * handle null.
     */
    public String getPath()                     { return path; }
    public void   setPath( String path )        { this.path = path; }
    public boolean isRotationEnabled()          { return rotationEnabled; }
    public void   setRotationEnabled( boolean b ){ this.rotationEnabled = b; }
    public int    getMaxSizeMb()                { return maxSizeMb; }
    /**
     * The unit is megabytes, not bytes: the default of 100 means 100 MB per file. No lower bound
     * is enforced.
     */
    public void   setMaxSizeMb( int m )         { this.maxSizeMb = m; }
    public int    getMaxFiles()                 { return maxFiles; }
    /**
     * Counts rotated files only. With the default of 10, at most ten rotated files are kept.
     */
    public void   setMaxFiles( int n )          { this.maxFiles = n; }
    public Compression getCompression()         { return compression; }
    public void   setCompression( Compression c ){ this.compression = c; }
    public RotationSchedule getRotationSchedule()                 { return rotationSchedule; }
    public void   setRotationSchedule( RotationSchedule s )       { this.rotationSchedule = s; }
    /**
     * Null by default and only relevant for time-based schedules. The default schedule is SIZE,
     * which does not use it.
     */
    public String getRotationTime()                               { return rotationTime; }
    public void   setRotationTime( String t )                     { this.rotationTime = t; }

    // The following settings are fixed; stored values are ignored and setters do nothing.
    public String getPermissions()                                { return "0640"; }
    /**
     * Any value passed in is discarded, and the getters return constants. The matching fields keep
     * their initial values, and nothing shown reads them.
     */
    public void   setPermissions( String p )                  { }
    public String getEncoding()                                { return "UTF-8"; }
    public void   setEncoding( String e )                     { }
    public boolean isBuffered()                                { return true; }
    public void   setBuffered( boolean b )                    { }
    /**
     * Always 8192 bytes (8 KiB), whatever value was stored or set.
     */
    public int    getBufferSize()                              { return 8192; }
    public void   setBufferSize( int s )                      { }
    /**
     * Always 5 seconds between flushes, because buffered writing is always on.
     */
    public int    getFlushInterval()                           { return 5; }
    public void   setFlushInterval( int f )                   { }
}
