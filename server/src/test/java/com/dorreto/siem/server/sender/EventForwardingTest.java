/*
 * Runs the started plugin against real loopback receivers: an HTTP endpoint, UDP and TCP syslog
 * sockets, and files in a temporary directory. Each test configures servers through the servlet
 * and dispatches host events. It then polls the receivers or the servlet's statistics JSON,
 * because forwarding happens on the plugin's worker threads. The HTTP handler can be told to hold
 * each request until a latch opens; this keeps a worker busy so queue overflow and a preset change
 * under load can be observed.
 */
package com.dorreto.siem.server.sender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.TestHost;
import com.dorreto.siem.server.servlet.SiemPluginServlet;
import com.dorreto.siem.shared.enums.AuthMethod;
import com.dorreto.siem.shared.enums.EventFormat;
import com.dorreto.siem.shared.enums.EventType;
import com.dorreto.siem.shared.enums.PerformancePreset;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.enums.SyslogFraming;
import com.dorreto.siem.shared.enums.SyslogTransport;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.mirth.connect.donkey.model.event.ConnectionStatusEventType;
import com.mirth.connect.donkey.model.event.DeployedStateEventType;
import com.mirth.connect.donkey.model.event.ErrorEventType;
import com.mirth.connect.donkey.server.event.ConnectionStatusEvent;
import com.mirth.connect.donkey.server.event.DeployedStateEvent;
import com.mirth.connect.donkey.server.event.ErrorEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Events the host dispatches, through the queue and each server's filter and format, to loopback receivers. */
class EventForwardingTest {

    @TempDir
    Path dir;

    private SiemPluginServlet servlet;
    private HttpServer http;
    /**
     * Thread-safe lists, because the HTTP server's threads append while the test thread reads.
     */
    private final List<String> httpBodies = new CopyOnWriteArrayList<>();
    private final List<String> httpAuth = new CopyOnWriteArrayList<>();
    /**
     * Opened once, by the test, by a scheduled task or by teardown; after that, no request blocks.
     */
    private final CountDownLatch httpRelease = new CountDownLatch(1);
    /**
     * Volatile so that a value set by the test is seen by the HTTP server's handler threads.
     */
    private volatile boolean httpBlocks;

    @BeforeEach
    void start() throws Exception {
        // Port 0 on loopback gives an ephemeral port, which httpServer() reads back into the base
        // URL.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/ingest", exchange -> {
            httpBodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            httpAuth.add(exchange.getRequestHeaders().getFirst("Authorization"));
            try {
                if (httpBlocks) {
                    // Holding here keeps the plugin's sender blocked inside its request for up to
                    // 20 s, or until the latch opens.
                    httpRelease.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        // The receiver is listening before the plugin starts, and SIEM forwarding is enabled for
        // every test.
        servlet = TestHost.start();
        servlet.enableSiem();
    }

    @AfterEach
    void stop() {
        // The latch opens first so any held request returns and the plugin can stop without
        // waiting out the 20 s hold.
        httpRelease.countDown();
        TestHost.stop();
        http.stop(0);
    }

    private SiemServerConfig httpServer() {
        SiemServerConfig server = new SiemServerConfig();
        server.setName("http");
        // Although the protocol is HTTPS, the base URL is plain HTTP, which the loopback receiver
        // serves.
        server.setProtocol(Protocol.HTTPS);
        server.setEventFormat(EventFormat.JSON);
        server.getHttps().setBaseUrl("http://127.0.0.1:" + http.getAddress().getPort());
        server.getHttps().setEndpoint("/ingest");
        server.getHttps().setAuthMethod(AuthMethod.BEARER_TOKEN);
        server.getHttps().setApiToken("t0ken");
        return server;
    }

    /**
     * No event format is set, so these servers use the default, which the datagram check below
     * shows is CEF.
     */
    private static SiemServerConfig syslogServer(SyslogTransport transport, SyslogFraming framing, int port) {
        SiemServerConfig server = new SiemServerConfig();
        server.setName("syslog-" + transport);
        server.getSyslog().setTransport(transport);
        server.getSyslog().setSyslogFraming(framing);
        server.getSyslog().setHost("127.0.0.1");
        server.getSyslog().setPort(port);
        return server;
    }

    @Test
    void hostEventsReachEveryEnabledServerAndAreCounted() throws Exception {
        Path out = dir.resolve("siem.log");
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            udp.setSoTimeout(10_000);
            tcp.setSoTimeout(10_000);
            String fileId = servlet.createServer(TestHost.fileServer(out)).getSiemServerId();
            servlet.createServer(httpServer());
            servlet.createServer(syslogServer(SyslogTransport.UDP, SyslogFraming.RFC5424, udp.getLocalPort()));
            servlet.createServer(syslogServer(SyslogTransport.TCP, SyslogFraming.RFC3164, tcp.getLocalPort()));

            // Five events are dispatched but four are expected at every receiver: the CONNECTED
            // status event is not forwarded, while the FAILURE one is.
            TestHost.dispatch(new ErrorEvent("ch-1", 0, 42L, ErrorEventType.SOURCE_CONNECTOR,
                    "Source", "TCP Listener", "socket closed", null));
            TestHost.dispatch(new DeployedStateEvent("ch-1", "ADT", null, null, DeployedStateEventType.DEPLOYED));
            TestHost.dispatch(new ConnectionStatusEvent("ch-1", 1, "Dest 1", ConnectionStatusEventType.CONNECTED, null));
            TestHost.dispatch(new ConnectionStatusEvent("ch-1", 1, "Dest 1", ConnectionStatusEventType.FAILURE, "refused"));
            TestHost.dispatch(TestHost.audit("Login", 1));

            TestHost.await("four events in the file", () -> TestHost.events(out).size() == 4);
            List<String> names = TestHost.events(out).stream().map(e -> e.get("name").asText()).collect(Collectors.toList());
            assertEquals(List.of("Source Connector Error", "Channel Deployed", "Connector Failure", "Login"), names);
            assertEquals("ERROR_EVENT", TestHost.events(out).get(0).get("eventType").asText());
            // The error event's message id 42 is carried as a string attribute.
            assertEquals("42", TestHost.events(out).get(0).get("attributes").get("messageId").asText());

            byte[] buffer = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            String datagram = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // PRI 131 is facility 16 times 8 plus severity 3 for the error level, followed by RFC
            // 5424 version 1.
            assertTrue(datagram.startsWith("<131>1 "), datagram);
            assertTrue(datagram.contains("CEF:0|Innovar|SIEM Plugin|1.0|ERROR_EVENT|Source Connector Error|"), datagram);

            try (Socket client = tcp.accept()) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                // TCP framing puts one event per line in dispatch order: 131 for the error, 134
                // informational for the deployment, 132 warning for the connector failure, then
                // the login.
                assertTrue(lines.readLine().startsWith("<131>"));
                assertTrue(lines.readLine().startsWith("<134>"));
                assertTrue(lines.readLine().startsWith("<132>"));
                assertTrue(lines.readLine().contains("|AUTHENTICATION|Login|"));
            }

            TestHost.await("four HTTP posts", () -> httpBodies.size() == 4);
            // Index 3 relies on one post per event in dispatch order; each body is a JSON array
            // even when it holds one event.
            JsonNode login = TestHost.JSON.readTree(httpBodies.get(3));
            assertTrue(login.isArray());
            assertEquals("Login", login.get(0).get("name").asText());
            assertEquals("Bearer t0ken", httpAuth.get(3));

            // The count is awaited separately because it may be updated after the file line
            // appears.
            TestHost.await("the file server's count", () -> stats(fileId).get("eventsSent").asLong() == 4);
            assertEquals(1, stats(fileId).get("eventBreakdown").get(EventType.AUTHENTICATION.name()).asLong());
            assertEquals("CONNECTED", stats(fileId).get("status").asText());
            // Clearing statistics resets the per-server count to zero.
            servlet.clearStatistics();
            assertEquals(0, stats(fileId).get("eventsSent").asLong());
        }
    }

    private JsonNode stats(String serverId) {
        try {
            // Reads the per-server entry, keyed by server id, from the servlet's statistics JSON;
            // a parse failure is rethrown unchecked so the helper can be used inside await
            // conditions.
            return TestHost.JSON.readTree(servlet.getStatistics()).get("servers").get(serverId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theServersFilterKeepsOutOtherEvents() throws Exception {
        Path out = dir.resolve("auth.log");
        SiemServerConfig server = TestHost.fileServer(out);
        server.getEventFilter().setFilterEnabled(true);
        server.getEventFilter().getAllowedEventTypes().add(EventType.AUTHENTICATION);
        servlet.createServer(server);

        // This error event carries only a channel id and type; it is typed ERROR_EVENT, which the
        // authentication-only filter rejects.
        TestHost.dispatch(new ErrorEvent("ch-1", 0, null, ErrorEventType.SERIALIZER, null, null, null, null));
        TestHost.dispatch(TestHost.audit("Logout", 1));

        TestHost.await("the authentication event", () -> TestHost.events(out).size() == 1);
        // The short pause gives a wrongly forwarded error event time to land as a second line
        // before the count is checked again.
        Thread.sleep(300);
        assertEquals(1, TestHost.events(out).size());
        assertEquals("Logout", TestHost.events(out).get(0).get("name").asText());
    }

    @Test
    void aFullFileIsRotatedAndGzipped() throws Exception {
        Path out = dir.resolve("big.log");
        SiemServerConfig server = TestHost.fileServer(out);
        server.getFile().setMaxSizeMb(1);
        servlet.createServer(server);

        com.mirth.connect.model.ServerEvent big = TestHost.audit("Export all messages", 1);
        // A payload of 1024 * 1024 characters makes this single line exceed the 1 MB limit on its
        // own.
        big.addAttribute("payload", "x".repeat(1024 * 1024));
        TestHost.dispatch(big);
        TestHost.await("the first file to pass 1 MB", () -> out.toFile().length() > 1024 * 1024);
        // Rotation shows up on the next write after the file has passed the limit: the old file
        // becomes big.log.1.gz and the new file holds only this event.
        TestHost.dispatch(TestHost.audit("Logout", 1));

        Path rotated = dir.resolve("big.log.1.gz");
        TestHost.await("the rotated file", () -> Files.exists(rotated) && TestHost.events(out).size() == 1);
        assertEquals("Logout", TestHost.events(out).get(0).get("name").asText());
        try (GZIPInputStream gz = new GZIPInputStream(Files.newInputStream(rotated))) {
            String first = new String(gz.readAllBytes(), StandardCharsets.UTF_8);
            // The rotated file holds exactly one JSON object, so its whole content parses as the
            // first event.
            assertEquals("Export all messages", TestHost.JSON.readTree(first).get("name").asText());
        }
    }

    @Test
    void eventsAreDroppedAndCountedWhenTheQueueIsFull() throws Exception {
        httpBlocks = true;
        servlet.createServer(httpServer());
        TestHost.dispatch(TestHost.audit("Login", 1));
        // Once the receiver has the first body, the worker is held inside that request, so that
        // event is no longer in the queue.
        TestHost.await("the worker to hold the first event", () -> httpBodies.size() == 1);

        // Of the 1010 further events, 1000 fill the queue and the remaining 10 are dropped and
        // counted.
        for (int i = 0; i < 1010; i++) {
            TestHost.dispatch(TestHost.audit("Login", 1));
        }
        // Statistics are read right after dispatch, with the worker still held, so the queue has
        // not drained.
        JsonNode statistics = TestHost.JSON.readTree(servlet.getStatistics());
        assertEquals(10, statistics.get("droppedEvents").asLong());
        assertEquals(1000, statistics.get("queue").get("current").asLong());
        httpRelease.countDown();
    }

    @Test
    void eventsQueuedBehindAHeldReceiverAllArriveAfterAPresetChange() throws Exception {
        httpBlocks = true;
        servlet.createServer(httpServer());
        TestHost.dispatch(TestHost.audit("Held", 1));
        TestHost.await("the worker to hold the first event", () -> httpBodies.size() == 1);
        List<String> expected = new ArrayList<>(List.of("Held"));
        for (int i = 1; i <= 5; i++) {
            TestHost.dispatch(TestHost.audit("Queued " + i, 1));
            expected.add("Queued " + i);
        }

        // The receiver lets go while the new preset restarts the engine.
        CompletableFuture.runAsync(httpRelease::countDown, CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS));
        SiemProperties props = new SiemProperties();
        props.setEnabled(true);
        props.getPerformance().setPreset(PerformancePreset.HIGH_PERFORMANCE);
        servlet.setSiemConfig(props);

        // Names are counted rather than bodies, because one post can carry several queued events.
        TestHost.await("every queued event", () -> httpEventNames().size() == expected.size());
        // Order matters: the held event comes first, then the five queued ones in dispatch order,
        // with none lost or repeated across the restart.
        assertEquals(expected, httpEventNames());
        // The HIGH_PERFORMANCE preset raises the queue capacity to 5000, up from the 1000 seen in
        // the overflow test.
        assertEquals(5000, TestHost.JSON.readTree(servlet.getStatistics()).get("queue").get("max").asInt());
    }

    /** The names of the events the HTTP receiver got, in the order it got them. */
    private List<String> httpEventNames() {
        List<String> names = new ArrayList<>();
        try {
            for (String body : httpBodies) {
                // Each body is a JSON array, so one post can add several names.
                TestHost.JSON.readTree(body).forEach(event -> names.add(event.get("name").asText()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }
}
