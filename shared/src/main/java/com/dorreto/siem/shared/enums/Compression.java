package com.dorreto.siem.shared.enums;

/** Compression algorithm applied to the payload before sending to the SIEM. */
public enum Compression {
    /**
     * NONE sends the payload unchanged; GZIP compresses it before sending.
     */
    NONE,
    GZIP
}
