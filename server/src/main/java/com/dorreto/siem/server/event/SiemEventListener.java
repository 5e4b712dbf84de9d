/*
 * Turns host engine events into ServerEvent records tagged with a SIEM source attribute and hands
 * them to the SiemEventController queue. getEventTypes subscribes to four event types.
 * processEvent picks a converter by the event's runtime class, drops connection status changes
 * other than disconnect and failure, and passes audit ServerEvents through unchanged. The
 * converters share formatChannel for the channel attribute and stamp each new event with the
 * serverId given at construction. When the controller is null, every event is discarded.
 */
package com.dorreto.siem.server.event;

import com.dorreto.siem.server.controllers.SiemEventController;
import com.dorreto.siem.shared.enums.SiemEventSource;
import com.mirth.connect.donkey.model.event.ConnectionStatusEventType;
import com.mirth.connect.donkey.model.event.Event;
import com.mirth.connect.donkey.server.event.ConnectionStatusEvent;
import com.mirth.connect.donkey.server.event.DeployedStateEvent;
import com.mirth.connect.donkey.server.event.ErrorEvent;
import com.mirth.connect.donkey.server.event.EventType;
import com.mirth.connect.model.Channel;
import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.server.controllers.ChannelController;
import com.mirth.connect.server.event.EventListener;

import java.util.EnumSet;
import java.util.Set;

/**
 * Single event listener that handles all SIEM-relevant events:
 * <ul>
 *   <li>ErrorEvent &rarr; ERROR</li>
 *   <li>DeployedStateEvent &rarr; CHANNEL_STATE</li>
 *   <li>ConnectionStatusEvent &rarr; CONNECTION_STATUS (disconnect, failure)</li>
 *   <li>ServerEvent (the host's audit events) &rarr; forwarded as it is</li>
 * </ul>
 */
public class SiemEventListener extends EventListener {

    /**
     * Sole destination for events that are kept; the listener holds no queue or state of its own.
     */
    private final SiemEventController controller;
    /**
     * Stamped on each ServerEvent the converters build; audit ServerEvents passed through keep
     * whatever server id they already carry.
     */
    private final String serverId;

    public SiemEventListener(SiemEventController controller, String serverId) {
        this.controller = controller;
        this.serverId = serverId;
    }

    // -----------------------------------------------------------------------
    // EventListener contract
    // -----------------------------------------------------------------------

    @Override
    public Set<EventType> getEventTypes() {
        // Only these types reach processEvent, so an event class needs both an entry here and a
        // branch below before it is forwarded.
        return EnumSet.of(EventType.ERROR, EventType.DEPLOY_STATE, EventType.CONNECTION_STATUS, EventType.SERVER);
    }

    @Override
    protected void processEvent(Event event) {
        // A null controller makes the listener a sink: events are dropped before any conversion or
        // channel lookup runs.
        if (controller == null) {
            return;
        }

        ServerEvent serverEvent;

        // Branches test concrete event classes one at a time, and the first match wins; the
        // generic ServerEvent branch comes after the three converted kinds.
        if (event instanceof ErrorEvent) {
            serverEvent = convertErrorEvent((ErrorEvent) event);
        } else if (event instanceof DeployedStateEvent) {
            serverEvent = convertDeployedStateEvent((DeployedStateEvent) event);
        } else if (event instanceof ConnectionStatusEvent) {
            // Only forward DISCONNECTED and FAILURE states.
            ConnectionStatusEvent cse = (ConnectionStatusEvent) event;
            // For example, a CONNECTED or IDLE state returns here with nothing queued, while
            // DISCONNECTED or FAILURE goes on to conversion.
            if (cse.getState() != ConnectionStatusEventType.DISCONNECTED
                    && cse.getState() != ConnectionStatusEventType.FAILURE) {
                return;
            }
            serverEvent = convertConnectionStatusEvent(cse);
        } else if (event instanceof ServerEvent) {
            // Audit events are queued as received, with no source attribute or channel fields
            // added.
            serverEvent = (ServerEvent) event;
        } else {
            // Any other event class is ignored.
            return;
        }

        controller.enqueueForSiem(serverEvent);
    }

    @Override
    protected void onShutdown() {
        // no-op
    }

    // -----------------------------------------------------------------------
    // Converters
    // -----------------------------------------------------------------------

    private ServerEvent convertErrorEvent(ErrorEvent e) {
        // The name joins the error type with " Error"; for example, a type printing as
        // SOURCE_CONNECTOR becomes "SOURCE_CONNECTOR Error".
        ServerEvent serverEvent = new ServerEvent(serverId, e.getType() + " Error");
        serverEvent.setLevel(ServerEvent.Level.ERROR);

        // The source tag records which converter built the event; audit events passed through
        // carry no such tag.
        serverEvent.addAttribute(SiemEventSource.ATTRIBUTE_KEY, SiemEventSource.ERROR.name());

        if (e.getChannelId() != null) {
            // The name comes from the deployed-channel lookup, so it is left empty when the
            // channel is not deployed or the lookup fails.
            serverEvent.addAttribute("channel", formatChannel(e.getChannelId(), lookupChannelName(e.getChannelId())));
        }
        if (e.getMetaDataId() != null) {
            serverEvent.addAttribute("connectorId", String.valueOf(e.getMetaDataId()));
        }
        if (e.getConnectorName() != null) {
            serverEvent.addAttribute("connectorName", e.getConnectorName());
        }
        if (e.getConnectorType() != null) {
            serverEvent.addAttribute("connectorType", e.getConnectorType());
        }
        if (e.getType() != null) {
            serverEvent.addAttribute("errorType", e.getType().toString());
        }
        if (e.getCustomMessage() != null) {
            serverEvent.addAttribute("errorMessage", e.getCustomMessage());
        }
        if (e.getMessageId() != null) {
            serverEvent.addAttribute("messageId", String.valueOf(e.getMessageId()));
        }
        if (e.getThrowable() != null) {
            // Holds only the throwable's class name and message, for example "java.io.IOException:
            // closed", not the frames.
            serverEvent.addAttribute("stackTrace", e.getThrowable().getClass().getName() + ": " + e.getThrowable().getMessage());
        }

        return serverEvent;
    }

    private ServerEvent convertDeployedStateEvent(DeployedStateEvent e) {
        // A null state becomes "Unknown" and is reused for both the event name and the state
        // attribute.
        String stateName = e.getState() != null ? e.getState().toString() : "Unknown";
        // A null metaDataId marks a channel-level change; for example, metaDataId 1 with state
        // STARTED yields "Connector STARTED".
        String prefix = (e.getMetaDataId() == null) ? "Channel" : "Connector";

        ServerEvent serverEvent = new ServerEvent(serverId, prefix + " " + stateName);
        serverEvent.setLevel(ServerEvent.Level.INFORMATION);

        serverEvent.addAttribute(SiemEventSource.ATTRIBUTE_KEY, SiemEventSource.CHANNEL_STATE.name());

        if (e.getChannelId() != null) {
            // The event carries its own channel name, so no deployed-channel lookup is needed
            // here.
            serverEvent.addAttribute("channel", formatChannel(e.getChannelId(), e.getChannelName()));
        }
        if (e.getMetaDataId() != null) {
            serverEvent.addAttribute("connectorId", String.valueOf(e.getMetaDataId()));
        }
        if (e.getConnectorName() != null) {
            serverEvent.addAttribute("connectorName", e.getConnectorName());
        }
        serverEvent.addAttribute("state", stateName);

        return serverEvent;
    }

    private ServerEvent convertConnectionStatusEvent(ConnectionStatusEvent e) {
        String stateName = e.getState() != null ? e.getState().toString() : "Unknown";

        ServerEvent serverEvent = new ServerEvent(serverId, "Connector " + stateName);
        // Only disconnect and failure states reach this converter, so each one is logged at
        // WARNING.
        serverEvent.setLevel(ServerEvent.Level.WARNING);

        serverEvent.addAttribute(SiemEventSource.ATTRIBUTE_KEY, SiemEventSource.CONNECTION_STATUS.name());

        if (e.getChannelId() != null) {
            serverEvent.addAttribute("channel", formatChannel(e.getChannelId(), lookupChannelName(e.getChannelId())));
        }
        if (e.getMetaDataId() != null) {
            serverEvent.addAttribute("connectorId", String.valueOf(e.getMetaDataId()));
        }
        if (e.getConnectorName() != null) {
            serverEvent.addAttribute("connectorName", e.getConnectorName());
        }
        serverEvent.addAttribute("state", stateName);

        String msg = e.getMessage();
        // Null, empty and whitespace-only messages are left out rather than sent as an empty
        // attribute.
        if (msg != null && !msg.isBlank()) {
            serverEvent.addAttribute("statusMessage", msg);
        }

        return serverEvent;
    }

    private static String formatChannel(String channelId, String channelName) {
        // For example, formatChannel("abc", null) gives "[id=abc, name=]", so the id is kept even
        // when no name is known.
        return "[id=" + channelId + ", name=" + (channelName != null ? channelName : "") + "]";
    }

    private String lookupChannelName(String channelId) {
        try {
            // Returns null when the channel is not deployed or the lookup throws, so conversion
            // still completes, with an empty name.
            Channel ch = ChannelController.getInstance().getDeployedChannelById(channelId);
            return (ch != null) ? ch.getName() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
