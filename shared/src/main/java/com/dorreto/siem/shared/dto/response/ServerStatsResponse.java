package com.dorreto.siem.shared.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Per-server statistics in the {@code GET /statistics} response.
 *
 * Carries one SIEM server's delivery counters, latency, connection status
 * and recent errors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class ServerStatsResponse {

    /**
     * ID of the SIEM server.
     *
     * Wire key: {@code "serverId"}.
     */
    @JsonProperty("serverId")
    private String serverId;

    /**
     * Display name of the SIEM server.
     *
     * Wire key: {@code "serverName"}.
     */
    @JsonProperty("serverName")
    private String serverName;

    /**
     * Connection status: CONNECTED, DISCONNECTED or UNKNOWN.
     *
     * Wire key: {@code "status"}.
     */
    @JsonProperty("status")
    private String status;

    /**
     * When the last event was delivered (ISO-8601 UTC); null if none.
     *
     * Wire key: {@code "lastEventSentAt"}.
     */
    @JsonProperty("lastEventSentAt")
    private String lastEventSentAt;

    /**
     * Number of events delivered.
     *
     * Wire key: {@code "eventsSent"}.
     */
    @JsonProperty("eventsSent")
    private long eventsSent;

    /**
     * Number of failed deliveries.
     *
     * Wire key: {@code "eventsFailed"}.
     */
    @JsonProperty("eventsFailed")
    private long eventsFailed;

    /**
     * Average batch latency in milliseconds.
     *
     * Wire key: {@code "avgLatencyMs"}.
     */
    @JsonProperty("avgLatencyMs")
    private long avgLatencyMs;

    /**
     * Highest batch latency in milliseconds.
     *
     * Wire key: {@code "peakLatencyMs"}.
     */
    @JsonProperty("peakLatencyMs")
    private long peakLatencyMs;

    /**
     * Delivered events per event type.
     *
     * Wire key: {@code "eventBreakdown"}.
     */
    @JsonProperty("eventBreakdown")
    private Map<String, Long> eventBreakdown;

    /**
     * The most recent failures, newest first.
     *
     * Wire key: {@code "recentErrors"}.
     */
    @JsonProperty("recentErrors")
    private List<RecentError> recentErrors;

    /**
     * Because the class uses JsonInclude ALWAYS, null fields are still written as JSON nulls
     * rather than left out.
     */
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Any string is stored as given; the three documented values are not checked here.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Null until the first delivery, and then it goes out as "lastEventSentAt": null.
     */
    public String getLastEventSentAt() {
        return lastEventSentAt;
    }

    public void setLastEventSentAt(String lastEventSentAt) {
        this.lastEventSentAt = lastEventSentAt;
    }

    /**
     * A primitive long, so a key missing from incoming JSON leaves 0, which looks the same as no
     * events sent.
     */
    public long getEventsSent() {
        return eventsSent;
    }

    public void setEventsSent(long eventsSent) {
        this.eventsSent = eventsSent;
    }

    public long getEventsFailed() {
        return eventsFailed;
    }

    public void setEventsFailed(long eventsFailed) {
        this.eventsFailed = eventsFailed;
    }

    /**
     * Holds whole milliseconds only; any fraction must be dropped before this is set.
     */
    public long getAvgLatencyMs() {
        return avgLatencyMs;
    }

    public void setAvgLatencyMs(long avgLatencyMs) {
        this.avgLatencyMs = avgLatencyMs;
    }

    public long getPeakLatencyMs() {
        return peakLatencyMs;
    }

    public void setPeakLatencyMs(long peakLatencyMs) {
        this.peakLatencyMs = peakLatencyMs;
    }

    /**
     * Null unless set, and then written as JSON null rather than an empty object, so readers must
     * handle both.
     */
    public Map<String, Long> getEventBreakdown() {
        return eventBreakdown;
    }

    public void setEventBreakdown(Map<String, Long> eventBreakdown) {
        this.eventBreakdown = eventBreakdown;
    }

    public List<RecentError> getRecentErrors() {
        return recentErrors;
    }

    /**
     * Stores the caller's list itself. Keeping it newest first is the caller's job; nothing here
     * sorts it.
     */
    public void setRecentErrors(List<RecentError> recentErrors) {
        this.recentErrors = recentErrors;
    }

    /**
     * One recent delivery failure.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.ALWAYS)
    public static class RecentError {

        /**
         * When the failure happened (ISO-8601 UTC).
         *
         * Wire key: {@code "occurredAt"}.
         */
        @JsonProperty("occurredAt")
        private String occurredAt;

        /**
         * The failure message.
         *
         * Wire key: {@code "message"}.
         */
        @JsonProperty("message")
        private String message;

        /**
         * These fields are also written even when null, because of JsonInclude ALWAYS.
         */
        public String getOccurredAt() {
            return occurredAt;
        }

        public void setOccurredAt(String occurredAt) {
            this.occurredAt = occurredAt;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
