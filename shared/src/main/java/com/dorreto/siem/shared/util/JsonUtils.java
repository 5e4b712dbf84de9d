package com.dorreto.siem.shared.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON conversion for the string-typed REST endpoints, on one shared Jackson mapper.
 */
public class JsonUtils {

    /**
     * An ObjectMapper is thread-safe once configured, so one shared instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() { }

    public static String toJson( Object value ) throws JsonProcessingException {
        return MAPPER.writeValueAsString( value );
    }

    public static <T> T fromJson( String json, Class<T> type ) throws JsonProcessingException {
        // By default, unknown keys fail here unless the target class ignores them.
        return MAPPER.readValue( json, type );
    }
}
