package com.dorreto.siem.server.sender;

import com.dorreto.siem.server.sender.formatter.EventFormatter;
import com.mirth.connect.model.ServerEvent;

import java.util.List;

/**
 * Contract for all SIEM transport implementations.
 *
 * <p>The formatter is passed in at send time rather than held by the sender so that
 * the event format can change without recreating the underlying connection
 * (e.g. an open Syslog TCP socket).</p>
 */
public interface SiemSender {

    /**
     * Formats and sends the batch of events to the SIEM destination.
     * Implementations should be stateless with respect to the formatter.
     *
     * @param batch     the events to send
     * @param formatter converts each {@link ServerEvent} to a wire string
     * @throws Exception on any transport or I/O error
     */
    void send(List<ServerEvent> batch, EventFormatter formatter) throws Exception;

    /**
     * Releases any persistent resources held by this sender (e.g. a TCP socket).
     * Default implementation is a no-op for stateless senders.
     */
    default void close() {}

    /**
     * Returns a human-readable transport + endpoint label for log messages.
     * Defaults to the implementing class's simple name.
     */
    default String getTarget() {
        // getClass() resolves to the runtime class, so the label names the concrete sender rather
        // than this interface. An anonymous implementation yields an empty simple name, so such
        // senders should override this to keep log lines readable.
        return getClass().getSimpleName();
    }
}
