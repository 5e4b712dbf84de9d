// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.donkey.model.event;

import java.io.Serializable;

import com.mirth.connect.donkey.server.event.EventType;

/**
 * Base of every host event; records when it was created.
 */
public abstract class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long dateTime = System.currentTimeMillis();

    public long getDateTime() {
        return dateTime;
    }

    public abstract EventType getEventType();
}
