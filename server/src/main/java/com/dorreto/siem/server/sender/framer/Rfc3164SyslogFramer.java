package com.dorreto.siem.server.sender.framer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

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
 *   <li>HOSTNAME is written as in RFC 5424: characters outside 33–126 become {@code _},
 *       a missing hostname is {@code -}.</li>
 *   <li>TAG is the alphanumeric {@code SIEMPlugin} (max 32 characters per the RFC).</li>
 * </ul>
 */
public class Rfc3164SyslogFramer implements SyslogFramer {

    private static final String TAG = "SIEMPlugin";
    private static final int HOSTNAME_MAX = 255;

    /**
     * "ppd" pads the day to two characters with a space, so day 2 gives "Jan  2". Locale.ENGLISH
     * keeps month names English whatever the default locale.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("MMM ppd HH:mm:ss", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    @Override
    public String frame(String body, SyslogMetadata metadata) {
        // The hostname reuses the RFC 5424 helper: truncated to 255, non-printable characters and
        // spaces become '_', and null or empty becomes "-". A space therefore cannot shift the
        // TAG.
        return "<" + metadata.priority() + ">"
                + TIMESTAMP.format(Instant.ofEpochMilli(metadata.getTimestampMs())) + " "
                + Rfc5424SyslogFramer.headerField(metadata.getHostname(), HOSTNAME_MAX) + " "
                + TAG + ": " + body;
    }
}
