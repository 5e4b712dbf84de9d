/*
 * Posts a batch of formatted server events as one HTTP request to baseUrl plus endpoint, and fails
 * on any non-2xx status. Each send builds the body, then a fresh HttpClient whose TLS setup comes
 * from selectTlsMaterial. It adds an auth header from credentials decrypted through
 * CredentialEncryptor and closes the client when done. TlsMaterial carries the chosen SSLContext
 * and hostname verifier from selection to socket-factory construction. loadPluginTruststore is the
 * single point through which the SSL plugin's keystore is fetched.
 */
package com.dorreto.siem.server.sender;

import com.dorreto.siem.server.security.CredentialEncryptor;
import com.dorreto.siem.server.sender.formatter.EventFormatter;
import com.dorreto.siem.server.service.SslPluginService;
import com.dorreto.siem.shared.enums.AuthMethod;
import com.dorreto.siem.shared.enums.CaCertSource;
import com.dorreto.siem.shared.model.config.HttpsConfig;
import com.mirth.connect.model.ServerEvent;
import com.mirth.connect.server.controllers.ControllerFactory;
import com.mirth.connect.util.MirthSSLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends SIEM events via HTTPS POST.
 *
 * SSL modes (mutually exclusive, checked in priority order):
 *   1. verifyCert=false           → trust-all
 *   2. caCertSource=FILE_PATH     → custom PEM cert  (use filepath)
 *   3. caCertSource=SSL_PLUGIN    → plugin-owned truststore
 *   4. otherwise                  → JDK default trust store
 *
 * Protocols are resolved through MirthSSLUtil from its default HTTPS client
 * protocols; cipher suites come from the ConfigurationController's HTTPS
 * cipher suites.
 */
public class HttpsSiemSender implements SiemSender {

    private static final Logger logger = LogManager.getLogger(HttpsSiemSender.class);

    private final HttpsConfig config;

    public HttpsSiemSender(HttpsConfig config) {
        this.config = config;
    }

    @Override
    public String getTarget() {
        // A null endpoint counts as empty, matching how send builds the URL.
        String endpoint = config.getEndpoint() != null ? config.getEndpoint() : "";
        return "https\u2192" + config.getBaseUrl() + endpoint;
    }

    @Override
    public void send(List<ServerEvent> batch, EventFormatter formatter) throws Exception {
        // The body is encoded before any client is built, so a formatter error fails the send
        // without opening a connection.
        byte[] bodyBytes = buildBody(batch, formatter).getBytes(StandardCharsets.UTF_8);

        String urlStr = config.getBaseUrl()
                + (config.getEndpoint() != null ? config.getEndpoint() : "");

        // Config timeouts are in seconds, so 30 becomes 30000 ms.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(config.getConnectionTimeout() * 1000)
                .setSocketTimeout(config.getRequestTimeout() * 1000)
                .build();

        // A new client is created per batch and closed by try-with-resources, so no connection is
        // reused across sends.
        try (CloseableHttpClient httpClient = buildHttpClient(requestConfig)) {

            HttpPost post = new HttpPost(urlStr);
            post.setEntity(new ByteArrayEntity(bodyBytes,
                    ContentType.parse(formatter.contentType())));

            applyAuth(post);

            // Custom headers are set after auth, and setHeader replaces headers of the same name.
            // A configured Authorization or X-API-Key header therefore overrides the computed one.
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                post.setHeader(header.getKey(), header.getValue());
            }

            try (CloseableHttpResponse response = httpClient.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // Any status outside 200–299 throws, so 204 succeeds while 401 or 500 fail the
                // batch. The response body is never read.
                if (status < 200 || status >= 300) {
                    throw new IOException("SIEM HTTPS endpoint returned HTTP " + status);
                }
            }
        }
    }

    // ── SSL material ──────────────────────────────────────────────────────────

    /**
     * The TLS material an {@link HttpsConfig} resolves to once verifyCert /
     * caCertSource have been evaluated: an SSLContext (or null to use the JDK
     * default) plus the hostname verifier that pairs with it.
     */
    static final class TlsMaterial {
        final SSLContext sslContext;          // null → use httpclient's default SSL
        /**
         * Null together with sslContext in jdkDefault, where buildHttpClient never reads it.
         */
        final HostnameVerifier hostnameVerifier;

        private TlsMaterial(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
            this.sslContext = sslContext;
            this.hostnameVerifier = hostnameVerifier;
        }

        static TlsMaterial of(SSLContext sslContext, HostnameVerifier hostnameVerifier) {
            return new TlsMaterial(sslContext, hostnameVerifier);
        }

        static TlsMaterial jdkDefault() {
            return new TlsMaterial(null, null);
        }
    }

    /**
     * Resolve which TLS material this outbound connection should use, per the
     * config's verifyCert / caCertSource.
     *
     * Priority: trust-all wins, then a custom CA file, then the plugin
     * truststore, then the JDK default trust store.
     */
    TlsMaterial selectTlsMaterial() throws Exception {
        // Returns at the first matching rule, so verifyCert=false ignores caCertSource. Only
        // FILE_PATH and SSL_PLUGIN build a custom context; any other source falls through to the
        // JDK default.
        if (!config.isVerifyCert()) {
            return TlsMaterial.of(buildTrustAllSslContext(), NoopHostnameVerifier.INSTANCE);
        }
        if (config.getCaCertSource() == CaCertSource.FILE_PATH) {
            return TlsMaterial.of(buildFileCaSslContext(config.getCustomCaCertPath()),
                    new DefaultHostnameVerifier());
        }
        if (config.getCaCertSource() == CaCertSource.SSL_PLUGIN) {
            return TlsMaterial.of(buildTruststoreSslContext(config.getTrustedStoreUid()),
                    new DefaultHostnameVerifier());
        }
        return TlsMaterial.jdkDefault();
    }

    private CloseableHttpClient buildHttpClient(RequestConfig requestConfig) throws Exception {
        // Protocols and cipher suites are resolved on every call but are applied only with a
        // custom SSLContext. The JDK-default branch builds a client with only the request config.
        String[] protocols = MirthSSLUtil.getEnabledHttpsProtocols(
                MirthSSLUtil.DEFAULT_HTTPS_CLIENT_PROTOCOLS);
        String[] cipherSuites = MirthSSLUtil.getEnabledHttpsCipherSuites(
                ControllerFactory.getFactory()
                        .createConfigurationController()
                        .getHttpsCipherSuites());

        TlsMaterial tls = selectTlsMaterial();
        if (tls.sslContext == null) {
            return HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
        }
        // Binds the resolved protocols, cipher suites and the paired hostname verifier to the
        // chosen context.
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                tls.sslContext, protocols, cipherSuites, tls.hostnameVerifier);
        return HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    // ── Body building ─────────────────────────────────────────────────────────

    private String buildBody(List<ServerEvent> batch, EventFormatter formatter) {
        // JSON-array formatters get comma-joined events in brackets: two events give "[e1,e2]" and
        // an empty batch gives "[]". Other formatters get newline-separated lines with no trailing
        // newline, and an empty batch gives an empty body.
        if (formatter.isJsonArray()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < batch.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(formatter.format(batch.get(i)));
            }
            sb.append("]");
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            for (ServerEvent event : batch) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(formatter.format(event));
            }
            return sb.toString();
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    private void applyAuth(HttpPost post) {
        if (config.getAuthMethod() == null) return;

        // The encryptor is fetched from the configuration controller on every request rather than
        // kept.
        CredentialEncryptor encryptor = CredentialEncryptor.fromBridgeLink();

        switch (config.getAuthMethod()) {
            case BEARER_TOKEN:
            case API_KEY: {
                // BEARER_TOKEN sends "Authorization: Bearer <token>" and API_KEY sends "X-API-Key:
                // <token>". A null token sets no header.
                String token = decryptCredential(encryptor, config.getApiToken());
                if (token != null) {
                    String header = (config.getAuthMethod() == AuthMethod.BEARER_TOKEN)
                            ? "Authorization" : "X-API-Key";
                    String value  = (config.getAuthMethod() == AuthMethod.BEARER_TOKEN)
                            ? "Bearer " + token : token;
                    post.setHeader(header, value);
                }
                break;
            }
            case BASIC_AUTH: {
                String username = config.getBasicUsername();
                // Without a username no Basic header is sent. A null password becomes empty, so
                // user "svc" with no password encodes "svc:" as UTF-8 Base64.
                if (username == null) break;
                String password = decryptCredential(encryptor, config.getBasicPassword());
                String credentials = username + ":" + (password != null ? password : "");
                String encoded = Base64.getEncoder().encodeToString(
                        credentials.getBytes(StandardCharsets.UTF_8));
                post.setHeader("Authorization", "Basic " + encoded);
                break;
            }
            default:
                break;
        }
    }

    private String decryptCredential(CredentialEncryptor encryptor, String value) {
        if (value == null) return null;
        try {
            String decrypted = encryptor.decrypt(value);
            // A null decrypt result falls back to the stored value. Both paths trim, so
            // surrounding whitespace or a trailing newline never reaches the header.
            return decrypted != null ? decrypted.trim() : value.trim();
        } catch (Exception e) {
            // If decryption throws, a warning is logged and the stored text is used, trimmed.
            logger.warn("Failed to decrypt SIEM credential \u2014 using raw value", e);
            return value.trim();
        }
    }

    // ── SSL helpers ───────────────────────────────────────────────────────────

    private SSLContext buildFileCaSslContext(String certPath) throws Exception {
        // Reads one X.509 certificate from the file (the first, if there are several) and makes it
        // the only trust anchor, so the JDK default CAs play no part for this connection.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert;
        try (FileInputStream fis = new FileInputStream(certPath)) {
            cert = (X509Certificate) cf.generateCertificate(fis);
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("custom-ca", cert);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; the null SecureRandom selects
        // the default source.
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * Load a plugin-owned trust keystore by its trustedStoreUid.
     */
    KeyStore loadPluginTruststore(String trustedStoreUid) throws Exception {
        // The returned keystore becomes the trust source in buildTruststoreSslContext.
        return SslPluginService.getInstance().getKeystoreForUid(trustedStoreUid);
    }

    private SSLContext buildTruststoreSslContext(String trustedStoreUid) throws Exception {
        // caCertSource=ssl_plugin: validate the server cert chain against the
        // plugin-owned truststore.
        KeyStore ks = loadPluginTruststore(trustedStoreUid);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Same trust-manager construction as the file path, but anchored on the certificate
        // entries of the plugin keystore.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        return ctx;
    }

    private SSLContext buildTrustAllSslContext() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{ new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
        }}, null);
        return ctx;
    }
}
