package com.dorreto.siem.server.alert;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks when each alert condition was last fired, enforcing a cooldown window
 * so the same alert is not emailed repeatedly within the cooldown period.
 */
class AlertState {

    private final ConcurrentHashMap<AlertCondition, Instant> lastSentAt = new ConcurrentHashMap<>();

    /**
     * Returns true if the alert should be sent right now —
     * i.e., it has never fired or the cooldown has elapsed.
     */
    boolean shouldSend(AlertCondition condition, Duration cooldown) {
        Instant last = lastSentAt.get(condition);
        if (last == null) return true;
        // The check is strictly after, so at exactly last + cooldown this still returns false.
        // With a 15-minute cooldown, a condition sent at 10:00 can fire again only after 10:15.
        return Instant.now().isAfter(last.plus(cooldown));
    }

    /** Record that the alert was just sent for this condition. */
    void markSent(AlertCondition condition) {
        lastSentAt.put(condition, Instant.now());
    }

    /** Clear all cooldown timestamps. Called when alert config changes so new settings take effect immediately. */
    void reset() {
        // Afterwards every condition passes shouldSend, whenever it last fired.
        lastSentAt.clear();
    }
}
