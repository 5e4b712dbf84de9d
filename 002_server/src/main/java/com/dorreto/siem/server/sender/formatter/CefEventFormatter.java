package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.enums.EventFormat;
import com.mirth.connect.model.ServerEvent;

import java.util.Map;

/**
 * Formats events as ArcSight Common Event Format (CEF) records:
 *
 * <pre>
 * CEF:0|Innovar|SIEM Plugin|1.0|&lt;EventType&gt;|&lt;name&gt;|&lt;severity&gt;|rt=&lt;millis&gt; dvchost=&lt;serverId&gt; cat=&lt;EventType&gt; key=value …
 * </pre>
 *
 * <h3>Escaping</h3>
 * <ul>
 *   <li>Header fields: {@code \} and {@code |} are prefixed with a backslash. Line breaks
 *       are not allowed in the header and are replaced with a space.</li>
 *   <li>Extension values: {@code \} and {@code =} are prefixed with a backslash; line
 *       breaks are written as the literal escapes {@code \n} and {@code \r}.</li>
 *   <li>Extension keys (event attribute names): any character other than a letter, digit,
 *       {@code _} or {@code .} is replaced with {@code _}.</li>
 * </ul>
 *
 * <h3>Severity (0–10)</h3>
 * INFORMATION → 3, WARNING → 6, ERROR → 9 (a missing level counts as INFORMATION).
 */
public class CefEventFormatter implements EventFormatter {

    private static final String VENDOR = "Innovar";
    private static final String PRODUCT = SiemConstants.PLUGIN_POINT;
    private static final String VERSION = "1.0";

    @Override
    public String format(ServerEvent event) {
        String eventType = OperationEventTypeResolver.resolve(event).name();

        StringBuilder sb = new StringBuilder(256);
        sb.append("CEF:0|")
                .append(escapeHeader(VENDOR)).append('|')
                .append(escapeHeader(PRODUCT)).append('|')
                .append(escapeHeader(VERSION)).append('|')
                .append(escapeHeader(eventType)).append('|')
                .append(escapeHeader(event.getName())).append('|')
                .append(severity(event.getLevel())).append('|');

        sb.append("rt=").append(timestampMs(event));
        sb.append(" dvchost=").append(escapeValue(event.getServerId()));
        sb.append(" cat=").append(escapeValue(eventType));

        Map<String, ?> attributes = event.getAttributes();
        if (attributes != null) {
            for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
                String key = sanitizeKey(attribute.getKey());
                if (key == null) {
                    continue;
                }
                Object value = attribute.getValue();
                sb.append(' ').append(key).append('=')
                        .append(escapeValue(value != null ? value.toString() : null));
            }
        }
        return sb.toString();
    }

    @Override
    public String contentType() {
        return EventFormat.CEF.getContentType();
    }

    @Override
    public boolean isJsonArray() {
        return false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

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
                case '=':  sb.append("\\="); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Returns a valid CEF key for the attribute name, or {@code null} to skip it. */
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
