package com.dorreto.siem.server.alert;

/**
 * Each constant is passed to AlertState as the key of its own cooldown.
 */
public enum AlertCondition {
    SUCCESS_RATE,   // delivery success rate below configured threshold
    QUEUE_FULL,     // event queue utilisation exceeds configured percentage
    NO_EVENTS       // no BridgeLink events forwarded to SIEM within configured minutes
}
