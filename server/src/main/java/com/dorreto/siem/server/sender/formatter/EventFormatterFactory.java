package com.dorreto.siem.server.sender.formatter;

import com.dorreto.siem.shared.enums.EventFormat;

/**
 * Factory for the {@link EventFormatter} matching a configured {@link EventFormat}.
 *
 * <ul>
 *   <li>CEF  → {@link CefEventFormatter}</li>
 *   <li>JSON → {@link JsonEventFormatter}</li>
 *   <li>LEEF → {@link LeefEventFormatter}</li>
 * </ul>
 */
public final class EventFormatterFactory {

    private EventFormatterFactory() {}

    /**
     * Creates the formatter for the given event format.
     *
     * @param format the configured event format
     * @return a formatter producing records in that format
     * @throws IllegalArgumentException if the format is not supported
     */
    public static EventFormatter create(EventFormat format) {
        // A null format throws NullPointerException at this switch, not IllegalArgumentException.
        // The default case only catches constants without a case here.
        switch (format) {
            case CEF:  return new CefEventFormatter();
            case JSON: return new JsonEventFormatter();
            case LEEF: return new LeefEventFormatter();
            default:
                throw new IllegalArgumentException("Unsupported event format: " + format);
        }
    }
}
