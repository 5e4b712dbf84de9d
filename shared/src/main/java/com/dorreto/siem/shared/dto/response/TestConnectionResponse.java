package com.dorreto.siem.shared.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response body for {@code POST /config/test-connection}.
 *
 * Tells whether the test event reached the destination, and why not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class TestConnectionResponse {

    /**
     * Whether the test event was delivered.
     *
     * Wire key: {@code "success"}.
     */
    @JsonProperty("success")
    private boolean success;

    /**
     * Failure message; null on success.
     *
     * Wire key: {@code "error"}.
     */
    @JsonProperty("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Nothing here clears error when success is set to true.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Sent even when null, as "error": null.
     */
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
