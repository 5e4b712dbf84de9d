// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.model;

/**
 * Something that can describe itself for the audit log.
 */
public interface Auditable {

    String toAuditString();
}
