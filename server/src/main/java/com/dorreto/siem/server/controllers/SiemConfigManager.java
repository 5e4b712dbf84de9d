package com.dorreto.siem.server.controllers;

import com.dorreto.siem.server.alert.AlertEngine;
import com.dorreto.siem.shared.model.SiemProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages in-flight config reloads.
 * <p>
 * {@link #applyNewConfig} determines whether the engine needs a restart
 * (queueSize / workerThreads changes) or the change is hot-reload only.
 */
public class SiemConfigManager {

    private static final Logger logger = LogManager.getLogger(SiemConfigManager.class);

    private volatile SiemProperties current;
    private SiemEventController eventController;
    private AlertEngine alertEngine;

    public SiemConfigManager(SiemProperties initial, SiemEventController eventController) {
        this.current = initial;
        this.eventController = eventController;
    }

    public void setEventController(SiemEventController eventController) {
        this.eventController = eventController;
    }

    public void setAlertEngine(AlertEngine alertEngine) {
        this.alertEngine = alertEngine;
    }

    /**
     * Applies new properties. Notifies the AlertEngine, then restarts the engine
     * if {@code queueSize} or {@code workerThreads} changed; any other change
     * needs no restart.
     *
     * @param newProps the new properties
     */
    public synchronized void applyNewConfig(SiemProperties newProps) {
        SiemProperties old = this.current;
        // Swapped before any notification so getCurrent, which reads the volatile field without
        // locking, already sees newProps while the engine restarts.
        this.current = newProps;

        // push config changes to AlertEngine immediately
        if (alertEngine != null) {
            // The alert engine receives every change, even when no event controller is set and
            // when no restart follows.
            alertEngine.onConfigChanged(old, newProps);
        }

        // Returning here keeps the new properties but skips the restart check, so a queueSize or
        // workerThreads change applied before a controller is set never restarts anything.
        if (eventController == null) {
            // Event controller not set yet
            return;
        }

        // Both old and newProps must have performance settings, since both checks dereference
        // them.
        boolean restartEngine = needsQueueRestart(old, newProps)
                                || needsWorkerRestart(old, newProps);

        if (restartEngine) {
            logger.info("SIEM config change requires engine restart (queueSize or workerThreads changed)");
            eventController.restartEngine();
        } else {
            logger.info("SIEM config change is hot-reload only — no restart required");
        }
    }

    /**
     * Returns the current (most recently applied) properties.
     */
    public SiemProperties getCurrent() {
        return current;
    }

    /**
     * A different queueSize requires an engine restart.
     */
    private static boolean needsQueueRestart(SiemProperties old, SiemProperties next) {
        return old.getPerformance().getQueueSize()
               != next.getPerformance().getQueueSize();
    }

    /**
     * A different workerThreads count requires an engine restart.
     */
    private static boolean needsWorkerRestart(SiemProperties old, SiemProperties next) {
        return old.getPerformance().getWorkerThreads()
               != next.getPerformance().getWorkerThreads();
    }
}
