/*
 * Drives the plugin's REST servlet directly, as the host would, against a fresh test host started
 * before each test and stopped after it. Each test calls servlet methods and checks two things:
 * the JSON or model object that comes back, and what the host's extension controller now stores
 * for the plugin. Rejected requests are checked through TestHost.apiError, which expects an HTTP
 * status and returns the JSON error body. Connection and mail tests open real loopback sockets, a
 * TLS listener or an SMTP server, so they depend on local networking and the JDK's keytool.
 */
package com.dorreto.siem.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.TestHost;
import com.dorreto.siem.shared.enums.PerformancePreset;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.icegreen.greenmail.util.GreenMail;
import com.mirth.connect.server.controllers.ExtensionController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The REST API, called on the servlet as the host calls it. */
class SiemPluginServletTest {

    /**
     * JUnit gives each test its own empty directory, so file servers, keystores and event logs
     * never leak between tests.
     */
    @TempDir
    Path dir;

    private SiemPluginServlet servlet;

    @BeforeEach
    void start() {
        // A new host and servlet for every test keeps stored properties and engine state from one
        // test out of the next.
        servlet = TestHost.start();
    }

    @AfterEach
    void stop() {
        // Stopping after each test releases whatever the host started, even when the test failed.
        TestHost.stop();
    }

    /**
     * Reads the persisted plugin properties straight from the host, bypassing the servlet, so
     * tests check what was really saved rather than what the API echoes.
     */
    private static Properties stored() {
        return ExtensionController.getInstance().getPluginProperties(TestHost.PLUGIN);
    }

    // ── Configuration ────────────────────────────────────────────────────────

    @Test
    void configIsSavedValidatedAndReset() throws Exception {
        SiemProperties props = new SiemProperties();
        props.getAlert().setEmailRecipients("soc@example.com");
        props.getPerformance().setPreset(PerformancePreset.HIGH_PERFORMANCE);
        servlet.setSiemConfig(props);

        // The API read-back proves the change is live; the next line proves it was persisted.
        assertEquals("soc@example.com", servlet.getSiemConfig().getAlert().getEmailRecipients());
        assertEquals(PerformancePreset.HIGH_PERFORMANCE, SiemProperties.fromProperties(stored()).getPerformance().getPreset());
        // A new queue size restarts the engine with it.
        assertEquals(5000, TestHost.JSON.readTree(servlet.getStatistics()).get("queue").get("max").asInt());

        // Both fields are out of range at once, so the single 400 response must name every failing
        // field rather than stopping at the first.
        SiemProperties invalid = new SiemProperties();
        invalid.getAlert().setSuccessRateThreshold(1.5);
        invalid.getAlert().setQueueWarnPercent(0);
        JsonNode error = TestHost.apiError(400, () -> servlet.setSiemConfig(invalid));
        assertEquals("INVALID_REQUEST", error.get("errorCode").asText());
        assertTrue(error.get("message").asText().contains("alert.successRateThreshold"));
        assertTrue(error.get("message").asText().contains("alert.queueWarnPercent"));

        // Reset restores defaults both in memory and in storage: recipients become the empty
        // string and the preset returns to RECOMMENDED.
        servlet.resetSiemConfig();
        assertEquals("", servlet.getSiemConfig().getAlert().getEmailRecipients());
        assertEquals(PerformancePreset.RECOMMENDED, SiemProperties.fromProperties(stored()).getPerformance().getPreset());
    }

    @Test
    void eventsFlowOnlyWhileSiemIsEnabled() throws Exception {
        Path out = dir.resolve("events.log");
        servlet.createServer(TestHost.fileServer(out));

        // Dispatched before SIEM is enabled, so this Login must never reach the file.
        TestHost.dispatch(TestHost.audit("Login", 1));
        assertTrue(TestHost.JSON.readTree(servlet.enableSiem()).get("enabled").asBoolean());
        TestHost.dispatch(TestHost.audit("Logout", 1));
        // Polls until the file holds exactly one event, because delivery is asynchronous.
        TestHost.await("the event sent while enabled", () -> TestHost.events(out).size() == 1);
        assertFalse(TestHost.JSON.readTree(servlet.disableSiem()).get("enabled").asBoolean());
        TestHost.dispatch(TestHost.audit("Login", 2));
        // An event that must not arrive cannot be awaited, so the test sleeps briefly to give a
        // wrongly forwarded Login time to show up before counting.
        Thread.sleep(300);

        assertEquals(1, TestHost.events(out).size());
        assertEquals("Logout", TestHost.events(out).get(0).get("name").asText());
    }

    // ── Servers ──────────────────────────────────────────────────────────────

    @Test
    void serverCrudMasksSecretsAndGuardsConnectionChanges() throws Exception {
        SiemServerConfig server = new SiemServerConfig();
        server.setName("splunk");
        server.setProtocol(Protocol.HTTPS);
        server.getHttps().setBaseUrl("http://127.0.0.1:1");
        server.getHttps().setApiToken("s3cret-token");

        SiemServerConfig created = servlet.createServer(server);
        String id = created.getSiemServerId();
        // Secrets come back masked as four asterisks from both create and get.
        assertEquals("****", created.getHttps().getApiToken());
        assertEquals("****", servlet.getServer(id).getHttps().getApiToken());
        String xml = stored().getProperty("siem.servers");
        // The stored XML must carry the {alg= marker and must not contain the plain token.
        assertTrue(xml.contains("{alg=") && !xml.contains("s3cret-token"));
        assertEquals(1, servlet.getServers().size());

        SiemServerConfig otherProtocol = servlet.getServer(id);
        otherProtocol.setProtocol(Protocol.SYSLOG);
        // Switching protocol on an existing server is rejected, and the message names the protocol
        // field.
        assertTrue(TestHost.apiError(400, () -> servlet.updateServer(id, otherProtocol)).get("message").asText().startsWith("protocol"));
        SiemServerConfig moved = servlet.getServer(id);
        moved.getHttps().setBaseUrl("http://127.0.0.1:2");
        // Changing the endpoint of a server that is still enabled is also rejected.
        TestHost.apiError(400, () -> servlet.updateServer(id, moved));

        // Once the server is disabled, the same endpoint change goes through.
        assertFalse(TestHost.JSON.readTree(servlet.disableServer(id)).get("enabled").asBoolean());
        moved.setEnabled(false);
        moved.setName("splunk-2");
        SiemServerConfig updated = servlet.updateServer(id, moved);
        assertEquals("http://127.0.0.1:2", updated.getHttps().getBaseUrl());
        assertEquals("****", updated.getHttps().getApiToken());
        // Sending the mask back on update keeps the stored token instead of overwriting it with
        // asterisks.
        assertTrue(stored().getProperty("siem.servers").contains("{alg="), "the masked token keeps the stored one");
        assertTrue(TestHost.JSON.readTree(servlet.enableServer(id)).get("enabled").asBoolean());
        assertTrue(servlet.getServer(id).isEnabled());

        servlet.deleteServer(id);
        // After deletion, get, enable and delete all answer 404 for the id.
        assertEquals("NOT_FOUND", TestHost.apiError(404, () -> servlet.getServer(id)).get("errorCode").asText());
        TestHost.apiError(404, () -> servlet.enableServer(id));
        TestHost.apiError(404, () -> servlet.deleteServer(id));

        // A stored list that cannot be read is not overwritten as if there were no servers.
        Properties unreadable = new Properties();
        // A truncated list the host cannot parse.
        unreadable.setProperty("siem.servers", "<list><siemServerConfig>");
        ExtensionController.getInstance().setPluginProperties(TestHost.PLUGIN, unreadable, true);
        // Creating a server must fail with 500 and leave the unreadable value untouched, rather
        // than saving a list that holds only the new server.
        TestHost.apiError(500, () -> servlet.createServer(TestHost.fileServer(dir.resolve("c.log"))));
        assertEquals("<list><siemServerConfig>", stored().getProperty("siem.servers"));
    }

    // ── Backup ───────────────────────────────────────────────────────────────

    @Test
    void backupRestoresConfigAndServersAndRefusesBadPayloads() throws Exception {
        SiemProperties props = new SiemProperties();
        props.getAlert().setEmailRecipients("soc@example.com");
        servlet.setSiemConfig(props);
        String id = servlet.createServer(TestHost.fileServer(dir.resolve("a.log"))).getSiemServerId();
        // The backup is taken after both the config and the first server exist.
        String backup = servlet.backupConfig();

        // The state is changed in every way the restore must undo: config reset, the original
        // server deleted and a different one added.
        servlet.resetSiemConfig();
        servlet.deleteServer(id);
        servlet.createServer(TestHost.fileServer(dir.resolve("b.log")));
        servlet.restoreConfig(backup);

        assertEquals("soc@example.com", servlet.getSiemConfig().getAlert().getEmailRecipients());
        // Restore brings back the original server id and drops the server added after the backup.
        assertEquals(id, servlet.getServers().get(0).getSiemServerId());
        JsonNode statistics = TestHost.JSON.readTree(servlet.getStatistics()).get("servers");
        // Statistics must follow the restored list, so the engine keeps no counters for the
        // dropped server.
        assertEquals(1, statistics.size(), "only the restored server has statistics");
        assertTrue(statistics.has(id));

        // A blank payload, malformed JSON and an unknown model version are all rejected with 400.
        TestHost.apiError(400, () -> servlet.restoreConfig(" "));
        TestHost.apiError(400, () -> servlet.restoreConfig("{not json"));
        JsonNode wrongVersion = TestHost.apiError(400,
                () -> servlet.restoreConfig(backup.replace("\"modelVersion\":\"1.0\"", "\"modelVersion\":\"0.9\"")));
        assertTrue(wrongVersion.get("message").asText().contains("0.9"));
    }

    // ── Tests of a connection and of the alert e-mail ───────────────────────

    @Test
    void testConnectionReachesAListenerAndReportsAFailure() throws Exception {
        // Port 0 lets the OS pick a free port. The TCP connect succeeds through the backlog even
        // though nothing calls accept.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String request = "{\"protocol\":\"SYSLOG\",\"syslog\":{\"transport\":\"TCP\",\"host\":\"127.0.0.1\",\"port\":%d}}";
            JsonNode ok = TestHost.JSON.readTree(servlet.testConnection(String.format(request, listener.getLocalPort())));
            assertTrue(ok.get("success").asBoolean());

            // A port that was just free and is now closed, so a connect to it is refused.
            int closedPort;
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = closed.getLocalPort();
            }
            JsonNode failed = TestHost.JSON.readTree(servlet.testConnection(String.format(request, closedPort)));
            assertFalse(failed.get("success").asBoolean());
            assertTrue(failed.get("error").asText().contains("Connection refused"));
        }
        // An incomplete or empty request is reported as success false in a normal response, not as
        // an HTTP error.
        assertFalse(TestHost.JSON.readTree(servlet.testConnection("{\"protocol\":\"HTTPS\"}")).get("success").asBoolean());
        assertFalse(TestHost.JSON.readTree(servlet.testConnection("{}")).get("success").asBoolean());
    }

    @Test
    void testConnectionOverTlsAcceptsOnlyTheHostTheCertificateNames() throws Exception {
        // Uses the keytool of the JDK running the test, so no separate install is needed.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String keys = dir.resolve("syslog.p12").toString();
        String ca = dir.resolve("syslog.pem").toString();
        // The first command creates an EC key whose certificate names only localhost, through CN
        // and the DNS SAN. The second exports that certificate as PEM, to serve as the custom CA
        // file.
        for (String[] args : new String[][] {
                { keytool, "-genkeypair", "-alias", "syslog", "-keyalg", "EC", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost", "-keystore", keys, "-storepass", "changeit" },
                { keytool, "-exportcert", "-rfc", "-alias", "syslog", "-keystore", keys, "-storepass", "changeit", "-file", ca } }) {
            // A non-zero exit means the key or certificate was not made, and everything below
            // would fail for an unrelated reason.
            assertEquals(0, new ProcessBuilder(args).inheritIO().start().waitFor());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(new File(keys), "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // A server-side context with only the generated key; null trust managers and randomness
        // take the JDK defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);

        // A backlog of 2 covers the two test connections.
        try (ServerSocket listener = tls.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Accepting and reading drives the TLS handshake on the server side; without a reader,
            // the client's handshake would not complete.
            Thread receiver = new Thread(() -> {
                while (!listener.isClosed()) {
                    try (Socket client = listener.accept()) {
                        client.getInputStream().readAllBytes();
                    } catch (IOException e) {
                        // a refused handshake or the listener closing
                    }
                }
            });
            // As a daemon, the receiver cannot keep the JVM alive once the listener closes.
            receiver.setDaemon(true);
            receiver.start();
            String request = "{\"protocol\":\"SYSLOG\",\"syslog\":{\"transport\":\"TCP\",\"useTls\":true,"
                    + "\"caCertSource\":\"FILE_PATH\",\"customCaCertPath\":\"" + ca + "\",\"host\":\"%s\",\"port\":%d}}";
            JsonNode named = TestHost.JSON.readTree(servlet.testConnection(String.format(request, "localhost", listener.getLocalPort())));
            assertTrue(named.get("success").asBoolean(), named.toString());
            JsonNode other = TestHost.JSON.readTree(servlet.testConnection(String.format(request, "127.0.0.1", listener.getLocalPort())));
            assertFalse(other.get("success").asBoolean(), "the certificate names localhost, not 127.0.0.1");
        }
    }

    @Test
    void testAlertIsMailedThroughTheHostsSmtpServer() throws Exception {
        // Stopped in the finally block so a failed assertion does not leave the SMTP port bound.
        GreenMail smtp = TestHost.startSmtp();
        try {
            // Two addresses separated by a comma and a space must come back as two trimmed
            // recipients.
            JsonNode sent = TestHost.JSON.readTree(servlet.testAlert("{\"emailRecipients\":\"soc@example.com, ops@example.com\"}"));
            assertTrue(sent.get("success").asBoolean());
            assertEquals(2, sent.get("sentTo").size());
            // Waits up to 5000 ms for both messages to arrive.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            assertEquals("SIEM Plugin Test Alert", smtp.getReceivedMessages()[0].getSubject());

            // Whitespace-only recipients are refused with a message in the body rather than an
            // exception.
            JsonNode blank = TestHost.JSON.readTree(servlet.testAlert("{\"emailRecipients\":\" \"}"));
            assertEquals("emailRecipients is required", blank.get("error").asText());
        } finally {
            smtp.stop();
        }
    }

    // ── SSL Settings ─────────────────────────────────────────────────────────

    @Test
    void truststoresComeFromTheSslSettingsPlugin() throws Exception {
        // Loading with null creates an empty PKCS12 store, which is enough for a file to be
        // listed.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (var out = Files.newOutputStream(dir.resolve("siem-ca.p12"))) {
            store.store(out, "changeit".toCharArray());
        }
        Properties ssl = new Properties();
        ssl.setProperty("truststore.dir", dir.toString());
        ssl.setProperty("truststore.password", "changeit");
        // Points the SSL Settings plugin's truststore directory at the temp directory holding that
        // one store.
        ExtensionController.getInstance().setPluginProperties("SSL Settings", ssl, false);

        // The servlet answers with a JSON array of store file names, here only the one just
        // written.
        assertEquals("[\"siem-ca.p12\"]", servlet.getSslTrustedStores());
    }
}
