/*
 * Reports a missing resource as an HTTP 404 response carrying the NOT_FOUND error code.
 */
package com.dorreto.siem.server.exception;

import com.dorreto.siem.shared.SiemErrorCodes;

import javax.ws.rs.core.Response;

public class SiemNotFoundException extends SiemApiException {

    public SiemNotFoundException(String message) {
        super(Response.Status.NOT_FOUND, SiemErrorCodes.NOT_FOUND, message);
    }
}
