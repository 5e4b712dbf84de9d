package com.dorreto.siem.server.alert;

public enum AlertCondition {
    SUCCESS_RATE,   // IF condition 1: delivery success rate below configured threshold
    QUEUE_FULL,     // IF condition 2: event queue utilisation exceeds configured percentage
    NO_EVENTS       // IF condition 3: no BridgeLink events forwarded to SIEM within configured minutes
}
