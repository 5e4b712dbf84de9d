package com.dorreto.siem.server.sender.framer;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Frames messages per RFC 5424:
 *
 * <pre>
 * &lt;PRI&gt;1 TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA MSG
 * &lt;131&gt;1 2024-01-02T03:04:05.678Z mirth-01 siem-plugin - Login - CEF:0|…
 * </pre>
 *
 * <ul>
 *   <li>TIMESTAMP is RFC 3339 in UTC with milliseconds.</li>
 *   <li>HOSTNAME (max 255), APP-NAME (max 48) and MSGID (max 32) are restricted to
 *       PRINTUSASCII (33–126): any other character, including space, becomes {@code _};
 *       values are truncated to their maximum length, and a missing value is written
 *       as the NILVALUE {@code -}.</li>
 *   <li>PROCID and STRUCTURED-DATA are always {@code -}.</li>
 * </ul>
 */
public class Rfc5424SyslogFramer implements SyslogFramer {

    private static final String APP_NAME = "siem-plugin";
    private static final String NIL = "-";

    private static final int HOSTNAME_MAX = 255;
    private static final int MSGID_MAX = 32;

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);

    @Override
    public String frame(String body, SyslogMetadata metadata) {
        StringBuilder sb = new StringBuilder();
        // The "1" after PRI is the RFC 5424 VERSION field. The field order and single spaces are
        // fixed by the RFC.
        sb.append('<').append(metadata.priority()).append(">1 ")
                .append(TIMESTAMP.format(Instant.ofEpochMilli(metadata.getTimestampMs()))).append(' ')
                .append(headerField(metadata.getHostname(), HOSTNAME_MAX)).append(' ')
                .append(APP_NAME).append(' ')
                .append(NIL).append(' ')                                   // PROCID
                .append(headerField(metadata.getName(), MSGID_MAX)).append(' ')
                .append(NIL).append(' ')                                   // STRUCTURED-DATA
                .append(body);
        return sb.toString();
    }

    /** A header field in PRINTUSASCII, truncated to {@code maxLength}; {@code -} when empty. */
    static String headerField(String value, int maxLength) {
        // Null and empty both yield the NILVALUE, so the header always has the same number of
        // fields.
        if (value == null || value.isEmpty()) {
            return NIL;
        }
        // Truncation counts UTF-16 chars and happens before replacement, so the result has exactly
        // min(length, maxLength) characters.
        int length = Math.min(value.length(), maxLength);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            // Space (32), control characters and every non-ASCII char, including each half of a
            // surrogate pair, become one '_'. For example, "mirth 01" becomes "mirth_01".
            sb.append(c >= 33 && c <= 126 ? c : '_');
        }
        return sb.toString();
    }
}
