package com.dorreto.siem.server.stats;

import com.dorreto.siem.shared.dto.response.ServerStatsResponse;
import com.dorreto.siem.shared.enums.EventType;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Per-server statistics holder.
 *
 * <p>Holds all metrics, recent errors, and connection status for a single SIEM server.</p>
 *
 * <p>Package-private — only {@link SiemStatistics} creates and manipulates instances of
 * this class. All public access goes through {@link SiemStatistics} methods.</p>
 */
class ServerStats
{

    /** Maximum number of recent errors kept per server. Older errors are evicted. */
    private static final int MAX_RECENT_ERRORS = 5;

    private final String siemServerId;
    private volatile String serverName;

    private final AtomicReference<SiemStatistics.ConnectionStatus> status =
        new AtomicReference<>(SiemStatistics.ConnectionStatus.UNKNOWN);

    /** Total events successfully delivered to the SIEM backend. */
    private final AtomicLong eventsSent = new AtomicLong(0);

    /** Total events recorded as failed deliveries. */
    private final AtomicLong eventsFailed = new AtomicLong(0);

    /** Total batches successfully delivered — used as the denominator for avgLatencyMs. */
    private final AtomicLong batchCount = new AtomicLong(0);

    /** Cumulative latency across all successful batches, in milliseconds. */
    private final AtomicLong totalLatencyMs = new AtomicLong(0);

    /** Epoch-millis timestamp of the most recent successful batch delivery. */
    private final AtomicLong lastEventSentAt = new AtomicLong(0);

    /** Highest single-batch latency observed since last reset. */
    private final AtomicLong peakLatencyMs = new AtomicLong(0);

    /**
     * Per-event-type cumulative send counts. Pre-initializes all {@link EventType}
     * values to 0 so the breakdown response always contains all known types,
     * even if some have never been sent.
     */
    private final ConcurrentHashMap<String, AtomicLong> eventBreakdown = buildBreakdownMap();

    /** Bounded buffer of the last {@link #MAX_RECENT_ERRORS} failure messages. */
    private final ConcurrentLinkedDeque<RecentError> recentErrors = new ConcurrentLinkedDeque<>();

    ServerStats(String siemServerId, String serverName)
    {
        this.siemServerId = siemServerId;
        this.serverName = serverName;
    }

    /** Updates the display name. */
    void updateName(String name)
    {
        this.serverName = name;
    }

    /**
     * Records a successful batch delivery of the events in {@code eventTypes}
     * that took {@code latencyMs} milliseconds end-to-end.
     */
    void recordBatchSent(long latencyMs, List<EventType> eventTypes)
    {
        // A batch is counted even when eventTypes is empty, so an empty batch still moves the
        // average latency without adding to eventsSent.
        batchCount.incrementAndGet();
        // Negative latencies are clamped to 0 here and for the peak, so neither the sum nor the
        // peak can drop below zero.
        totalLatencyMs.addAndGet(Math.max(0L, latencyMs));
        peakLatencyMs.updateAndGet(prev -> Math.max(prev, Math.max(0L, latencyMs)));
        lastEventSentAt.set(System.currentTimeMillis());


        for (EventType type : eventTypes) 
        {
            eventsSent.incrementAndGet();
            // Every EventType is pre-filled by buildBreakdownMap and reset never removes keys, so
            // this normally finds the existing counter; computeIfAbsent still covers a missing
            // key.
            eventBreakdown.computeIfAbsent(type.name(), k -> new AtomicLong(0)).incrementAndGet();
        }

    }

    /** Records one event that could not be delivered. */
    void recordFailed(String message)
    {
        eventsFailed.incrementAndGet();
        // The newest error goes to the tail, which toResponse relies on to list errors
        // newest-first.
        recentErrors.addLast(new RecentError(System.currentTimeMillis(), message));

        // Trimming after the append evicts the oldest entry. For example, the sixth error pushes
        // out the first.
        if (recentErrors.size() > MAX_RECENT_ERRORS)
        {
            recentErrors.pollFirst();
        }
    }

    void setStatus(SiemStatistics.ConnectionStatus newStatus)
    {
        this.status.set(newStatus);
    }

    // Raw values for SiemStatistics global aggregation — avoids access to AtomicLong fields directly
    long getEventsSent()
    {
        return eventsSent.get();
    }

    long getEventsFailed()
    {
        return eventsFailed.get();
    }

    long getLastEventSentAtMs()
    {
        return lastEventSentAt.get();
    }

    /**
     * Resets all counters, breakdown, and recent errors.
     * Status is not reset.
     */
    void reset()
    {
        eventsSent.set(0);
        eventsFailed.set(0);
        batchCount.set(0);
        totalLatencyMs.set(0);
        lastEventSentAt.set(0);
        peakLatencyMs.set(0);
        // Counters are zeroed in place rather than clearing the map, so every event type stays in
        // the breakdown after a reset.
        eventBreakdown.values().forEach(v -> v.set(0));
        recentErrors.clear();
    }

    /**
     * Builds the API-facing {@link ServerStatsResponse} for this server.
     * Timestamps are ISO-8601 UTC strings. Recent errors are ordered newest-first.
     * Does not include queue fields — those are managed at the {@link SiemStatistics} level.
     */
    ServerStatsResponse toResponse()
    {
        long batches = batchCount.get();
        long latency = totalLatencyMs.get();

        Map<String, Long> breakdown = new LinkedHashMap<>();
        eventBreakdown.forEach((type, count) -> breakdown.put(type, count.get()));

        List<ServerStatsResponse.RecentError> errors = new ArrayList<>();
        // Copying into an ArrayDeque takes a snapshot, so iteration walks a fixed list while other
        // threads may still append. Walking tail-first puts the newest error first.
        new ArrayDeque<>(recentErrors).descendingIterator()
            .forEachRemaining(e -> {
                ServerStatsResponse.RecentError err = new ServerStatsResponse.RecentError();
                err.setOccurredAt(Instant.ofEpochMilli(e.occurredAt).toString());
                err.setMessage(e.message);
                errors.add(err);
            });

        ServerStatsResponse response = new ServerStatsResponse();
        response.setServerId(siemServerId);
        response.setServerName(serverName);
        response.setStatus(status.get().name());
        // 0 marks "never sent", both initially and after reset. It is reported as null rather than
        // as the 1970 epoch.
        response.setLastEventSentAt(lastEventSentAt.get() > 0 ? Instant.ofEpochMilli(lastEventSentAt.get()).toString() : null);
        response.setEventsSent(eventsSent.get());
        response.setEventsFailed(eventsFailed.get());
        // Integer division truncates: 250 ms over 3 batches gives 83. With no batches the average
        // is 0 instead of dividing by zero.
        response.setAvgLatencyMs(batches > 0 ? latency / batches : 0);
        response.setPeakLatencyMs(peakLatencyMs.get());
        response.setEventBreakdown(breakdown);
        response.setRecentErrors(errors);

        return response;
    }

    private static ConcurrentHashMap<String, AtomicLong> buildBreakdownMap()
    {
        ConcurrentHashMap<String, AtomicLong> map = new ConcurrentHashMap<>();
        for (EventType type : EventType.values()) 
        {
             // Keys are type names, matching the name() lookups in recordBatchSent.
             map.put(type.name(), new AtomicLong(0));
        }
        return map;
    }

    /** Immutable snapshot of one failed delivery attempt, stored in the recent error buffer. */
    private static final class RecentError
    {
      final long occurredAt;
      final String message;

      RecentError(long occurredAt, String message)
        {
           this.occurredAt = occurredAt;
           this.message = message;
       }
    }
 
}
