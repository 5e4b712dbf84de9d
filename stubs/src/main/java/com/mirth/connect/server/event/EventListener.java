// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.event;

import java.util.Set;

import com.mirth.connect.donkey.model.event.Event;
import com.mirth.connect.donkey.server.event.EventType;

/**
 * Receives the host events of the types it names.
 */
public abstract class EventListener {

    public abstract Set<EventType> getEventTypes();

    protected abstract void processEvent(Event event);

    protected abstract void onShutdown();

    public void handleEvent(Event event) {
        processEvent(event);
    }

    public void shutdown() {
        onShutdown();
    }
}
