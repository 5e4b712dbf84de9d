// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.util;

import java.util.Arrays;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

/**
 * Sends plain-text mail through one SMTP server.
 */
public class ServerSMTPConnection {

    private static final String DEFAULT_FROM = "siem@localhost";

    private final String host;
    private final int port;
    private final String from;
    private final String username;
    private final String password;

    /**
     * This stub keeps no socket timeout and no TLS or SSL mode, so mail always goes over plain
     * SMTP, unlike Mirth Connect, whose constructor also takes a timeout and a security setting.
     */
    public ServerSMTPConnection(String host, int port, String from, String username, String password) {
        this.host = host;
        this.port = port;
        this.from = from;
        this.username = username;
        this.password = password;
    }

    public void send(String toList, String ccList, String subject, String body) throws EmailException {
        SimpleEmail email = new SimpleEmail();
        email.setHostName(host);
        email.setSmtpPort(port);
        if (username != null && !username.isBlank()) {
            email.setAuthentication(username, password);
        }
        email.setFrom(from == null || from.isBlank() ? DEFAULT_FROM : from.trim());
        for (String to : splitAddresses(toList)) {
            email.addTo(to);
        }
        for (String cc : splitAddresses(ccList)) {
            email.addCc(cc);
        }
        email.setSubject(subject);
        email.setMsg(body);
        email.send();
    }

    private static String[] splitAddresses(String list) {
        if (list == null || list.isBlank()) {
            return new String[0];
        }
        return Arrays.stream(list.split(","))
                .map(String::trim)
                .filter(address -> !address.isEmpty())
                .toArray(String[]::new);
    }
}
