package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.shared.enums.EventFormat;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mirth.connect.model.ServerEvent;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Formats each event as one compact JSON object:
 *
 * <pre>
 * {"name":"Login","timestamp":"2024-01-02T03:04:05.678Z","severity":"INFORMATION",
 *  "serverId":"…","eventType":"AUTHENTICATION","attributes":{"key":"value",…}}
 * </pre>
 *
 * <p>The timestamp is ISO-8601 in UTC, always with milliseconds. Batches are sent
 * as a JSON array ({@link #isJsonArray()} is {@code true}).</p>
 */
public class JsonEventFormatter implements EventFormatter {

    /** Thread-safe once configured; shared by all instances. */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The literal 'Z' is correct only because the zone is pinned to UTC. SSS always writes three
     * millisecond digits, even for .000.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);

    @Override
    public String format(ServerEvent event) {
        // Each call builds a fresh node, so the shared mapper holds no per-event state.
        ObjectNode node = MAPPER.createObjectNode();
        node.put("name", event.getName());
        node.put("timestamp", TIMESTAMP.format(event.getEventTime().toInstant()));
        node.put("severity", event.getLevel().name());
        node.put("serverId", event.getServerId());
        node.put("eventType", OperationEventTypeResolver.resolve(event).name());
        // putObject creates "attributes" even when the map is empty, so the key is always present,
        // holding {} at the least.
        event.getAttributes().forEach(node.putObject("attributes")::put);
        try {
            return MAPPER.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            // Wrapped in an unchecked exception so format keeps the interface signature.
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
}
