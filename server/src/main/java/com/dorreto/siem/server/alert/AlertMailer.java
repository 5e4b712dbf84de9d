package com.dorreto.siem.server.alert;

import com.dorreto.siem.shared.model.config.AlertConfig;
import com.mirth.connect.server.util.ServerSMTPConnection;
import com.mirth.connect.server.util.ServerSMTPConnectionFactory;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thin wrapper around Mirth's {@link ServerSMTPConnectionFactory}.
 * Resolves recipients from {@link com.dorreto.siem.shared.model.config.AlertConfig}
 * and delivers plain-text alert emails through the configured BridgeLink SMTP connection.
 */
public class AlertMailer {

    private static final Logger logger = LogManager.getLogger(AlertMailer.class);

    /**
     * Send an e-mail to the comma-separated recipients listed in config.
     *
     * @param config  alert config (must be enabled and have a non-blank emailRecipients)
     * @param subject e-mail subject line
     * @param body    plain-text body
     * @return true if the send was attempted without an unhandled exception
     */
    public boolean send(AlertConfig config, String subject, String body) {
        // A null config and a disabled config are handled the same way: nothing is sent and the
        // result is false.
        if (config == null || !config.isEnabled()) return false;
        String raw = config.getEmailRecipients();
        if (raw == null || raw.isBlank()) return false;

        List<String> recipients = parseRecipients(raw);
        // A value such as " , ," passes the blank check but parses to no addresses, so no SMTP
        // connection is opened.
        if (recipients.isEmpty()) return false;

        return sendTo(recipients, subject, body);
    }

    /**
     * Deliver an e-mail to an explicit list of recipient addresses, bypassing the
     * {@link AlertConfig#getEmailRecipients()} field.
     *
     * @param recipients non-empty list of valid e-mail addresses
     * @param subject    e-mail subject line
     * @param body       plain-text body
     * @return true if the send was attempted without an unhandled exception
     */
    public boolean sendTo(List<String> recipients, String subject, String body) {
        try {
            ServerSMTPConnection conn = ServerSMTPConnectionFactory.createSMTPConnection();
            // A null connection means no SMTP settings exist; this is logged as a warning rather
            // than thrown.
            if (conn == null) {
                logger.warn("SMTP not configured — cannot send alert email");
                return false;
            }
            // Every recipient gets the same single message: ["a@x", "b@x"] becomes "a@x,b@x".
            String toAddress = String.join(",", recipients);
            conn.send(toAddress, null, subject, body);
            return true;
        } catch (Exception e) {
            // Failures from both the factory and the send land here, so callers only ever see
            // false.
            logger.error("Alert email delivery failed", e);
            return false;
        }
    }

    /** Parse a comma-separated list of e-mail addresses, trimming whitespace. */
    public List<String> parseRecipients(String emailRecipients) {
        // Example: " a@x, ,b@x " gives [a@x, b@x]. Empty entries are dropped, while order and
        // duplicates are kept. Null input throws.
        return Arrays.stream(emailRecipients.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }
}
