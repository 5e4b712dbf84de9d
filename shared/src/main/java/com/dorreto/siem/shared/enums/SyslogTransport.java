/*
 * Syslog delivery transports: connectionless UDP or connection-based TCP.
 */
package com.dorreto.siem.shared.enums;

public enum SyslogTransport { UDP, TCP }
