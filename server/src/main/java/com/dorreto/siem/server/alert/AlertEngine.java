package com.dorreto.siem.server.alert;

import com.dorreto.siem.server.controllers.SiemConfigManager;
import com.dorreto.siem.server.stats.SiemStatistics;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.config.AlertConfig;
import com.mirth.connect.server.controllers.ConfigurationController;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends alert e-mails.
 *
 * Runs a background scheduler that evaluates three conditions every 60 seconds
 * and sends an email alert via the BridgeLink SMTP connection.
 *
 * Conditions
 * ──────────────────────────────────────────────────────────────────────────────
 * Success Rate Dropped
 *        if (globalSuccessRate < successRateThreshold)
 *                  send alert email describing the low success rate.
 *
 * Event Queue Full
 *        if (queueUsage% >= queueWarnPercent / queueCriticalPercent)
 *                  send alert email with warning / critical level.
 *
 * No Events Sent
 *        if (minutesSinceLastSent >= noEventMinutes)
 *                  send alert email warning that no events have been forwarded.
 * ──────────────────────────────────────────────────────────────────────────────
 *
 * Cooldown: each condition is suppressed for COOLDOWN_HOURS after firing.
 * Activation: controlled by AlertConfig.enabled (global off-switch) AND per-condition
 *             flags (alertOnSuccessRate / alertOnQueueFull / alertOnNoEvents).
 * Business hours: if the current time is outside the business-hours window,
 *             the tick is skipped entirely (no state is changed).
 *
 * Event-driven start / stop / reschedule:
 *   – onConfigChanged() compares the previous and new properties:
 *       • SIEM is enabled   → schedules the tick
 *       • SIEM is disabled  → unschedules the tick
 *       • Alert config changes while SIEM is active → unschedule, reset cooldowns,
 *         reschedule (so changes take effect on the very next tick with clean state)
 *   – SIEM disabled with alert still enabled: the master enable covers everything.
 */
public class AlertEngine {

    private static final Logger logger = LogManager.getLogger(AlertEngine.class);

    private static final long     TICK_SECONDS     = 60;
    private static final long     COOLDOWN_HOURS   = 1;
    private static final Duration COOLDOWN         = Duration.ofHours(COOLDOWN_HOURS);
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");

    private final ScheduledExecutorService scheduler;
    private final AlertState               state;
    private final AlertMailer              mailer;
    private final SiemStatistics           statistics;
    private final SiemConfigManager        configManager;

    /** Non-null while a tick is scheduled; null when stopped/disabled. */
    private volatile ScheduledFuture<?> tickFuture;

    public AlertEngine(SiemStatistics statistics, SiemConfigManager configManager) {
        // One daemon thread: ticks run one at a time, and the scheduler does not keep the JVM
        // alive at shutdown.
        this.scheduler     = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "siem-alert-engine");
            t.setDaemon(true);
            return t;
        });
        this.state         = new AlertState();
        this.mailer        = new AlertMailer();
        this.statistics    = statistics;
        this.configManager = configManager;
    }

    /**
     * Start the engine at plugin startup. Schedules the tick only if SIEM is currently
     * enabled — never runs unnecessarily when the plugin is disabled.
     */
    public void start() {
        if (configManager.getCurrent().isEnabled()) {
            scheduleTick();
        }
        logger.info("AlertEngine started (tick interval: {}s, cooldown: {}h)", TICK_SECONDS, COOLDOWN_HOURS);
    }

    /** Stop the engine at plugin shutdown. */
    public void stop() {
        unscheduleTick();
        scheduler.shutdownNow();
        try {
            // shutdownNow interrupts a running tick; waiting up to 5 seconds lets it end before
            // stop returns.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS))
                logger.warn("AlertEngine scheduler did not terminate within 5s");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        logger.info("AlertEngine stopped");
    }

    /**
     * Reacts to a change of SIEM properties, given the previous and new values.
     *
     * Cases:
     *   A. SIEM enabled  → schedule tick
     *   B. SIEM disabled → unschedule tick
     *   C. SIEM enabled + alert config changed → unschedule, reset cooldowns,
     *      reschedule so new settings take effect from the very next tick
     */
    public void onConfigChanged(SiemProperties old, SiemProperties newProps) {
        // A null properties object counts as disabled on either side.
        boolean wasEnabled    = old      != null && old.isEnabled();
        boolean isNowEnabled  = newProps != null && newProps.isEnabled();

        if (!wasEnabled && isNowEnabled) {
            // Case A: SIEM switched on
            scheduleTick();
            logger.info("AlertEngine: SIEM enabled — tick scheduled");

        } else if (wasEnabled && !isNowEnabled) {
            // Case B: SIEM switched off
            unscheduleTick();
            logger.info("AlertEngine: SIEM disabled — tick unscheduled");

        } else if (isNowEnabled && alertConfigChanged(old, newProps)) {
            // Case C: alert settings changed while SIEM is running
            rescheduleTick();
            logger.info("AlertEngine: alert config changed — tick rescheduled, cooldown reset");
        }
        // All other cases (SIEM still off, or alert fields unchanged): no action needed.
    }

    // ── Scheduling helpers ────────────────────────────────────────────────────

    private synchronized void scheduleTick() {
        // After stop() the executor rejects new tasks, so scheduling is skipped here instead of
        // throwing RejectedExecutionException.
        if (scheduler.isShutdown()) return;
        // Prevents a second periodic task when start() and a config change both schedule; a
        // cancelled future counts as done and is replaced.
        if (tickFuture == null || tickFuture.isDone()) {
            // The first tick runs one full interval after scheduling, not immediately.
            tickFuture = scheduler.scheduleAtFixedRate(
                    this::tick, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
        }
    }

    private synchronized void unscheduleTick() {
        if (tickFuture != null) {
            // cancel(false) lets a tick already in progress finish; only later runs are dropped.
            tickFuture.cancel(false);
            tickFuture = null;
        }
    }

    /**
     * Synchronized over the whole sequence, so no other schedule or unschedule can interleave
     * between cancelling, resetting cooldowns and rescheduling.
     */
    private synchronized void rescheduleTick() {
        unscheduleTick();
        state.reset();      // clear cooldowns so the new config takes effect immediately
        scheduleTick();
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    private void tick() {
        // Config is re-read on every tick, so enable flags and thresholds apply without
        // rescheduling.
        SiemProperties p = configManager.getCurrent();
        if (p == null || !p.isEnabled()) return;

        AlertConfig cfg = p.getAlert();
        if (cfg == null || !cfg.isEnabled()) return;

        // An exception escaping a scheduleAtFixedRate task cancels all later runs, so everything
        // past this point is caught and logged.
        try {
            // Skip tick entirely when we're outside the business-hours window.
            // This prevents state mutation (cooldown timers, etc.) outside allowed hours.
            if (!isWithinBusinessHours(cfg)) return;

            checkSuccessRate(cfg);
            checkQueueFull(cfg);
            checkNoEvents(cfg);
        } catch (Exception e) {
            logger.error("Unexpected error in AlertEngine tick", e);
        }
    }

    private void checkSuccessRate(AlertConfig cfg) {
        if (!cfg.isAlertOnSuccessRate()) return;

        double rate = statistics.getGlobalSuccessRate();
        // Rates are fractions: 0.874 is shown as 87.4%. A rate exactly at the threshold does not
        // alert.
        if (rate >= cfg.getSuccessRateThreshold()) return;
        // The cooldown is consulted only once the condition holds.
        if (!state.shouldSend(AlertCondition.SUCCESS_RATE, COOLDOWN)) return;

        String pct       = String.format("%.1f%%", rate * 100);
        String threshold = String.format("%.1f%%", cfg.getSuccessRateThreshold() * 100);
        boolean sent = mailer.send(cfg,
                "SIEM Alert: Low Event Delivery Success Rate",
                buildBody("The SIEM plugin event delivery success rate has dropped to " + pct
                        + ", which is below the configured threshold of " + threshold + "."));

        // Marking only on a sent mail means a failed send does not start the cooldown.
        if (sent) {
            state.markSent(AlertCondition.SUCCESS_RATE);
            logger.warn("Alert sent: success rate {} below threshold {}", pct, threshold);
        }
    }

    private void checkQueueFull(AlertConfig cfg) {
        if (!cfg.isAlertOnQueueFull()) return;

        long max = statistics.getQueueMax();
        // A non-positive maximum leaves no fill to compute and would divide by zero.
        if (max <= 0) return;

        long current       = statistics.getEventsQueued();
        // Multiplies before dividing and truncates: 799 queued of 1000 gives 79%, not 79.9%.
        int  fillPercent   = (int) (current * 100 / max);

        if (fillPercent < cfg.getQueueWarnPercent()) return;
        // Warning and critical share one QUEUE_FULL cooldown, so a rise from warning to critical
        // within the hour sends no second mail.
        if (!state.shouldSend(AlertCondition.QUEUE_FULL, COOLDOWN)) return;

        boolean critical = fillPercent >= cfg.getQueueCriticalPercent();
        String  level    = critical ? "Critical" : "Warning";
        // The reported threshold is the highest one crossed.
        int     threshold = critical ? cfg.getQueueCriticalPercent() : cfg.getQueueWarnPercent();
        String  detail   = critical
                ? "Events may begin dropping."
                : "Monitor queue usage closely.";

        boolean sent = mailer.send(cfg,
                "SIEM Alert: Event Queue " + level,
                buildBody("The SIEM event queue is at " + fillPercent + "% capacity ("
                        + level.toLowerCase() + " threshold: " + threshold + "%). " + detail));

        if (sent) {
            state.markSent(AlertCondition.QUEUE_FULL);
            logger.warn("Alert sent: queue at {}% ({} threshold {}%)",
                    fillPercent, level.toLowerCase(), threshold);
        }
    }

    private void checkNoEvents(AlertConfig cfg) {
        if (!cfg.isAlertOnNoEvents()) return;

        long nowMs  = System.currentTimeMillis();
        long lastMs = statistics.getLastEventSentAtMs();
        // Before any event has been sent, silence is measured from the statistics start time.
        long referenceMs = lastMs > 0 ? lastMs : statistics.getStartTime();
        // Minutes to milliseconds: 15 minutes gives 900,000 ms.
        long thresholdMs = cfg.getNoEventMinutes() * 60_000L;

        if (lastMs == 0 && nowMs - statistics.getStartTime() < thresholdMs) return;

        long silenceMs  = nowMs - referenceMs;
        if (silenceMs < thresholdMs) return;
        if (!state.shouldSend(AlertCondition.NO_EVENTS, COOLDOWN)) return;

        // Truncates to whole minutes: 1,799,999 ms reports 29.
        long silenceMin = silenceMs / 60_000;
        boolean sent = mailer.send(cfg,
                "SIEM Alert: No BridgeLink Events Forwarded",
                buildBody("The SIEM plugin has not forwarded any BridgeLink events to the "
                        + "external SIEM server in the last " + silenceMin + " minute(s) "
                        + "(configured threshold: " + cfg.getNoEventMinutes() + " minute(s)). "
                        + "This may indicate low or no activity in BridgeLink."));

        if (sent) {
            state.markSent(AlertCondition.NO_EVENTS);
            logger.warn("Alert sent: no events for {} minutes", silenceMin);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String buildBody(String detail) {
        // A missing, blank or failing server-name lookup falls back to "Unknown", so the mail body
        // is still built.
        String serverName;
        try {
            serverName = ConfigurationController.getInstance().getServerName();
            if (serverName == null || serverName.isBlank()) serverName = "Unknown";
        } catch (Exception e) {
            serverName = "Unknown";
        }
        return detail + "\n\n"
                + "================================================\n"
                + "This is an automated notification from SIEM Plugin\n"
                + "Server Name: " + serverName;
    }

    /**
     * Returns true if any alert-config field changed between old and new,
     * or if the alert config was just added for the first time.
     * Uses toAuditString() for a canonical comparison without enumerating every field.
     */
    private static boolean alertConfigChanged(SiemProperties old, SiemProperties next) {
        AlertConfig oldAlert = old  != null ? old.getAlert()  : null;
        AlertConfig newAlert = next != null ? next.getAlert() : null;
        // With no old alert config, any new one counts as a change; both absent is no change.
        if (oldAlert == null) return newAlert != null;
        // A removed alert config is compared against an empty string, so it counts as a change.
        return !oldAlert.toAuditString().equals(newAlert != null ? newAlert.toAuditString() : "");
    }

    /**
     * Returns true if the current wall-clock time falls within the configured
     * business-hours window. Fails open on any zone or time parse error
     * (including blank values), returning true.
     */
    private boolean isWithinBusinessHours(AlertConfig cfg) {
        try {
            ZoneId       zone    = ZoneId.of(cfg.getBusinessHoursZone());
            ZonedDateTime now    = ZonedDateTime.now(zone);
            LocalTime    current = now.toLocalTime();
            // "HH:mm" needs two-digit hours; "9:00" fails to parse and the check fails open.
            LocalTime    start   = LocalTime.parse(cfg.getBusinessHoursStart(), TIME_FMT);
            LocalTime    end     = LocalTime.parse(cfg.getBusinessHoursEnd(),   TIME_FMT);
            // When start equals end, neither branch matches any time, so every tick is skipped.
            if (start.isAfter(end)) {
                // The window spans midnight: it holds the hours from start and those before end.
                return !current.isBefore(start) || current.isBefore(end);
            }
            // Start is inclusive and end exclusive: 09:00–17:00 allows 16:59 and skips 17:00.
            return !current.isBefore(start) && current.isBefore(end);
        } catch (Exception e) {
            logger.warn("Failed to evaluate business hours — defaulting to allow alert: {}", e.getMessage());
            return true;
        }
    }
}
