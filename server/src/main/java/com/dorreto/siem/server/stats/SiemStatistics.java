package com.dorreto.siem.server.stats;

import com.dorreto.siem.shared.dto.response.ServerStatsResponse;
import com.dorreto.siem.shared.dto.response.StatisticsResponse;
import com.dorreto.siem.shared.enums.EventType;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe statistics collector for the SIEM plugin.
 *
 * <p>Aggregates per-server metrics and a set of global counters (dropped events,
 * queue utilization) that are shared across all servers.</p>
 *
 * <h3>Global value derivation</h3>
 * <p>Global event counts are <em>derived</em> by summing the per-server counts at read
 * time rather than maintained as parallel counters, so per-server totals and the
 * global aggregate are always consistent.</p>
 *
 * <h3>Thread safety</h3>
 * <ul>
 *   <li>{@link #serverStats} is a {@link ConcurrentHashMap}; {@code compute} makes
 *       registration safe under concurrent access.</li>
 *   <li>Scalar counters ({@link #eventsDropped}, {@link #queuePeak}) use
 *       {@link AtomicLong}.</li>
 * </ul>
 */
public class SiemStatistics 
{

  /** Epoch-millis recorded at construction time. Used to derive uptime in {@link #buildStatisticsResponse()}. */
  private final long startTime;

  /**
   * Per-server statistics, keyed by {@code siemServerId}. Each entry is a {@link ServerStats}
   * holding all metrics, connection status, and recent errors for one server.
   * Entries are added via {@link #registerServer} and removed via {@link #unregisterServer}.
   */
  private final ConcurrentHashMap<String, ServerStats> serverStats = new ConcurrentHashMap<>();

  /** Connection health surfaced in the API response, tracked per server in {@link ServerStats}. */
  public enum ConnectionStatus { CONNECTED, DISCONNECTED, UNKNOWN }

  // Global operational counters — not aggregatable from per-server stats
  private final AtomicLong eventsDropped = new AtomicLong(0);
  /**
   * These are written only by updateQueueDepth. All start at 0, so both fill percentages read 0.0
   * until the first update.
   */
  private final AtomicLong eventsQueued = new AtomicLong(0);
  private final AtomicLong queueMax = new AtomicLong(0);
  private final AtomicLong queuePeak = new AtomicLong(0);

  public SiemStatistics() 
  {
  	this.startTime = System.currentTimeMillis();
  }

  /**
   * Registers a new server into the stats map, or updates its name if it is already present.
   */
  public void registerServer(String siemServerId, String serverName) 
  {
    // compute runs atomically per key, so concurrent registrations of the same id yield a single
    // ServerStats. Re-registering keeps the existing counters and status and only changes the
    // name.
    serverStats.compute(siemServerId, (id, existing) -> 
         {
          if (existing == null) 
          {
            return new ServerStats(id, serverName);
          } 

          existing.updateName(serverName);
          return existing;
         });
  }

  /**
   * Removes a server's stats entry.
   * Its historical counters do not contribute to future global totals.
   */
  public void unregisterServer(String siemServerId) 
  {
    // After removal, record calls for this id find no entry and are ignored. Registering the id
    // again starts every counter from zero.
    serverStats.remove(siemServerId);
  }

  /**
   * Updates the display name of an existing server entry.
   * No-op if the server is not registered.
   */
  public void updateServerName(String siemServerId, String serverName)
  {
     ServerStats stats = serverStats.get(siemServerId);
     if (stats != null)
     {
       stats.updateName(serverName);
     }
  }

  /**
   * Records a successful batch delivery for the given server.
   *
   * @param siemServerId the server that sent the batch
   * @param latencyMs    end-to-end latency for the batch (negative values count as 0)
   * @param eventTypes   list of event types in the batch
   */
  public void recordBatchSent(String siemServerId, long latencyMs, List<EventType> eventTypes) 
  {
    // Batches for unknown or unregistered ids are discarded silently. They are not counted as
    // failed or dropped.
    ServerStats stats = serverStats.get(siemServerId);
    if (stats != null) 
    {
        stats.recordBatchSent(latencyMs, eventTypes);
    }

  }

  /** Records a single failed event for the given server. */
  public void recordFailed(String siemServerId, String message) 
  {
     ServerStats stats = serverStats.get(siemServerId);
     if (stats != null) 
     {
        stats.recordFailed(message);
     }
  }

  /**
   * Updates the connection status of a specific server.
   * No-op if the server is not registered.
   */
  public void setConnectionStatus(String siemServerId, ConnectionStatus status) 
  {
    ServerStats stats = serverStats.get(siemServerId);
    if (stats != null)
    {
      stats.setStatus(status);
    }
        
  }

  /**
   * Sets the connection status of every registered server in one pass.
   */
  public void setAllConnectionStatus(ConnectionStatus status) 
  {
    serverStats.values()
      .forEach(s -> s.setStatus(status));
  
  }

  /**
   * Records a single dropped event.
   */
  public void recordDropped() 
  {
    eventsDropped.incrementAndGet();
  }

  /**
   * Updates the queue depth gauges and the observed queue peak.
   *
   * @param depth current number of events waiting in the queue
   * @param max   configured maximum queue size
   */
  public void updateQueueDepth(int depth, int max) 
  {
    eventsQueued.set(depth);
    queueMax.set(max);
    // The peak only rises until reset(), so a shrinking queue leaves it at the highest depth seen.
    queuePeak.updateAndGet(p -> Math.max(p, depth));
  }

  /**
   * Resets all counters and clears all server stats — event counts, latency, breakdown,
   * recent errors, peak values, dropped events and queue peak. Server registrations are
   * preserved so senders keep their stats references and continue recording normally.
   */
  public void reset()
  {
    // eventsQueued and queueMax are gauges overwritten on every updateQueueDepth call, so reset
    // leaves them as they are.
    eventsDropped.set(0);
    queuePeak.set(0);
    // Each ServerStats is reset in place rather than replaced, so entries stay registered with
    // their names and connection status.
    serverStats.values().forEach(ServerStats::reset);
  }

  /**
   * Builds the API-facing {@link StatisticsResponse} snapshot.
   *
   * <p>Queue fields are read from the atomic counters. Per-server data is assembled
   * from each {@link ServerStats#toResponse()} call. Uptime is computed from
   * {@link #startTime}, so it is not affected by a manual reset.</p>
   *
   * @return a fully populated {@link StatisticsResponse} ready for serialization
   */
  public StatisticsResponse buildStatisticsResponse() 
  {
    long max = queueMax.get();
    long queued = eventsQueued.get();
    long peak = queuePeak.get();

    StatisticsResponse.QueueStats queue = new StatisticsResponse.QueueStats();
    queue.setCurrent(queued);
    queue.setMax(max);
    // Example: 250 queued with a max of 1000 gives 25.0. A max of 0 reports 0.0 instead of
    // dividing by zero.
    queue.setFillPercent(max > 0 ? (double) queued / max * 100.0 : 0.0);
    queue.setPeakFillPercent(max > 0 ? (double) peak   / max * 100.0 : 0.0);

    Map<String, ServerStatsResponse> servers = new LinkedHashMap<>();
    // Server order follows ConcurrentHashMap iteration, not registration order.
    serverStats.forEach((id, stats) -> servers.put(id, stats.toResponse()));

     StatisticsResponse response = new StatisticsResponse();
     response.setGeneratedAt(Instant.now().toString());
     // Uptime is truncated to whole seconds, so 1999 ms reports 1.
     response.setUptimeSeconds((System.currentTimeMillis() - startTime) / 1000L);
     response.setDroppedEvents(eventsDropped.get());
     response.setQueue(queue);
     response.setServers(servers);

    return response;
  }

  // --- Raw value getters ---

  /**
   * Raw count of dropped events since construction or the last {@link #reset()}.
   */
  public long getEventsDropped() 
  { 
    return eventsDropped.get(); 
  }

  // Instantaneous queue depth — compared against getQueueMax() to compute fill percent without exposing the raw field
  public long getEventsQueued() 
  { 
    return eventsQueued.get(); 
  }

  public long getQueueMax() 
  { 
    return queueMax.get(); 
  }

  /**
   * Aggregate delivery success rate across all servers: {@code totalSent / (totalSent + totalFailed)}.
   * Returns {@code 1.0} when no attempts have been made yet.
   * Derived from per-server counters — no separate global counters to keep in sync.
   */
  public double getGlobalSuccessRate()
  {
    // Totals are summed on every call from live counters, so servers removed by unregisterServer
    // no longer contribute.
    long sent = 0;
    long failed = 0;
    for (ServerStats s : serverStats.values()) 
    {
       sent += s.getEventsSent();
       failed += s.getEventsFailed();
    }

    long total = sent + failed;
    // Example: 90 sent and 10 failed gives 0.9. With no attempts it returns 1.0 instead of
    // dividing by zero.
    return total == 0 ? 1.0 : (double) sent / total;
  }

  /**
   * Epoch-millis of the most recent successful delivery across all servers, or 0 if none.
   */
  public long getLastEventSentAtMs()
  {
    // Stays 0 when no server is registered or none has sent since its last reset.
    long latest = 0L;
     for (ServerStats s : serverStats.values())
     {
        latest = Math.max(latest,  s.getLastEventSentAtMs ());
     }
    
    return latest;
  }

  public long getStartTime() 
  { 
    return startTime; 
  }

}
