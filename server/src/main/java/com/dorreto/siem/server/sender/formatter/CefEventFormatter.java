package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.enums.EventFormat;
import com.mirth.connect.model.ServerEvent;

/**
 * Formats events as ArcSight Common Event Format (CEF) records:
 *
 * <pre>
 * CEF:0|Innovar|SIEM Plugin|1.0|&lt;EventType&gt;|&lt;name&gt;|&lt;severity&gt;|rt=&lt;millis&gt; dvchost=&lt;serverId&gt; cat=&lt;EventType&gt; key=value …
 * </pre>
 *
 * Header fields escape {@code \} and {@code |} (line breaks become spaces); extension
 * values escape {@code \}, {@code =} and line breaks ({@code \n}, {@code \r}); in
 * attribute names, characters other than letters, digits, {@code _} and {@code .}
 * become {@code _}. Severity (0–10): INFORMATION 3, WARNING 6, ERROR 9.
 */
public class CefEventFormatter implements EventFormatter {

    /**
     * The vendor, product and version constants are shared with LEEF, so changing one changes both
     * formats' headers.
     */
    static final String VENDOR = "Innovar";
    static final String PRODUCT = SiemConstants.PLUGIN_POINT;
    static final String VERSION = "1.0";

    @Override
    public String format(ServerEvent event) {
        String eventType = OperationEventTypeResolver.resolve(event).name();
        StringBuilder sb = new StringBuilder("CEF:0|");
        // The array order is the CEF header order: vendor, product, version, signature id (the
        // event type) and name. Each field gets a trailing '|', so severity follows as the seventh
        // field.
        for (String field : new String[] { VENDOR, PRODUCT, VERSION, eventType, event.getName() }) {
            sb.append(header(field)).append('|');
        }
        sb.append(severity(event.getLevel()))
                .append("|rt=").append(event.getEventTime().getTimeInMillis())
                .append(" dvchost=").append(escape(event.getServerId()))
                .append(" cat=").append(eventType);
        // Attributes follow in the map's iteration order. Keys pass through key(), so "user id"
        // becomes "user_id".
        event.getAttributes().forEach((name, value) -> sb.append(' ').append(key(name)).append('=').append(escape(value)));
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

    // ── Helpers shared with LEEF ─────────────────────────────────────────────

    /** CEF and LEEF severity: INFORMATION 3, WARNING 6, ERROR 9. */
    static int severity(ServerEvent.Level level) {
        // Any other level, including null, maps to 3.
        return level == ServerEvent.Level.ERROR ? 9 : level == ServerEvent.Level.WARNING ? 6 : 3;
    }

    /** A header field: {@code \} and {@code |} escaped, tabs and line breaks turned into spaces. */
    static String header(String field) {
        // The backslash is escaped first; otherwise the backslash added before '|' would itself be
        // doubled.
        return field.replace("\\", "\\\\").replace("|", "\\|").replaceAll("[\t\r\n]", " ");
    }

    /** A valid key for an attribute name. */
    static String key(String name) {
        return name.replaceAll("[^A-Za-z0-9_.]", "_");
    }

    private static String escape(String value) {
        // The backslash is escaped first for the same reason. For example, a=b\c becomes a\=b\\c
        // and a line break becomes the two characters \n.
        return value.replace("\\", "\\\\").replace("=", "\\=").replace("\n", "\\n").replace("\r", "\\r");
    }
}
