package com.dorreto.siem.shared.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Response body for {@code POST /config/test-alert}.
 *
 * Tells whether the test alert e-mail was sent, and to whom.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class TestAlertResponse {

    /**
     * Whether the test e-mail was sent.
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

    /**
     * Recipients the test e-mail was sent to.
     *
     * Wire key: {@code "sentTo"}.
     */
    @JsonProperty("sentTo")
    private List<String> sentTo;

    public boolean isSuccess() {
        return success;
    }

    /**
     * success and error are set independently; nothing here keeps error null when success is true.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * Null unless set, and then sent as "sentTo": null.
     */
    public List<String> getSentTo() {
        return sentTo;
    }

    /**
     * The caller's list is stored as given.
     */
    public void setSentTo(List<String> sentTo) {
        this.sentTo = sentTo;
    }
}
