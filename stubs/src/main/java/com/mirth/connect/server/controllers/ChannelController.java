// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.controllers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mirth.connect.model.Channel;

/**
 * Keeps track of the host's deployed channels, in memory.
 */
public class ChannelController {

    private static final ChannelController INSTANCE = new ChannelController();

    private final Map<String, Channel> deployedChannels = new ConcurrentHashMap<>();

    private ChannelController() {
    }

    public static ChannelController getInstance() {
        return INSTANCE;
    }

    public Channel getDeployedChannelById(String channelId) {
        return channelId == null ? null : deployedChannels.get(channelId);
    }

    public void deployChannel(Channel channel) {
        deployedChannels.put(channel.getId(), channel);
    }

    public void undeployChannel(String channelId) {
        if (channelId != null) {
            deployedChannels.remove(channelId);
        }
    }
}
