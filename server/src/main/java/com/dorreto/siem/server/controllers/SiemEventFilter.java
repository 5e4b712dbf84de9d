package com.dorreto.siem.server.controllers;

import com.dorreto.siem.shared.enums.SeverityLevel;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.dorreto.siem.shared.model.config.EventFilterConfig;
import com.mirth.connect.model.ServerEvent;

/**
 * Applies a server's {@link EventFilterConfig} to an event.
 * <p>
 * A disabled filter passes everything; an enabled one lets each non-empty set
 * (event types, severity levels, users) restrict what passes.
 */
public final class SiemEventFilter {

    private SiemEventFilter() {
    }

    /**
     * The three checks must all pass. An empty set places no restriction, and a missing filter
     * passes everything.
     */
    public static boolean passes(ServerEvent event, SiemServerConfig server) {
        EventFilterConfig filter = server.getEventFilter();
        if (filter == null || !filter.isFilterEnabled()) {
            return true;
        }
        if (!filter.getAllowedEventTypes().isEmpty()
                && !filter.getAllowedEventTypes().contains(OperationEventTypeResolver.resolve(event))) {
            return false;
        }
        if (!filter.getSeverityLevels().isEmpty()
                && !filter.getSeverityLevels().contains(severityOf(event.getLevel()))) {
            return false;
        }
        return filter.getIncludedUsers().isEmpty()
                || filter.getIncludedUsers().contains(String.valueOf(event.getUserId()));
    }

    /**
     * ERROR maps to HIGH and WARNING to MEDIUM. Every other level, including INFORMATION, maps to
     * LOW.
     */
    private static SeverityLevel severityOf(ServerEvent.Level level) {
        if (level == ServerEvent.Level.ERROR) {
            return SeverityLevel.HIGH;
        }
        return level == ServerEvent.Level.WARNING ? SeverityLevel.MEDIUM : SeverityLevel.LOW;
    }
}
