package com.dorreto.siem.shared.enums;

/** The SIEM forwarding protocol to use for transmitting events. */
public enum Protocol {
    /**
     * Jackson reads and writes these by constant name, so renaming one changes the wire value.
     */
    SYSLOG,
    HTTPS,
    FILE
}
