package com.dorreto.siem.shared.enums;

/** SIEM category of a forwarded event, as resolved from the Mirth event. */
public enum EventType {
    /**
     * Stored by name, so renaming a constant breaks saved data.
     */
    AUTHENTICATION,
    USER_MANAGEMENT,
    DATA_ACCESS,
    SYSTEM,
    CONFIGURATION,
    ERROR_EVENT
}
