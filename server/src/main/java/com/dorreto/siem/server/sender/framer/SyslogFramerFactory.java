package com.dorreto.siem.server.sender.framer;

import com.dorreto.siem.shared.enums.SyslogFraming;

/**
 * Factory for the {@link SyslogFramer} matching a configured {@link SyslogFraming}.
 *
 * <ul>
 *   <li>RFC5424 (or {@code null}) → {@link Rfc5424SyslogFramer}</li>
 *   <li>RFC3164                  → {@link Rfc3164SyslogFramer}</li>
 * </ul>
 */
public final class SyslogFramerFactory {

    private SyslogFramerFactory() {}

    /**
     * Creates the framer for the given framing; RFC 5424 when none is configured.
     *
     * @param framing the configured syslog framing, may be {@code null}
     * @return the matching framer
     */
    public static SyslogFramer create(SyslogFraming framing) {
        // Comparing with == lets a null framing through without a NullPointerException. Anything
        // other than RFC3164 gets RFC 5424.
        if (framing == SyslogFraming.RFC3164) {
            return new Rfc3164SyslogFramer();
        }
        return new Rfc5424SyslogFramer();
    }
}
