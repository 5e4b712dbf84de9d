// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.server.event;

import com.mirth.connect.donkey.model.event.ErrorEventType;
import com.mirth.connect.donkey.model.event.Event;

/**
 * An error raised while a channel processed a message or ran a script.
 */
public class ErrorEvent extends Event {

    private static final long serialVersionUID = 1L;

    private final String channelId;
    private final Integer metaDataId;
    private final Long messageId;
    private final ErrorEventType type;
    private final String connectorName;
    private final String connectorType;
    private final String customMessage;
    private final Throwable throwable;

    public ErrorEvent(String channelId, Integer metaDataId, Long messageId, ErrorEventType type,
            String connectorName, String connectorType, String customMessage, Throwable throwable) {
        this.channelId = channelId;
        this.metaDataId = metaDataId;
        this.messageId = messageId;
        this.type = type;
        this.connectorName = connectorName;
        this.connectorType = connectorType;
        this.customMessage = customMessage;
        this.throwable = throwable;
    }

    public String getChannelId() {
        return channelId;
    }

    public Integer getMetaDataId() {
        return metaDataId;
    }

    public Long getMessageId() {
        return messageId;
    }

    public ErrorEventType getType() {
        return type;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public EventType getEventType() {
        return EventType.ERROR;
    }
}
