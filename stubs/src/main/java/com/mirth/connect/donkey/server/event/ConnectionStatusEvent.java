// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.server.event;

import com.mirth.connect.donkey.model.event.ConnectionStatusEventType;
import com.mirth.connect.donkey.model.event.Event;

/**
 * A change in the connection state of a channel's connector.
 */
public class ConnectionStatusEvent extends Event {

    private static final long serialVersionUID = 1L;

    private final String channelId;
    private final Integer metaDataId;
    private final String connectorName;
    private final ConnectionStatusEventType state;
    private final String message;

    public ConnectionStatusEvent(String channelId, Integer metaDataId, String connectorName,
            ConnectionStatusEventType state, String message) {
        this.channelId = channelId;
        this.metaDataId = metaDataId;
        this.connectorName = connectorName;
        this.state = state;
        this.message = message;
    }

    public String getChannelId() {
        return channelId;
    }

    public Integer getMetaDataId() {
        return metaDataId;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public ConnectionStatusEventType getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public EventType getEventType() {
        return EventType.CONNECTION_STATUS;
    }
}
