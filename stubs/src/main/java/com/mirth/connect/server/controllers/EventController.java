// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.controllers;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.mirth.connect.donkey.model.event.Event;
import com.mirth.connect.donkey.server.event.EventType;
import com.mirth.connect.server.event.EventListener;

/**
 * Dispatches host events, in the caller's thread, to the registered listeners that want their type.
 */
public class EventController {

    private static final EventController INSTANCE = new EventController();
    private static final Logger LOGGER = LogManager.getLogger(EventController.class);

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    private EventController() {
    }

    public static EventController getInstance() {
        return INSTANCE;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        if (listeners.remove(listener)) {
            listener.shutdown();
        }
    }

    public void dispatchEvent(Event event) {
        EventType type = event.getEventType();
        for (EventListener listener : listeners) {
            try {
                Set<EventType> types = listener.getEventTypes();
                if (types != null && types.contains(type)) {
                    listener.handleEvent(event);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Event listener " + listener.getClass().getName() + " failed on a " + type + " event", e);
            }
        }
    }
}
