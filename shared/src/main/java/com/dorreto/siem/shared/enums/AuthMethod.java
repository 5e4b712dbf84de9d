package com.dorreto.siem.shared.enums;

/** Authentication scheme used against an HTTPS SIEM endpoint. */
public enum AuthMethod {
    /**
     * Stored by name in XML and JSON, so renaming a constant breaks saved configurations.
     */
    BEARER_TOKEN,
    API_KEY,
    BASIC_AUTH
}
