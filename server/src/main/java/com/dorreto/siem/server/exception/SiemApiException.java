package com.dorreto.siem.server.exception;

import com.dorreto.siem.shared.util.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * An API error: its response carries the HTTP status and a JSON body with
 * the machine-readable {@code errorCode} and the {@code message}.
 */
public class SiemApiException extends WebApplicationException {

    public SiemApiException(Response.Status status, String errorCode, String message) {
        // The same message serves as the exception message and the JSON "message".
        super(message, Response.status(status)
                .type(MediaType.APPLICATION_JSON)
                .entity(body(errorCode, message))
                .build());
    }

    private static String body(String errorCode, String message) {
        // Insertion order puts errorCode before message in the JSON.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("errorCode", errorCode);
        body.put("message", message);
        try {
            return JsonUtils.toJson(body);
        } catch (JsonProcessingException e) {
            // A constructor helper cannot throw the checked exception, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
