package com.dorreto.siem.shared.enums;

/**
 * Identifies the target SIEM platform for a server configuration entry.
 */
public enum SiemType {

    /** Elastic Security. */
    ELASTIC("Elastic Security"),

    /** Splunk. */
    SPLUNK("Splunk"),

    /** IBM QRadar SIEM. */
    QRADAR("IBM QRadar"),

    /** Wazuh. */
    WAZUH("Wazuh"),

    /** Catch-all for other SIEM platforms or generic receivers. */
    OTHER("Other / Generic");

    private final String displayName;

    /**
     * The label is available only through getDisplayName. Unlike CaCertSource, toString still
     * returns the constant name.
     */
    SiemType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the human-readable display name.
     */
    public String getDisplayName() {
        return displayName;
    }

}
