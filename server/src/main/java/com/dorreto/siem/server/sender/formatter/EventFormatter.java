package com.dorreto.siem.server.sender.formatter;

import com.mirth.connect.model.ServerEvent;

/**
 * Converts a Mirth {@link ServerEvent} into the wire representation expected by a
 * SIEM system (CEF, JSON or LEEF).
 *
 * <p>Implementations are stateless and thread-safe; one instance may format events
 * for several senders concurrently. Obtain one through {@link EventFormatterFactory}.</p>
 */
public interface EventFormatter {

    /**
     * Formats a single event.
     *
     * @param event the event to format
     * @return the formatted record, without a trailing line separator
     */
    String format(ServerEvent event);

    /**
     * @return the MIME content type of the formatted records, e.g. for an HTTP body
     */
    String contentType();

    /**
     * @return {@code true} when a batch of formatted events is to be sent as a JSON
     *         array ({@code [e1,e2,…]}) rather than as newline-separated records
     */
    boolean isJsonArray();
}
