/*
 * Reports a rejected request as an HTTP 400 response carrying the INVALID_REQUEST error code.
 */
package com.dorreto.siem.server.exception;

import com.dorreto.siem.shared.SiemErrorCodes;

import javax.ws.rs.core.Response;

public class SiemValidationException extends SiemApiException {

    public SiemValidationException(String message) {
        super(Response.Status.BAD_REQUEST, SiemErrorCodes.INVALID_REQUEST, message);
    }
}
