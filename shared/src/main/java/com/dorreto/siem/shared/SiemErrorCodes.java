package com.dorreto.siem.shared;

/**
 * Machine-readable error code strings returned in the {@code errorCode} field
 * of error responses.
 *
 * Using constants rather than inline string literals means:
 * - No typos across servlet classes
 * - One place to document what each code means
 * - Easy to add new codes as servlets grow
 */
public class SiemErrorCodes {

    /**
     * Not instantiable; only static constants live here. Each code's value equals its field name,
     * and clients match on the exact string, so renaming a value changes the wire contract.
     */
    private SiemErrorCodes() { }

    // ── General ───────────────────────────────────────────────────────────────

    /** Catch-all for unexpected failures. */
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    // ── Config ────────────────────────────────────────────────────────────────

    /** The request payload could not be parsed or was invalid. */
    public static final String INVALID_REQUEST = "INVALID_REQUEST";

    // ── Test / preview ────────────────────────────────────────────────────────

    /** The response from a test or preview endpoint could not be parsed. */
    public static final String UNPARSEABLE_RESPONSE = "UNPARSEABLE_RESPONSE";

    /** A requested resource (such as a specific SIEM server) could not be found. */
    public static final String NOT_FOUND = "NOT_FOUND";
}
