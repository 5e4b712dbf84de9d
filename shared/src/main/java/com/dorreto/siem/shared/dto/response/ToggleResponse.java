package com.dorreto.siem.shared.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Response body of the enable / disable and delete endpoints.
 *
 * Carries the resulting flag.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class ToggleResponse {

    /**
     * The resulting state.
     *
     * Wire key: {@code "enabled"}.
     */
    @JsonProperty("enabled")
    private boolean enabled;

    /**
     * Jackson needs this no-argument constructor to read the class from JSON; enabled then starts
     * false.
     */
    public ToggleResponse() {
    }

    public ToggleResponse(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
