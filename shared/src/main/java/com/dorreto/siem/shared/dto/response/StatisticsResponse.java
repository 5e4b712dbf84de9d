package com.dorreto.siem.shared.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Response body for {@code GET /statistics}.
 *
 * Carries a point-in-time snapshot of the SIEM plugin's event
 * counters and queue health.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class StatisticsResponse {

    /**
     * Timestamp of when these statistics were collected.
     *
     * Wire key: {@code "generatedAt"}.
     */
    @JsonProperty("generatedAt")
    private String generatedAt;

    /**
     * Seconds the plugin has been running.
     *
     * Wire key: {@code "uptimeSeconds"}.
     */
    @JsonProperty("uptimeSeconds")
    private long uptimeSeconds;

    /**
     * Number of dropped events.
     *
     * Wire key: {@code "droppedEvents"}.
     */
    @JsonProperty("droppedEvents")
    private long droppedEvents;

    /**
     * Queue metrics.
     *
     * Wire key: {@code "queue"}.
     */
    @JsonProperty("queue")
    private QueueStats queue;

    /**
     * Per-server statistics, keyed by server ID.
     *
     * Wire key: {@code "servers"}.
     */
    @JsonProperty("servers")
    private Map<String, ServerStatsResponse> servers;

    /**
     * Kept as a plain string; the timestamp format is whatever the caller supplies.
     */
    public String getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(String generatedAt) {
        this.generatedAt = generatedAt;
    }

    /**
     * Primitive longs default to 0, so an unset counter is written as 0, never null.
     */
    public long getUptimeSeconds() {
        return uptimeSeconds;
    }

    public void setUptimeSeconds(long uptimeSeconds) {
        this.uptimeSeconds = uptimeSeconds;
    }

    public long getDroppedEvents() {
        return droppedEvents;
    }

    public void setDroppedEvents(long droppedEvents) {
        this.droppedEvents = droppedEvents;
    }

    /**
     * Because of JsonInclude.ALWAYS, an unset queue is written as "queue": null rather than left
     * out.
     */
    public QueueStats getQueue() {
        return queue;
    }

    public void setQueue(QueueStats queue) {
        this.queue = queue;
    }

    public Map<String, ServerStatsResponse> getServers() {
        return servers;
    }

    /**
     * The map is stored by reference, not copied. Keys are server IDs, so each server has at most
     * one entry.
     */
    public void setServers(Map<String, ServerStatsResponse> servers) {
        this.servers = servers;
    }

    /**
     * Queue fill metrics.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public static class QueueStats {

        /**
         * Number of events currently waiting in the queue.
         *
         * Wire key: {@code "current"}.
         */
        @JsonProperty("current")
        private long current;

        /**
         * Configured maximum queue capacity.
         *
         * Wire key: {@code "max"}.
         */
        @JsonProperty("max")
        private long max;

        /**
         * Current fill level as a percentage of maximum capacity.
         *
         * Wire key: {@code "fillPercent"}.
         */
        @JsonProperty("fillPercent")
        private double fillPercent;

        /**
         * Highest fill level reached, as a percentage.
         *
         * Wire key: {@code "peakFillPercent"}.
         */
        @JsonProperty("peakFillPercent")
        private double peakFillPercent;

        public long getCurrent() {
            return current;
        }

        public void setCurrent(long current) {
            this.current = current;
        }

        public long getMax() {
            return max;
        }

        public void setMax(long max) {
            this.max = max;
        }

        /**
         * This is a percentage of max, not a fraction. For example, 250 queued with a max of 1000
         * gives 25.0, not 0.25. Nothing here computes it from current and max, so a max of 0 is
         * the caller's concern.
         */
        public double getFillPercent() {
            return fillPercent;
        }

        public void setFillPercent(double fillPercent) {
            this.fillPercent = fillPercent;
        }

        public double getPeakFillPercent() {
            return peakFillPercent;
        }

        /**
         * Set independently of fillPercent. This class does not keep the peak at or above the
         * current value.
         */
        public void setPeakFillPercent(double peakFillPercent) {
            this.peakFillPercent = peakFillPercent;
        }
    }
}
