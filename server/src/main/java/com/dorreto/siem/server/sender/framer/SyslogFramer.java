package com.dorreto.siem.server.sender.framer;

/**
 * Wraps a formatted event body in a syslog header (RFC 5424 or RFC 3164).
 *
 * <p>Implementations are stateless and thread-safe. Obtain one through
 * {@link SyslogFramerFactory}. Record termination on stream transports (the trailing
 * LF) is left to the sender.</p>
 */
public interface SyslogFramer {

    /**
     * @param body     the formatted event (CEF, LEEF or JSON)
     * @param metadata header values for this event
     * @return the complete syslog message
     */
    String frame(String body, SyslogMetadata metadata);
}
