package com.dorreto.siem.shared.enums;

/** Severity level of a SIEM event. */
public enum SeverityLevel {
    /**
     * Declared from lowest to highest, so ordinal() and compareTo follow severity.
     */
    LOW,
    MEDIUM,
    HIGH
}
