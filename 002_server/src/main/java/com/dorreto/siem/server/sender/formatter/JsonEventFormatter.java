package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.shared.enums.EventFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mirth.connect.model.ServerEvent;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/**
 * Formats each event as one compact JSON object:
 *
 * <pre>
 * {"name":"Login","timestamp":"2024-01-02T03:04:05.678Z","severity":"INFORMATION",
 *  "serverId":"…","eventType":"AUTHENTICATION","attributes":{"key":"value",…}}
 * </pre>
 *
 * <p>The timestamp is ISO-8601 in UTC, always with milliseconds. A missing level is
 * reported as {@code INFORMATION}; a missing name or server id as an empty string.
 * Batches are sent as a JSON array ({@link #isJsonArray()} is {@code true}).</p>
 */
public class JsonEventFormatter implements EventFormatter {

    /** Thread-safe once configured; shared by all instances. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);

    @Override
    public String format(ServerEvent event) {
        ServerEvent.Level level = event.getLevel() != null ? event.getLevel() : ServerEvent.Level.INFORMATION;
        long timestampMs = event.getEventTime() != null
                ? event.getEventTime().getTimeInMillis()
                : System.currentTimeMillis();

        ObjectNode node = MAPPER.createObjectNode();
        node.put("name", nullToEmpty(event.getName()));
        node.put("timestamp", TIMESTAMP.format(Instant.ofEpochMilli(timestampMs)));
        node.put("severity", level.name());
        node.put("serverId", nullToEmpty(event.getServerId()));
        node.put("eventType", OperationEventTypeResolver.resolve(event).name());

        ObjectNode attributesNode = node.putObject("attributes");
        Map<String, ?> attributes = event.getAttributes();
        if (attributes != null) {
            for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
                if (attribute.getKey() == null) {
                    continue;
                }
                Object value = attribute.getValue();
                attributesNode.put(attribute.getKey(), value != null ? value.toString() : null);
            }
        }

        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            // Not expected for a tree of plain string nodes.
            throw new IllegalStateException("Could not serialize event to JSON", e);
        }
    }

    @Override
    public String contentType() {
        return EventFormat.JSON.getContentType();
    }

    @Override
    public boolean isJsonArray() {
        return true;
    }

    private static String nullToEmpty(String value) {
        return value != null ? value : "";
    }
}
