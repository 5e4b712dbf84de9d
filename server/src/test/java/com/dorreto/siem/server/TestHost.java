/*
 * Stands in for the host so the plugin's tests can run without it. start saves empty plugin
 * properties, then drives the controller's init and start in the host's order. startSmtp points
 * the host's mail settings at a loopback server, and dispatch sends events through the host's own
 * event controller. The other helpers build audit events and file-server configs, read a file
 * server's output back as JSON, poll for asynchronous results and unpack servlet errors. A static
 * flag records whether start ran, so teardown can call stop unconditionally.
 */
package com.dorreto.siem.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.controllers.SiemController;
import com.dorreto.siem.server.exception.SiemApiException;
import com.dorreto.siem.server.servlet.SiemPluginServlet;
import com.dorreto.siem.shared.SerializationController;
import com.dorreto.siem.shared.enums.EventFormat;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mirth.connect.donkey.model.event.Event;
import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.server.controllers.ConfigurationController;
import com.mirth.connect.server.controllers.EventController;
import com.mirth.connect.server.controllers.ExtensionController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.function.Executable;

/**
 * Plays the host's part in the tests: the plugin's saved properties, then
 * {@code SiemController.init} and {@code start} as {@code SiemPlugin} does once
 * the licence check passes, the servlet, and the host's event dispatch.
 */
public final class TestHost {

    public static final String PLUGIN = "SIEM Plugin";
    public static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Set by start and cleared by stop, so a teardown after a test that never started the plugin
     * stops nothing.
     */
    private static boolean started;

    private TestHost() {
    }

    public static SiemPluginServlet start() {
        // The empty properties are saved first because init, two lines down, reads them back
        // through the same controller.
        ExtensionController.getInstance().setPluginProperties(PLUGIN, new Properties(), false);
        SerializationController.registerSerializableClasses();
        SiemController.getInstance().init(ExtensionController.getInstance().getPluginProperties(PLUGIN));
        SiemController.getInstance().start();
        started = true;
        // Both constructor arguments are null; the tests call the servlet's methods directly
        // rather than through a request.
        return new SiemPluginServlet(null, null);
    }

    /** Starts an SMTP server on loopback and points the host's SMTP settings at it. */
    public static GreenMail startSmtp() throws IOException {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes at once so the SMTP
        // server can bind that port next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Properties settings = new Properties();
        settings.setProperty("smtp.host", "127.0.0.1");
        settings.setProperty("smtp.port", String.valueOf(port));
        // Replaces the host's server settings with only these two values.
        ConfigurationController.getInstance().setServerSettings(settings);
        return smtp;
    }

    /** Stops the plugin if a test started it. */
    public static void stop() {
        if (started) {
            SiemController.getInstance().stop();
            started = false;
        }
    }

    public static void dispatch(Event event) {
        // Goes through the host's event controller, so events reach the plugin by the same route
        // the host's own events take.
        EventController.getInstance().dispatchEvent(event);
    }

    /** An audit event as the host raises it for a user's operation. */
    public static ServerEvent audit(String operation, int userId) {
        ServerEvent event = new ServerEvent(ConfigurationController.getInstance().getServerId(), operation);
        event.setUserId(userId);
        return event;
    }

    public static SiemServerConfig fileServer(Path path) {
        SiemServerConfig server = new SiemServerConfig();
        // The name comes from the file name: for example, events.log gives file-events.log. The
        // JSON format lets events() parse each line.
        server.setName("file-" + path.getFileName());
        server.setProtocol(Protocol.FILE);
        server.setEventFormat(EventFormat.JSON);
        server.getFile().setPath(path.toString());
        return server;
    }

    /** The lines of a file server's output, each parsed as a JSON event. */
    public static List<JsonNode> events(Path path) {
        List<JsonNode> events = new ArrayList<>();
        try {
            // A file that does not exist yet reads as no events, so await can poll it before the
            // first write; each line must hold one complete JSON object.
            for (String line : Files.exists(path) ? Files.readAllLines(path) : List.<String>of()) {
                events.add(JSON.readTree(line));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return events;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 15 s. The condition is checked before the deadline, so a
        // condition that is already true returns without sleeping, and a timeout fails the test
        // with the given description.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Calls the servlet and returns the error response's status and JSON body. */
    public static JsonNode apiError(int status, Executable call) throws IOException {
        // Fails unless the call throws SiemApiException with the given status; the response entity
        // must be a JSON string.
        SiemApiException e = assertThrows(SiemApiException.class, call);
        assertEquals(status, e.getResponse().getStatus());
        return JSON.readTree((String) e.getResponse().getEntity());
    }
}
