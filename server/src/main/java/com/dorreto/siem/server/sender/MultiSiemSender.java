package com.dorreto.siem.server.sender;

import com.dorreto.siem.server.controllers.OperationEventTypeResolver;
import com.dorreto.siem.server.controllers.SiemEventFilter;
import com.dorreto.siem.server.sender.formatter.EventFormatter;
import com.dorreto.siem.server.sender.formatter.EventFormatterFactory;
import com.dorreto.siem.server.stats.SiemStatistics;
import com.dorreto.siem.shared.enums.EventType;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.mirth.connect.model.ServerEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fans each polled batch out to all configured SIEM servers in parallel using a fixed
 * thread pool. Each server gets its own independent connection and retry loop, so a
 * slow or failing destination does not block the others.
 *
 * <p>Callers register a {@link SiemServerConfig} together with its {@link SiemSender}
 * via {@link #addServer} and remove it via {@link #removeServer}; {@code MultiSiemSender}
 * closes the registered senders on removal and on {@link #close()}.</p>
 *
 * <p>Per-server behaviour:</p>
 * <ul>
 *   <li>Each server's event filter and {@link EventFormatter} are taken from its current
 *       config on every send, so config changes made via {@link #updateServerConfig}
 *       apply to the next batch.</li>
 *   <li>Connection state is tracked in {@link SiemStatistics}.</li>
 * </ul>
 */
public class MultiSiemSender {

    private static final Logger logger = LogManager.getLogger(MultiSiemSender.class);

    /** Hard ceiling on any single retry sleep regardless of backoff multiplier. */
    private static final long MAX_DELAY_MS = 60_000L;

    /**
     * Copy-on-write lets send() snapshot the list without taking the monitor that add, update and
     * remove hold.
     */
    private final CopyOnWriteArrayList<ServerEntry> entries = new CopyOnWriteArrayList<>();
    private final ExecutorService threadPool;
    /** Number of retries after the first attempt fails; 0 = try once, no retry. */
    private final int retryAttempts;
    /** Base delay for exponential backoff; delay after N-th failure = retryBaseDelayMs * 2^N, capped at MAX_DELAY_MS. */
    private final long retryBaseDelayMs;
    private final SiemStatistics statistics;

    /**
     * @param workerThreads    thread pool size — one thread per concurrent server send
     * @param retryAttempts    number of retries after the first failure; 0 = try once only
     * @param retryBaseDelayMs base delay for exponential backoff (doubles each retry)
     */
    public MultiSiemSender(int workerThreads, int retryAttempts, long retryBaseDelayMs, SiemStatistics statistics) {
        // workerThreads must be at least 1 or the executor constructor throws. With fewer threads
        // than servers, some sends queue behind others and send() takes longer.
        this.threadPool = Executors.newFixedThreadPool(workerThreads);
        this.retryAttempts = retryAttempts;
        this.retryBaseDelayMs = retryBaseDelayMs;
        this.statistics = statistics;
    }

    /**
     * Sends {@code batch} to all configured servers concurrently and waits for all sends
     * to complete before returning. Each server applies its own policy filter and formatter.
     * Send failures are recorded in statistics, not propagated.
     *
     * @param batch the list of events to send
     */
    public void send(List<ServerEvent> batch) {
        // The snapshot keeps index i aligned between servers and futures for error attribution,
        // even if entries change while the sends run.
        List<ServerEntry> snapshot = new ArrayList<>(entries);
        if (snapshot.isEmpty()) {
            return;
        }

        List<Future<?>> futures = new ArrayList<>(snapshot.size());
        for (ServerEntry entry : snapshot) {
            // Every task reads the same batch list, so callers must not modify it until send()
            // returns.
            futures.add(threadPool.submit(() -> sendToServer(entry, batch)));
        }

        for (int i = 0; i < futures.size(); i++) {
            try {
                // Futures are awaited in order, so send() returns only when the slowest server
                // finishes, including its retry sleeps.
                futures.get(i).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Tasks not yet awaited keep running in the pool. Only this wait is abandoned.
                return;
            } catch (ExecutionException e) {
                // sendToServer records send failures itself; this one came before the send (filter or formatter).
                String siemServerId = snapshot.get(i).siemServerId;
                logger.error("SIEM batch could not be prepared [server={}]", siemServerId, e.getCause());
                statistics.recordFailed(siemServerId, "Batch could not be prepared: " + e.getCause());
            }
        }
    }

    /**
     * Drains the thread pool (waits up to 10 seconds for in-flight sends to finish) and
     * then closes every registered sender.
     */
    public void close() {
        threadPool.shutdown();
        try {
            // After a 10-second grace period, shutdownNow interrupts workers. A worker sleeping
            // between retries then drops its batch.
            if (!threadPool.awaitTermination(10, TimeUnit.SECONDS)) {
                threadPool.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            threadPool.shutdownNow();
        }

        // Senders are closed only after the pool has stopped accepting new sends.
        for (ServerEntry entry : entries) {
            entry.sender.close();
        }
    }

    // ── Runtime management ───────────────────────────────────────────────────

    /**
     * Registers {@code sender} for {@code config} and adds it to the fan-out list.
     *
     * @param config connection settings, event policy and format
     * @param sender the sender used to deliver events to this server
     */
    public synchronized void addServer(SiemServerConfig config, SiemSender sender) {
        // Ids are not checked for duplicates; callers check hasServer first. With duplicate ids,
        // both entries receive batches, removeServer closes all of them, and updateServerConfig
        // changes only the first.
        entries.add(new ServerEntry(config.getSiemServerId(), config, sender));
        logger.info("MultiSiemSender: added server [id={}, name={}]", config.getSiemServerId(), config.getName());
    }

    /**
     * Returns {@code true} if a server with {@code serverId} is already registered.
     */
    public synchronized boolean hasServer(String serverId) {
        for (ServerEntry entry : entries) {
            if (entry.siemServerId.equals(serverId)) return true;
        }
        return false;
    }

    /**
     * Replaces the config in the entry for {@code serverId} without touching the
     * underlying {@link SiemSender} connection — in-flight sends for other servers
     * are not disturbed. No-op if no entry exists for {@code serverId}.
     *
     * @param serverId  the id of the server to update
     * @param config    fresh settings for the server
     */
    public synchronized void updateServerConfig(String serverId, SiemServerConfig config) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).siemServerId.equals(serverId)) {
                SiemSender existingSender = entries.get(i).sender;
                // The entry is replaced, not mutated, so a send already running keeps the old
                // config and the new one applies to the next batch.
                entries.set(i, new ServerEntry(serverId, config, existingSender));
                logger.info("MultiSiemSender: updated config [id={}, name={}]", serverId, config.getName());
                return;
            }
        }
    }

    /**
     * Closes the {@link SiemSender} and removes the entry for {@code serverId} from the
     * fan-out list. No-op if no entry exists for {@code serverId}.
     *
     * @param serverId the id of the server to remove
     */
    public synchronized void removeServer(String serverId) {
        entries.removeIf(e -> {
            if (e.siemServerId.equals(serverId)) {
                e.sender.close();
                logger.info("MultiSiemSender: removed server [id={}]", serverId);
                return true;
            }
            return false;
        });
    }

    // ── Internal ─────────────────────────────────────────────────────────────

    private void sendToServer(ServerEntry entry, List<ServerEvent> batch) {
        // Filtering is per server. An empty result sends nothing, records no statistics and leaves
        // the connection status unchanged.
        List<ServerEvent> filtered = batch.stream()
                .filter(e -> SiemEventFilter.passes(e, entry.config))
                .collect(Collectors.toList());

        if (filtered.isEmpty()) {
            return;
        }

        // The formatter is created once per batch and reused for every retry.
        EventFormatter formatter = EventFormatterFactory.create(entry.config.getEventFormat());

        Exception lastException = null;
        // Total attempts are retryAttempts + 1; e.g. retryAttempts=2 means up to three sends.
        for (int attempt = 0; attempt <= retryAttempts; attempt++) {
            try {
                long sendStart = System.currentTimeMillis();
                entry.sender.send(filtered, formatter);
                long latencyMs = System.currentTimeMillis() - sendStart;
                // Event types are resolved only after a successful send, so failed batches are not
                // counted by type.
                List<EventType> eventTypes = filtered.stream()
                        .map(OperationEventTypeResolver::resolve)
                        .collect(Collectors.toList());
                statistics.recordBatchSent(entry.siemServerId, latencyMs, eventTypes);
                // Confirm connectivity on every successful send.
                statistics.setConnectionStatus(entry.siemServerId, SiemStatistics.ConnectionStatus.CONNECTED);
                return;
            } catch (Exception e) {
                lastException = e;
                if (attempt < retryAttempts) {
                    // Delay doubles per failed attempt. With a 1000 ms base: 1000, 2000, 4000 ms,
                    // and the 7th delay (64000 ms) is capped to 60000. There is no sleep after the
                    // last attempt.
                    long delay = Math.min(
                            (long) (retryBaseDelayMs * Math.pow(2, attempt)),
                            MAX_DELAY_MS);
                    logger.warn("SIEM send attempt {}/{} failed [server={}, target={}, cause={}], retrying in {}ms",
                            attempt + 1, retryAttempts + 1, entry.siemServerId,
                            entry.sender.getTarget(), e.getMessage(), delay);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the batch dropped. No failure is
                        // recorded and the connection status is left as it was.
                        Thread.currentThread().interrupt();
                        logger.warn("SIEM retry interrupted — dropping batch [server={}, target={}]",
                                entry.siemServerId, entry.sender.getTarget());
                        return;
                    }
                }
            }
        }

        // DISCONNECTED is set only after every attempt has failed. A single transient failure
        // followed by success leaves CONNECTED.
        statistics.setConnectionStatus(entry.siemServerId, SiemStatistics.ConnectionStatus.DISCONNECTED);
        statistics.recordFailed(entry.siemServerId,
                "Send failed after " + (retryAttempts + 1) + " attempt(s) → "
                        + entry.sender.getTarget() + ": "
                        + (lastException != null ? lastException.getMessage() : "unknown"));
        logger.warn("SIEM send failed after {} attempt(s) [server={}, target={}, batch={}]",
                retryAttempts + 1, entry.siemServerId, entry.sender.getTarget(), filtered.size(), lastException);
    }

    // ── Entry ─────────────────────────────────────────────────────────────────

    /**
     * Bundles everything {@code MultiSiemSender} needs to work with one SIEM server:
     * the logical identity (id + config) and the underlying sender connection.
     *
     * <p>Immutable — {@link #updateServerConfig} creates a fresh entry rather than
     * mutating an existing one, which keeps {@link CopyOnWriteArrayList} happy without
     * extra locking.</p>
     */
    private static final class ServerEntry {

        final String siemServerId;
        final SiemServerConfig config;
        final SiemSender sender;

        ServerEntry(String siemServerId, SiemServerConfig config, SiemSender sender) {
            this.siemServerId = siemServerId;
            this.config = config;
            this.sender = sender;
        }
    }
}
