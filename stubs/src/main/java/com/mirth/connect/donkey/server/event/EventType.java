// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.server.event;

/**
 * The host's event kinds; SERVER is the kind of the audit events (ServerEvent).
 */
public enum EventType {
    ERROR, DEPLOY_STATE, CONNECTION_STATUS, SERVER
}
