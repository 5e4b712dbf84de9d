package com.dorreto.siem.server.controllers;

import com.dorreto.siem.server.event.SiemEventListener;
import com.dorreto.siem.server.repository.SiemServerRepository;
import com.dorreto.siem.server.sender.MultiSiemSender;
import com.dorreto.siem.server.sender.SiemSenderFactory;
import com.dorreto.siem.server.stats.SiemStatistics;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.dorreto.siem.shared.model.config.PerformanceConfig;
import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.EventController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton event pipeline: the host's events arrive through
 * {@link SiemEventListener}, wait in a bounded queue, and a worker hands them
 * in batches to the {@link MultiSiemSender} that fans out to every enabled server.
 * <p>
 * Queue size, worker threads, batch size and retries come from the current
 * {@link PerformanceConfig}; {@link #restartEngine()} rebuilds the engine.
 */
public class SiemEventController {

    private static final Logger logger = LogManager.getLogger(SiemEventController.class);

    private static final SiemEventController instance = new SiemEventController();

    private SiemConfigManager configManager;
    private SiemServerRepository serverRepository;
    private SiemStatistics statistics;
    private SiemEventListener listener;

    // ── Engine (rebuilt on restart) ──────────────────────────────────────────
    private volatile BlockingQueue<ServerEvent> queue;
    private volatile MultiSiemSender multiSender;
    private volatile boolean running;
    private Thread worker;

    private SiemEventController() {
    }

    public static SiemEventController getInstance() {
        return instance;
    }

    public synchronized void init(SiemConfigManager configManager, SiemServerRepository serverRepository,
                                  SiemStatistics statistics) {
        this.configManager = configManager;
        this.serverRepository = serverRepository;
        this.statistics = statistics;
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /** Starts the engine and registers the listener with the host. */
    public synchronized void start() {
        // A first start has no queued events to carry over.
        startEngine(List.of());
        listener = new SiemEventListener(this, ConfigurationController.getInstance().getServerId());
        EventController.getInstance().addListener(listener);
    }

    /** Removes the listener from the host and stops the engine. */
    public synchronized void stop() {
        if (listener != null) {
            EventController.getInstance().removeListener(listener);
            listener = null;
        }
        stopEngine();
    }

    /**
     * Rebuilds queue, worker and senders from the current configuration and saved servers.
     * Events still queued go on into the new queue, in order; those that do not fit are dropped.
     */
    public synchronized void restartEngine() {
        // The old queue is taken before stopEngine() clears the field. Its worker is stopped
        // before the events are copied.
        BlockingQueue<ServerEvent> pending = queue;
        stopEngine();
        startEngine(pending != null ? pending : List.of());
    }

    private void startEngine(Collection<ServerEvent> pending) {
        PerformanceConfig performance = configManager.getCurrent().getPerformance();
        // ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
        BlockingQueue<ServerEvent> newQueue = new ArrayBlockingQueue<>(performance.getQueueSize());
        // The retry delay is configured in seconds and the sender takes milliseconds, so 5 becomes
        // 5000.
        multiSender = new MultiSiemSender(performance.getWorkerThreads(), performance.getRetryAttempts(),
                performance.getRetryDelay() * 1000L, statistics);
        // Statistics list the servers that run; those still there keep their counters.
        List<String> stale = new ArrayList<>(statistics.buildStatisticsResponse().getServers().keySet());
        List<SiemServerConfig> servers;
        try {
            servers = serverRepository.loadServers();
        } catch (RuntimeException e) {
            // The engine still runs; the servers join at the next restart that can read them.
            logger.error("SIEM engine started without servers: their configs could not be loaded", e);
            servers = List.of();
        }
        // Disabled servers get no sender. They stay in the stale list, so their counters are
        // dropped.
        for (SiemServerConfig server : servers) {
            if (server.isEnabled()) {
                addServer(server);
                stale.remove(server.getSiemServerId());
            }
        }
        stale.forEach(statistics::unregisterServer);
        // Pending events keep their queue order. Any beyond the new capacity count as dropped;
        // e.g. 120 pending into a queue of 100 drops 20.
        for (ServerEvent event : pending) {
            if (!newQueue.offer(event)) {
                statistics.recordDropped();
            }
        }
        // Publishing the queue only after the carried-over events are in keeps new events behind
        // them. Until then enqueueForSiem sees null and ignores events.
        queue = newQueue;
        statistics.updateQueueDepth(newQueue.size(), performance.getQueueSize());
        running = true;
        // The worker keeps its own queue and sender, so a later restart that swaps the fields
        // cannot redirect an old worker.
        MultiSiemSender sender = multiSender;
        worker = new Thread(() -> drain(newQueue, sender), "siem-event-worker");
        // A daemon worker does not keep the JVM alive at shutdown.
        worker.setDaemon(true);
        worker.start();
    }

    private void stopEngine() {
        // The flag is cleared before the interrupt, so the loop also ends if a send swallows the
        // interrupt.
        running = false;
        queue = null;
        if (worker != null) {
            worker.interrupt();
            try {
                // Waits at most 5 s. After that the sender is closed even if the worker is still
                // inside a send.
                worker.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            worker = null;
        }
        if (multiSender != null) {
            multiSender.close();
            multiSender = null;
        }
    }

    // ── Queue ────────────────────────────────────────────────────────────────

    /**
     * Queues an event for forwarding; ignored while SIEM is disabled. A full
     * queue drops the event and records it.
     */
    public void enqueueForSiem(ServerEvent event) {
        // The volatile field is read once so the null check and the offer use the same queue.
        BlockingQueue<ServerEvent> q = queue;
        if (q == null || !configManager.getCurrent().isEnabled()) {
            return;
        }
        if (!q.offer(event)) {
            statistics.recordDropped();
        }
        // For an ArrayBlockingQueue, size plus remaining capacity is its fixed capacity.
        statistics.updateQueueDepth(q.size(), q.size() + q.remainingCapacity());
    }

    /** Worker loop: takes up to a batch of events at a time and sends them. */
    private void drain(BlockingQueue<ServerEvent> q, MultiSiemSender sender) {
        while (running) {
            try {
                // The timed poll rechecks the running flag at least every 500 ms.
                ServerEvent first = q.poll(500, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                List<ServerEvent> batch = new ArrayList<>();
                batch.add(first);
                // One event is already in the batch, so batch size 100 drains up to 99 more. A
                // batch size of 1 or less drains nothing, so each batch is a single event.
                q.drainTo(batch, configManager.getCurrent().getPerformance().getBatchSize() - 1);
                statistics.updateQueueDepth(q.size(), q.size() + q.remainingCapacity());
                sender.send(batch);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                logger.error("SIEM event worker failed to send a batch", e);
            }
        }
    }

    // ── Servers ──────────────────────────────────────────────────────────────

    /** Starts forwarding to {@code server}, replacing a running sender of the same id. */
    public synchronized void addServer(SiemServerConfig server) {
        // With no engine running there is nothing to attach to, so the statistics are left alone
        // too.
        if (multiSender == null) {
            return;
        }
        // Removing first makes a repeated id a replacement rather than a second sender.
        multiSender.removeServer(server.getSiemServerId());
        multiSender.addServer(server, SiemSenderFactory.create(server));
        statistics.registerServer(server.getSiemServerId(), server.getName());
    }

    /** Applies an updated server: a disabled one stops, an enabled one runs with the new settings. */
    public synchronized void updateServer(String siemServerId, SiemServerConfig server) {
        if (!server.isEnabled()) {
            removeServer(siemServerId);
        } else if (multiSender != null && multiSender.hasServer(siemServerId)) {
            multiSender.updateServerConfig(siemServerId, server);
            statistics.updateServerName(siemServerId, server.getName());
        } else {
            addServer(server);
        }
    }

    public synchronized void removeServer(String siemServerId) {
        if (multiSender != null) {
            multiSender.removeServer(siemServerId);
        }
        // The counters are dropped even when no engine is running.
        statistics.unregisterServer(siemServerId);
    }
}
