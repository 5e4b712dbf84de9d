package com.dorreto.siem.server.exception;

import javax.ws.rs.core.Response;

public class SiemNotFoundException extends SiemApiException {

    public SiemNotFoundException(String message) {
        super(Response.Status.NOT_FOUND, "NOT_FOUND", message);
    }
}
