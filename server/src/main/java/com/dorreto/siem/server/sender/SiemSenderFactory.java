package com.dorreto.siem.server.sender;

import com.dorreto.siem.shared.model.SiemServerConfig;

/**
 * Factory for creating protocol-specific SiemSender instances based on the SIEM server
 * configuration's protocol.
 *
 * <ul>
 *   <li>SYSLOG → {@link SyslogSiemSender}</li>
 *   <li>HTTPS  → {@link HttpsSiemSender}</li>
 *   <li>FILE   → {@link FileSiemSender}</li>
 * </ul>
 */
public class SiemSenderFactory {

    /**
     * Not instantiable; callers use only the static create method.
     */
    private SiemSenderFactory() {}

    /**
     * Creates a {@link SiemSender} for the given SIEM server configuration.
     *
     * @param server SIEM server configuration with protocol and connection details
     * @return an initialised SiemSender ready to send
     * @throws IllegalArgumentException if the protocol is not supported
     */
    public static SiemSender create(SiemServerConfig server) {
        // Each protocol receives only its matching sub-config. A null protocol throws
        // NullPointerException here, before default is reached.
        switch (server.getProtocol()) {
            case SYSLOG: return new SyslogSiemSender(server.getSyslog());
            case HTTPS:  return new HttpsSiemSender(server.getHttps());
            case FILE:   return new FileSiemSender(server.getFile());
            // Reached by any enum constant without a case above.
            default:
                throw new IllegalArgumentException("Unsupported SIEM protocol: " + server.getProtocol());
        }
    }
}
