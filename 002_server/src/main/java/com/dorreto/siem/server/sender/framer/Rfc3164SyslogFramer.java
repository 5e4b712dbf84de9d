package com.dorreto.siem.server.sender.framer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Frames messages per RFC 3164 (BSD syslog):
 *
 * <pre>
 * &lt;PRI&gt;Mmm dd hh:mm:ss HOSTNAME TAG: MSG
 * &lt;132&gt;Jan  2 03:04:05 mirth-01 SIEMPlugin: CEF:0|…
 * </pre>
 *
 * <ul>
 *   <li>The timestamp is in UTC (RFC 3164 carries no zone, so a fixed one keeps the
 *       output independent of the JVM's default zone). Month names are always English
 *       and a day below 10 is padded with a space, as the RFC requires.</li>
 *   <li>HOSTNAME may not contain spaces: any character outside 33–126 becomes {@code _};
 *       a missing hostname is written as {@code -}.</li>
 *   <li>TAG is the alphanumeric {@code SIEMPlugin} (max 32 characters per the RFC).</li>
 * </ul>
 */
public class Rfc3164SyslogFramer implements SyslogFramer {

    private static final String TAG = "SIEMPlugin";
    private static final int HOSTNAME_MAX = 255;

    private static final String[] MONTHS = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    @Override
    public String frame(String body, SyslogMetadata metadata) {
        ZonedDateTime time = Instant.ofEpochMilli(metadata.getTimestampMs()).atZone(ZoneOffset.UTC);

        StringBuilder sb = new StringBuilder(64 + (body != null ? body.length() : 0));
        sb.append('<').append(metadata.priority()).append('>')
                .append(MONTHS[time.getMonthValue() - 1]).append(' ');
        if (time.getDayOfMonth() < 10) {
            sb.append(' ');
        }
        sb.append(time.getDayOfMonth()).append(' ');
        appendTwoDigits(sb, time.getHour());
        sb.append(':');
        appendTwoDigits(sb, time.getMinute());
        sb.append(':');
        appendTwoDigits(sb, time.getSecond());
        sb.append(' ')
                .append(hostname(metadata.getHostname())).append(' ')
                .append(TAG).append(": ")
                .append(body != null ? body : "");
        return sb.toString();
    }

    private static void appendTwoDigits(StringBuilder sb, int value) {
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }

    private static String hostname(String value) {
        if (value == null || value.isEmpty()) {
            return "-";
        }
        int length = Math.min(value.length(), HOSTNAME_MAX);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            sb.append(c >= 33 && c <= 126 ? c : '_');
        }
        return sb.toString();
    }
}
