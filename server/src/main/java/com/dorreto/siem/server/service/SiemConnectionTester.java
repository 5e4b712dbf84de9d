/*
 * Tests a SIEM destination by copying the request's protocol and its syslog, HTTPS and file
 * settings into a throwaway server config, then sending one test event through a sender built for
 * it. Missing input and errors from building or sending come back as a failed response.
 */
package com.dorreto.siem.server.service;

import com.dorreto.siem.server.sender.SiemSender;
import com.dorreto.siem.server.sender.SiemSenderFactory;
import com.dorreto.siem.server.sender.formatter.EventFormatterFactory;
import com.dorreto.siem.shared.dto.request.TestConnectionRequest;
import com.dorreto.siem.shared.dto.response.TestConnectionResponse;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.server.controllers.ConfigurationController;

import java.util.List;

/**
 * Tests a SIEM destination: builds the sender for the request's protocol,
 * sends one test event in the default server format, and closes the sender.
 */
public class SiemConnectionTester {

    public TestConnectionResponse test(TestConnectionRequest request) {
        if (request.getProtocol() == null) {
            return response(false, "protocol is required");
        }
        SiemServerConfig server = new SiemServerConfig();
        server.setProtocol(request.getProtocol());
        server.setSyslog(request.getSyslog());
        server.setHttps(request.getHttps());
        server.setFile(request.getFile());
        // Picks the settings block for the chosen protocol, so a request with settings only for
        // another protocol is rejected.
        Object settings = switch (request.getProtocol()) {
            case SYSLOG -> request.getSyslog();
            case HTTPS -> request.getHttps();
            case FILE -> request.getFile();
        };
        if (settings == null) {
            // Example: protocol HTTPS with null https settings returns "HTTPS settings are
            // required" without building a sender.
            return response(false, request.getProtocol() + " settings are required");
        }

        ServerEvent event = new ServerEvent(ConfigurationController.getInstance().getServerId(),
                "SIEM Test Connection");
        SiemSender sender = null;
        try {
            sender = SiemSenderFactory.create(server);
            sender.send(List.of(event), EventFormatterFactory.create(server.getEventFormat()));
            return response(true, null);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so a failed response
            // always carries error text.
            return response(false, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // sender stays null if the factory threw, so close runs only for a sender that was
            // built.
            if (sender != null) {
                sender.close();
            }
        }
    }

    private static TestConnectionResponse response(boolean success, String error) {
        TestConnectionResponse response = new TestConnectionResponse();
        response.setSuccess(success);
        response.setError(error);
        return response;
    }
}
