package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.shared.enums.EventFormat;
import com.mirth.connect.model.ServerEvent;

/**
 * Formats events as IBM QRadar Log Event Extended Format (LEEF) 2.0 records, with
 * tab-delimited attributes:
 *
 * <pre>
 * LEEF:2.0|Innovar|SIEM Plugin|1.0|&lt;EventType&gt;|x09|devTime=&lt;millis&gt;	sev=&lt;1-10&gt;	cat=&lt;EventType&gt;	name=…	serverId=…	key=value…
 * </pre>
 *
 * The delimiter header field is always written ({@code x09}, tab). Header fields are
 * escaped as in CEF; attribute values escape {@code \}, tab and line breaks as
 * {@code \\}, {@code \t}, {@code \n} and {@code \r}. {@code devTime} is epoch
 * milliseconds, which LEEF accepts without a {@code devTimeFormat}.
 */
public class LeefEventFormatter implements EventFormatter {

    @Override
    public String format(ServerEvent event) {
        String eventType = OperationEventTypeResolver.resolve(event).name();
        StringBuilder sb = new StringBuilder("LEEF:2.0|");
        // Header order is vendor, product, version, event id and delimiter. "x09" passes through
        // header() unchanged and declares the tab that append() writes between attributes.
        for (String field : new String[] { CefEventFormatter.VENDOR, CefEventFormatter.PRODUCT,
                CefEventFormatter.VERSION, eventType, "x09" }) {
            sb.append(CefEventFormatter.header(field)).append('|');
        }
        // devTime has no leading tab, and append() puts one before each later pair. The list
        // therefore neither starts nor ends with a delimiter.
        sb.append("devTime=").append(event.getEventTime().getTimeInMillis());
        append(sb, "sev", String.valueOf(CefEventFormatter.severity(event.getLevel())));
        append(sb, "cat", eventType);
        append(sb, "name", event.getName());
        append(sb, "serverId", event.getServerId());
        event.getAttributes().forEach((name, value) -> append(sb, CefEventFormatter.key(name), value));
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

    private static void append(StringBuilder sb, String key, String value) {
        // The tab is escaped because it is the attribute delimiter; '=' is not escaped. The
        // backslash goes first so added escapes are not doubled.
        sb.append('\t').append(key).append('=')
                .append(value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
    }
}
