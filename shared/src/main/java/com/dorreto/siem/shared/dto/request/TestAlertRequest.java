package com.dorreto.siem.shared.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body for {@code POST /config/test-alert}.
 *
 * Carries the email recipients used to send a one-off test alert.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class TestAlertRequest {

    /**
     * Recipient email addresses.
     *
     * Wire key: {@code "emailRecipients"}.
     */
    @JsonProperty("emailRecipients")
    private String emailRecipients;

    /**
     * Held as one raw string rather than a list. It is null when the request omits
     * emailRecipients, because the field has no initializer.
     */
    public String getEmailRecipients() {
        return emailRecipients;
    }

    public void setEmailRecipients(String emailRecipients) {
        this.emailRecipients = emailRecipients;
    }
}
