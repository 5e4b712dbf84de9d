// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mirth.connect.donkey.model.event.Event;
import com.mirth.connect.donkey.server.event.EventType;

/**
 * The host's audit event (logins, user/channel/configuration operations). Its name is the
 * operation's name and its user id the acting user.
 */
public class ServerEvent extends Event implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Severity of a server event. */
    public enum Level {
        INFORMATION, WARNING, ERROR
    }

    private final String serverId;
    private final String name;
    private Level level = Level.INFORMATION;
    private int userId;
    private final Calendar eventTime = Calendar.getInstance();
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public ServerEvent(String serverId, String name) {
        this.serverId = serverId;
        this.name = name;
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public Calendar getEventTime() {
        return eventTime;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public EventType getEventType() {
        return EventType.SERVER;
    }
}
