package com.dorreto.siem.shared.enums;

/**
 * Source of the CA certificate used for server identity verification.
 */
public enum CaCertSource {
    NONE("None (JDK default)"),
    FILE_PATH("File Path"),
    SSL_PLUGIN("SSL Settings Plugin");

    private final String displayName;

    CaCertSource(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the display label, not the constant name. Use name() wherever the value is stored or
     * parsed back.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
