/*
 * Exercises forwarding's building blocks on their own, without starting the plugin: how an event's
 * type is resolved, how a server's event filter accepts or rejects events, and how the
 * multi-server sender retries failed sends and records outcomes. Each test builds its own config
 * and statistics objects, so the tests share no state.
 */
package com.dorreto.siem.server.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.sender.MultiSiemSender;
import com.dorreto.siem.server.stats.SiemStatistics;
import com.dorreto.siem.shared.dto.response.ServerStatsResponse;
import com.dorreto.siem.shared.enums.EventType;
import com.dorreto.siem.shared.enums.SeverityLevel;
import com.dorreto.siem.shared.enums.SiemEventSource;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.mirth.connect.model.ServerEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The rules forwarding rests on: event typing, each server's filter, and retries. */
class ForwardingRulesTest {

    /**
     * Every event gets the same server id; the level may be null for checks where it does not
     * matter.
     */
    private static ServerEvent event(String name, ServerEvent.Level level, int userId) {
        ServerEvent event = new ServerEvent("server-1", name);
        event.setLevel(level);
        event.setUserId(userId);
        return event;
    }

    @Test
    void eventTypesResolveBySourceThenNameThenKeyword() {
        ServerEvent error = event("Login", ServerEvent.Level.ERROR, 0);
        // The ERROR source attribute wins over the name: an event named Login is typed as an error
        // here.
        error.addAttribute(SiemEventSource.ATTRIBUTE_KEY, SiemEventSource.ERROR.name());
        assertEquals(EventType.ERROR_EVENT, OperationEventTypeResolver.resolve(error));
        // The next three names are resolved by name and keyword lookups, and the last one, which
        // matches nothing, falls back to SYSTEM.
        assertEquals(EventType.CONFIGURATION, OperationEventTypeResolver.resolve(event("Get user invoked through API", null, 0)));
        assertEquals(EventType.DATA_ACCESS, OperationEventTypeResolver.resolve(event("Export message", null, 0)));
        assertEquals(EventType.USER_MANAGEMENT, OperationEventTypeResolver.resolve(event("Delete role", null, 0)));
        assertEquals(EventType.SYSTEM, OperationEventTypeResolver.resolve(event("Something else", null, 0)));
    }

    @Test
    void eachNonEmptyFilterSetRestrictsOnlyWhileTheFilterIsOn() {
        SiemServerConfig server = new SiemServerConfig();
        server.getEventFilter().getAllowedEventTypes().add(EventType.AUTHENTICATION);
        ServerEvent login = event("Login", ServerEvent.Level.WARNING, 7);
        // The allowed-types set is non-empty, yet with the filter off an event of another type
        // still passes.
        assertTrue(SiemEventFilter.passes(event("Deploy channels", ServerEvent.Level.INFORMATION, 0), server));

        server.getEventFilter().setFilterEnabled(true);
        assertTrue(SiemEventFilter.passes(login, server));
        // With the filter on, only the allowed type passes; this event differs from login only in
        // its name.
        assertFalse(SiemEventFilter.passes(event("Deploy channels", ServerEvent.Level.WARNING, 7), server));

        server.getEventFilter().getSeverityLevels().add(SeverityLevel.HIGH);
        // A severity set of only HIGH rejects the WARNING login, and adding MEDIUM admits it, so
        // WARNING maps to MEDIUM.
        assertFalse(SiemEventFilter.passes(login, server));
        server.getEventFilter().getSeverityLevels().add(SeverityLevel.MEDIUM);
        assertTrue(SiemEventFilter.passes(login, server));

        server.getEventFilter().getIncludedUsers().add("8");
        // Included users are compared as strings against the user id: "8" alone rejects user 7,
        // and adding "7" admits it.
        assertFalse(SiemEventFilter.passes(login, server));
        server.getEventFilter().getIncludedUsers().add("7");
        assertTrue(SiemEventFilter.passes(login, server));
    }

    @Test
    void aFailedSendIsRetriedThenRecordedAsAFailure() {
        SiemStatistics statistics = new SiemStatistics();
        SiemServerConfig flaky = new SiemServerConfig();
        SiemServerConfig down = new SiemServerConfig();
        statistics.registerServer(flaky.getSiemServerId(), "flaky");
        statistics.registerServer(down.getSiemServerId(), "down");
        AtomicInteger flakyCalls = new AtomicInteger();
        AtomicInteger downCalls = new AtomicInteger();

        // With these arguments each server gets two attempts per batch, as the call counts and the
        // error message below confirm.
        MultiSiemSender sender = new MultiSiemSender(2, 1, 1, statistics);
        sender.addServer(flaky, (batch, formatter) -> {
            if (flakyCalls.incrementAndGet() == 1) {
                throw new java.io.IOException("first try fails");
            }
        });
        sender.addServer(down, (batch, formatter) -> {
            downCalls.incrementAndGet();
            throw new java.io.IOException("refused");
        });
        sender.send(List.of(event("Login", ServerEvent.Level.INFORMATION, 1)));
        // Statistics are read only after close, since the assertions need every attempt for both
        // servers to have finished.
        sender.close();

        ServerStatsResponse flakyStats = statistics.buildStatisticsResponse().getServers().get(flaky.getSiemServerId());
        ServerStatsResponse downStats = statistics.buildStatisticsResponse().getServers().get(down.getSiemServerId());
        assertEquals(2, flakyCalls.get());
        assertEquals(1, flakyStats.getEventsSent());
        assertEquals(2, downCalls.get());
        assertEquals(1, downStats.getEventsFailed());
        assertEquals("DISCONNECTED", downStats.getStatus());
        assertTrue(downStats.getRecentErrors().get(0).getMessage().contains("after 2 attempt(s)"));
        // One batch sent and one failed across the two servers gives a global success rate of 1 /
        // 2 = 0.5.
        assertEquals(0.5, statistics.getGlobalSuccessRate());
    }

    @Test
    void aBatchThatCannotBeFormattedIsRecordedAsAFailure() {
        SiemStatistics statistics = new SiemStatistics();
        SiemServerConfig unformatted = new SiemServerConfig();
        // With a null format no formatter can be built, so the batch counts as failed even though
        // the sender does nothing.
        unformatted.setEventFormat(null);
        statistics.registerServer(unformatted.getSiemServerId(), "unformatted");

        MultiSiemSender sender = new MultiSiemSender(1, 0, 1, statistics);
        sender.addServer(unformatted, (batch, formatter) -> { });
        sender.send(List.of(event("Login", ServerEvent.Level.INFORMATION, 1)));
        sender.close();

        assertEquals(1, statistics.buildStatisticsResponse().getServers().get(unformatted.getSiemServerId()).getEventsFailed());
    }
}
