// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.model.event;

/**
 * Deployment state of a channel or connector; {@link #toString()} gives its display name.
 */
public enum DeployedStateEventType {
    DEPLOYING("Deploying"),
    DEPLOYED("Deployed"),
    UNDEPLOYING("Undeploying"),
    UNDEPLOYED("Undeployed"),
    STARTING("Starting"),
    STARTED("Started"),
    PAUSING("Pausing"),
    PAUSED("Paused"),
    STOPPING("Stopping"),
    STOPPED("Stopped");

    private final String displayName;

    DeployedStateEventType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
