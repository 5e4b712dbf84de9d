package com.dorreto.siem.shared.enums;

/**
 * Identifies which kind of Mirth event a SIEM event originated from.
 */
public enum SiemEventSource {

    /** Originated from an error event. */
    ERROR,

    /** Originated from a channel state change. */
    CHANNEL_STATE,

    /** Originated from a connection status event. */
    CONNECTION_STATUS,

    /** Originated from an alert. */
    ALERT,

    /** Server started or stopped. */
    SERVER_LIFECYCLE;

    /**
     * The attribute key under which the source type is stored.
     */
    public static final String ATTRIBUTE_KEY = "siemSource";
}
