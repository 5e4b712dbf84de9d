// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.client.core;

/**
 * A server operation; only its execute type is used here.
 */
public class Operation {

    /** How the client runs an operation. */
    public enum ExecuteType {
        SYNC, ASYNC, ABORT_PENDING
    }
}
