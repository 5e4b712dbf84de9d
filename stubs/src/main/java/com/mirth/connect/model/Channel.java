// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.model;

/**
 * A channel of the host, reduced to its id and name.
 */
public class Channel {

    private final String id;
    private final String name;

    public Channel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
