package com.dorreto.siem.server.sender.framer;

import com.mirth.connect.model.ServerEvent;

/**
 * Immutable per-message values a {@link SyslogFramer} needs to build the syslog header
 * around an already formatted event body.
 */
public final class SyslogMetadata {

    private final int facility;
    private final ServerEvent.Level level;
    private final long timestampMs;
    private final String hostname;
    private final String name;

    /**
     * @param facility    syslog facility code (0–23, e.g. 16 for local0)
     * @param level       event level, mapped to the syslog severity; may be {@code null}
     * @param timestampMs event time in epoch milliseconds
     * @param hostname    originating host (the Mirth server id); may be {@code null}
     * @param name        event name, used as MSGID in RFC 5424; may be {@code null}
     */
    public SyslogMetadata(int facility, ServerEvent.Level level, long timestampMs, String hostname, String name) {
        this.facility = facility;
        this.level = level;
        this.timestampMs = timestampMs;
        this.hostname = hostname;
        this.name = name;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public String getHostname() {
        return hostname;
    }

    public String getName() {
        return name;
    }

    /**
     * PRI value: {@code facility × 8 + severity}, with ERROR → 3 (err), WARNING → 4
     * (warning) and INFORMATION or a missing level → 6 (informational).
     */
    int priority() {
        // 6 is the default, so INFORMATION and a null level both map to informational.
        int severity = 6;
        if (level == ServerEvent.Level.ERROR) {
            severity = 3;
        } else if (level == ServerEvent.Level.WARNING) {
            severity = 4;
        }
        // For example, facility 16 with ERROR gives 16×8+3 = 131, and with WARNING 132. The
        // facility is used as given.
        return facility * 8 + severity;
    }
}
