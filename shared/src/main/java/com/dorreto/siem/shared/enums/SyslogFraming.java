/*
 * Two syslog message framing standards, named by their RFC numbers.
 */
package com.dorreto.siem.shared.enums;

public enum SyslogFraming { RFC5424, RFC3164 }
