/*
 * Event output formats, each tied to the MIME content type of its payloads.
 */
package com.dorreto.siem.shared.enums;

public enum EventFormat { 
	/**
	 * CEF and LEEF both map to text/plain; only JSON differs.
	 */
	CEF("text/plain"),
    JSON("application/json"),
    LEEF("text/plain");

    private final String contentType;

    EventFormat(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
