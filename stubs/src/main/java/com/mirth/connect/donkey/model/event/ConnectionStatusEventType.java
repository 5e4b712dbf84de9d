// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.model.event;

/**
 * State of a connector's connection; {@link #toString()} gives its display name.
 */
public enum ConnectionStatusEventType {
    IDLE("Idle"),
    READING("Reading"),
    WRITING("Writing"),
    POLLING("Polling"),
    RECEIVING("Receiving"),
    SENDING("Sending"),
    WAITING_FOR_RESPONSE("Waiting for Response"),
    CONNECTING("Connecting"),
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected"),
    FAILURE("Failure"),
    INFO("Info");

    private final String displayName;

    ConnectionStatusEventType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
