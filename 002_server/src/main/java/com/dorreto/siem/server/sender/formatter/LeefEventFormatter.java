package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.enums.EventFormat;
import com.mirth.connect.model.ServerEvent;

import java.util.Map;

/**
 * Formats events as IBM QRadar Log Event Extended Format (LEEF) 2.0 records:
 *
 * <pre>
 * LEEF:2.0|Innovar|SIEM Plugin|1.0|&lt;EventType&gt;|x09|devTime=&lt;millis&gt;&lt;TAB&gt;sev=&lt;1-10&gt;&lt;TAB&gt;cat=&lt;EventType&gt;
 *     &lt;TAB&gt;name=…&lt;TAB&gt;serverId=…&lt;TAB&gt;key=value…
 * </pre>
 *
 * <p>The optional LEEF 2.0 delimiter header field is always written as {@code x09}
 * (tab) so that receivers never have to guess whether the sixth header field is the
 * delimiter or the start of the attributes.</p>
 *
 * <h3>Escaping</h3>
 * <ul>
 *   <li>Header fields: {@code \} and {@code |} are prefixed with a backslash; line breaks
 *       and tabs are replaced with a space.</li>
 *   <li>Attribute values: {@code \}, tab, CR and LF are written as {@code \\}, {@code \t},
 *       {@code \r} and {@code \n}. LEEF 2.0 does not require {@code =} to be escaped.</li>
 *   <li>Attribute keys: any character other than a letter, digit, {@code _} or {@code .}
 *       is replaced with {@code _}.</li>
 * </ul>
 *
 * <h3>Severity (1–10)</h3>
 * INFORMATION → 3, WARNING → 6, ERROR → 9 (a missing level counts as INFORMATION).
 * {@code devTime} is epoch milliseconds, which LEEF accepts without a {@code devTimeFormat}.
 */
public class LeefEventFormatter implements EventFormatter {

    private static final String VENDOR = "Innovar";
    private static final String PRODUCT = SiemConstants.PLUGIN_POINT;
    private static final String VERSION = "1.0";
    private static final String DELIMITER_FIELD = "x09";
    private static final char DELIMITER = '\t';

    @Override
    public String format(ServerEvent event) {
        String eventType = OperationEventTypeResolver.resolve(event).name();

        StringBuilder sb = new StringBuilder(256);
        sb.append("LEEF:2.0|")
                .append(escapeHeader(VENDOR)).append('|')
                .append(escapeHeader(PRODUCT)).append('|')
                .append(escapeHeader(VERSION)).append('|')
                .append(escapeHeader(eventType)).append('|')
                .append(DELIMITER_FIELD).append('|');

        sb.append("devTime=").append(timestampMs(event));
        appendAttribute(sb, "sev", String.valueOf(severity(event.getLevel())));
        appendAttribute(sb, "cat", eventType);
        appendAttribute(sb, "name", event.getName());
        appendAttribute(sb, "serverId", event.getServerId());

        Map<String, ?> attributes = event.getAttributes();
        if (attributes != null) {
            for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
                String key = sanitizeKey(attribute.getKey());
                if (key == null) {
                    continue;
                }
                Object value = attribute.getValue();
                appendAttribute(sb, key, value != null ? value.toString() : null);
            }
        }
        return sb.toString();
    }

    @Override
    public String contentType() {
        return EventFormat.LEEF.getContentType();
    }

    @Override
    public boolean isJsonArray() {
        return false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void appendAttribute(StringBuilder sb, String key, String value) {
        sb.append(DELIMITER).append(key).append('=').append(escapeValue(value));
    }

    private static int severity(ServerEvent.Level level) {
        if (level == null) {
            return 3;
        }
        switch (level) {
            case ERROR:   return 9;
            case WARNING: return 6;
            default:      return 3;
        }
    }

    private static long timestampMs(ServerEvent event) {
        return event.getEventTime() != null
                ? event.getEventTime().getTimeInMillis()
                : System.currentTimeMillis();
    }

    private static String escapeHeader(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '|':  sb.append("\\|"); break;
                case '\t':
                case '\r':
                case '\n': sb.append(' '); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Returns a valid LEEF key for the attribute name, or {@code null} to skip it. */
    private static String sanitizeKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '.';
            sb.append(valid ? c : '_');
        }
        return sb.toString();
    }
}
