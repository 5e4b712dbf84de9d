// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.server.event;

import com.mirth.connect.donkey.model.event.DeployedStateEventType;
import com.mirth.connect.donkey.model.event.Event;

/**
 * A change in the deployment state of a channel or one of its connectors.
 */
public class DeployedStateEvent extends Event {

    private static final long serialVersionUID = 1L;

    private final String channelId;
    private final String channelName;
    private final Integer metaDataId;
    private final String connectorName;
    private final DeployedStateEventType state;

    public DeployedStateEvent(String channelId, String channelName, Integer metaDataId, String connectorName,
            DeployedStateEventType state) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.metaDataId = metaDataId;
        this.connectorName = connectorName;
        this.state = state;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public Integer getMetaDataId() {
        return metaDataId;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public DeployedStateEventType getState() {
        return state;
    }

    @Override
    public EventType getEventType() {
        return EventType.DEPLOY_STATE;
    }
}
