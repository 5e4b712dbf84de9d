package com.dorreto.siem.server.exception;

import javax.ws.rs.core.Response;

public class SiemValidationException extends SiemApiException {

    public SiemValidationException(String message) {
        super(Response.Status.BAD_REQUEST, "INVALID_REQUEST", message);
    }
}
