package com.dorreto.siem.server.sender;

import com.dorreto.siem.server.sender.formatter.EventFormatter;
import com.dorreto.siem.server.sender.framer.SyslogFramer;
import com.dorreto.siem.server.sender.framer.SyslogFramerFactory;
import com.dorreto.siem.server.sender.framer.SyslogMetadata;
import com.dorreto.siem.server.service.SslPluginService;
import com.dorreto.siem.shared.enums.CaCertSource;
import com.dorreto.siem.shared.enums.SyslogTransport;
import com.dorreto.siem.shared.model.config.SyslogConfig;
import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.util.MirthSSLUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Forwards events to a SIEM system over UDP, plain TCP, or TLS-over-TCP.
 *
 * <h3>Transport resolution</h3>
 * <ul>
 *   <li>{@code transport=UDP} → fire-and-forget UDP datagrams (TLS flag ignored).</li>
 *   <li>{@code transport=TCP} → plain TCP; if {@code useTls=true} an SSL socket is
 *       opened during connect.</li>
 * </ul>
 *
 * <h3>Message framing</h3>
 * Delegates to a {@link SyslogFramer} selected by
 * {@link SyslogFramerFactory#create} based on {@link SyslogConfig#getSyslogFraming()}.
 *
 * <h3>Connection management</h3>
 * <ul>
 *   <li>UDP: an unconnected {@link DatagramSocket} is created on first use. No explicit
 *       disconnect is needed since UDP is connectionless; the socket is closed in {@link #close()}.</li>
 *   <li>TCP/TLS: a single {@link Socket} is kept open after the first send and is reused
 *       for all subsequent sends. It is dropped and recreated on the next send when:
 *       <ol>
 *         <li>A prior send failed — {@code disconnectTcp} closes and nulls the socket.</li>
 *         <li>A write appeared to succeed but {@code checkError()} reports a stream error.</li>
 *         <li>{@link #close()} was called.</li>
 *       </ol>
 *   </li>
 * </ul>
 */
public class SyslogSiemSender implements SiemSender {

    private final SyslogConfig config;
    private final SyslogFramer framer;
    /**
     * Facility is parsed once, so a changed facility needs a new sender instance.
     */
    private final int facility;

    // TCP/TLS state
    private Socket tcpSocket;
    /**
     * The socket and writer are shared state, guarded by the synchronized send() and close().
     */
    private PrintWriter tcpWriter;

    // UDP state
    private DatagramSocket udpSocket;

    public SyslogSiemSender(SyslogConfig config) {
        this.config = config;
        this.framer = SyslogFramerFactory.create(config.getSyslogFraming());
        this.facility = parseFacility(config.getFacility());
    }

    /**
     * {@inheritDoc}
     * e.g. {@code "syslog/tcp→203.0.113.1:514"}, {@code "syslog/tls→siem.example:6514"}.
     */
    @Override
    public String getTarget() {
        // useTls is reported as "tls" even with UDP transport, where sendUdp ignores TLS.
        String transport = config.isUseTls()
                ? "tls"
                : config.getTransport().name().toLowerCase();
        return "syslog/"
                + transport
                + "→"
                + config.getHost()
                + ":"
                + config.getPort();
    }

    /**
     * Synchronized so concurrent sends on one instance never interleave records on the shared TCP
     * stream or race to reconnect.
     */
    @Override
    public synchronized void send(List<ServerEvent> batch, EventFormatter formatter) throws Exception {
        // Any transport other than UDP takes the TCP path.
        if (config.getTransport() == SyslogTransport.UDP) {
            sendUdp(batch, formatter);
        } else {
            // Covers both plain TCP and TLS — connectTcp picks the socket type from useTls.
            sendTcp(batch, formatter);
        }
    }

    // -------------------------------------------------------------------------
    // UDP
    // -------------------------------------------------------------------------

    private void sendUdp(List<ServerEvent> batch, EventFormatter formatter) throws Exception {
        // The socket is created lazily and reused. Its timeout affects only receives, and this
        // class only sends.
        if (udpSocket == null || udpSocket.isClosed()) {
            udpSocket = new DatagramSocket();
            // DatagramSocket.setSoTimeout accepts milliseconds — config.getTimeout() is in seconds
            udpSocket.setSoTimeout(config.getTimeout() * 1000);
        }

        // The host is resolved on every batch, so DNS changes are picked up without reconnecting.
        InetAddress address = InetAddress.getByName(config.getHost());
        for (ServerEvent event : batch) {
            String message = buildMessage(event, formatter);
            // Each event is one datagram with no size check. An event too large for a datagram
            // makes send throw partway through the batch.
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(data, data.length, address, config.getPort());
            // A failure here leaves earlier events already sent, and a retry by the caller resends
            // the whole batch.
            udpSocket.send(packet);
        }
    }

    // -------------------------------------------------------------------------
    // TCP / TLS
    // -------------------------------------------------------------------------

    /**
     * Reconnects if necessary, then writes the batch.
     *
     * <p>The socket persists across sends so the connection stays warm between polls —
     * this avoids TCP+TLS handshake overhead on every batch. On any write failure the
     * socket is torn down so the next call starts with a fresh connection.</p>
     */
    private void sendTcp(List<ServerEvent> batch, EventFormatter formatter) throws Exception {
        // isClosed reflects only a local close. A peer that has gone away is detected through
        // checkError after the write.
        if (tcpSocket == null || tcpSocket.isClosed()) {
            connectTcp();
        }
        try {
            for (ServerEvent event : batch) {
                // PrintWriter swallows IOExceptions, so checkError after flush is the only signal
                // that this loop failed.
                tcpWriter.print(buildMessage(event, formatter));
                // LF terminates each record on the stream.
                tcpWriter.print('\n');
            }
            tcpWriter.flush();
            if (tcpWriter.checkError()) {
                disconnectTcp();
                throw new IOException("TCP write error — stream may be closed");
            }
        } catch (Exception e) {
            // Any failure drops the connection so the next send reconnects. Records written before
            // the failure may already have been delivered, and a retry sends them again.
            disconnectTcp();
            throw e;
        }
    }

    private String buildMessage(ServerEvent event, EventFormatter formatter) {
        String body = formatter.format(event);
        SyslogMetadata metadata = new SyslogMetadata(
                facility,
                event.getLevel(),
                event.getEventTime() != null ? event.getEventTime().getTimeInMillis() : System.currentTimeMillis(),
                event.getServerId(),
                event.getName()
        );
        return framer.frame(body, metadata);
    }

    /**
     * Opens the TCP or TLS socket and wraps it in a PrintWriter.
     * Called lazily by {@link #sendTcp} and re-called after any disconnect.
     */
    private void connectTcp() throws Exception {
        if (config.isUseTls()) {
            SSLSocketFactory factory = buildSslSocketFactory();
            // SSLSocketFactory.createSocket does not trigger the TLS handshake — it only
            // opens the TCP connection. The handshake is started explicitly here so TLS
            // errors surface on connect; PrintWriter.checkError() does not report them.
            SSLSocket ssl = (SSLSocket) factory.createSocket(config.getHost(), config.getPort());
            // The read timeout is set after connecting, so the connect itself is not bounded by
            // the configured timeout. Seconds are converted to ms, e.g. 10 becomes 10000.
            ssl.setSoTimeout(config.getTimeout() * 1000);
            // Only cipher suites are set here. Protocols stay at the SSLContext defaults.
            configureSSLSocket(ssl);
            if (config.isVerifyCert()) {
                // The trust managers check the chain; the certificate must also name the configured host.
                SSLParameters params = ssl.getSSLParameters();
                // Host-name checking applies only when verifyCert is true; with it off, both chain
                // and name go unchecked.
                params.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(params);
            }
            ssl.startHandshake();
            tcpSocket = ssl;
        } else {
            // The plain TCP connect is not bounded by the configured timeout either.
            tcpSocket = new Socket(config.getHost(), config.getPort());
            tcpSocket.setSoTimeout(config.getTimeout() * 1000);
        }
        // There is no autoflush, so the explicit flush in sendTcp is required before checkError
        // means anything.
        tcpWriter = new PrintWriter(new OutputStreamWriter(tcpSocket.getOutputStream(), StandardCharsets.UTF_8));
    }

    private void configureSSLSocket(SSLSocket socket) {
        String[] cipherSuites = MirthSSLUtil.getEnabledHttpsCipherSuites(
                ControllerFactory.getFactory().createConfigurationController().getHttpsCipherSuites());
        socket.setEnabledCipherSuites(cipherSuites);
    }

    private void disconnectTcp() {
        if (tcpWriter != null) {
            // Closing the writer also closes the socket's stream and the socket. The socket close
            // below then has no further effect.
            tcpWriter.close();
            tcpWriter = null;
        }
        if (tcpSocket != null) {
            try { tcpSocket.close(); } catch (IOException ignored) {}
            tcpSocket = null;
        }
    }

    @Override
    public synchronized void close() {
        disconnectTcp();
        if (udpSocket != null && !udpSocket.isClosed()) {
            udpSocket.close();
            udpSocket = null;
        }
    }

    // -------------------------------------------------------------------------
    // SSL helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the {@link SSLSocketFactory} to use for outbound TLS connections,
     * honouring {@link SyslogConfig} TLS settings.
     *
     * @return the SSL socket factory; uses permissive trust manager if verification is disabled
     * @throws Exception if the keystore cannot be loaded or the specified CA cert does not exist
     */
    private SSLSocketFactory buildSslSocketFactory() throws Exception {

        // TLS is on (the only way SSLSocketFactory is acquired in this class),
        // verifyCert=false → permissive trust manager that accepts any cert. Useful for
        // self-signed certs on internal SIEMs but inadvisable in production.
        if (!config.isVerifyCert()) {
            // Any server chain is accepted, and connectTcp also skips host-name checking because
            // verifyCert is false.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            }}, null);
            return ctx.getSocketFactory();
        }

        if (config.getCaCertSource() == CaCertSource.FILE_PATH) {
            String customCaCertPath = config.getCustomCaCertPath();
            // A blank or missing path fails here with a clear message instead of a file-open error
            // deep in the handshake setup.
            if (customCaCertPath == null || customCaCertPath.isBlank()) {
                throw new IllegalStateException("CaCertSource is FILE_PATH but customCaCertPath is not configured");
            }
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(customCaCertPath))) {
                // Every certificate in a bundle file is trusted. Each is stored under its subject
                // name, so two certificates with the same subject keep only the later one.
                for (Certificate c : cf.generateCertificates(bis)) {
                    X509Certificate cert = (X509Certificate) c;
                    ks.setCertificateEntry(cert.getSubjectX500Principal().getName(), cert);
                }
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } else if (config.getCaCertSource() == CaCertSource.SSL_PLUGIN) {
            String uid = config.getTrustedStoreUid();
            // A missing uid fails before the plugin service is asked for a keystore.
            if (uid == null || uid.isBlank()) {
                throw new IllegalStateException("CaCertSource is SSL_PLUGIN but trustedStoreUid is not configured");
            }
            KeyStore ks = SslPluginService.getInstance().getKeystoreForUid(uid);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx.getSocketFactory();
        } else {
            // Any other CA source — JVM default truststore
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
    }

    // -------------------------------------------------------------------------
    // Utilities
    // -------------------------------------------------------------------------

    private int parseFacility(String facility) {
        // No facility configured means local0 (16).
        if (facility == null) {
            return 16; // default: local0
        }
        // Matching ignores case and surrounding whitespace; e.g. " LOCAL3 " gives 19.
        switch (facility.toLowerCase(Locale.ROOT).trim()) {
            case "kern":    return 0;
            case "user":    return 1;
            case "mail":    return 2;
            case "daemon":  return 3;
            case "auth":    return 4;
            case "syslog":  return 5;
            case "lpr":     return 6;
            case "news":    return 7;
            case "uucp":    return 8;
            case "cron":    return 9;
            case "local0":  return 16;
            case "local1":  return 17;
            case "local2":  return 18;
            case "local3":  return 19;
            case "local4":  return 20;
            case "local5":  return 21;
            case "local6":  return 22;
            case "local7":  return 23;
            // Unknown names and numeric strings alike map to local0; e.g. "3" gives 16, not
            // daemon.
            default:        return 16; // unknown value falls back to local0
        }
    }
}
