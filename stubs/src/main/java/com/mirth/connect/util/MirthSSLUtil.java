// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.util;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Filters requested TLS protocols and cipher suites down to what this JVM supports.
 */
public class MirthSSLUtil {

    public static final String[] DEFAULT_HTTPS_CLIENT_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    private MirthSSLUtil() {
    }

    public static String[] getEnabledHttpsProtocols(String[] requested) {
        return keepSupported(requested, supportedParameters().getProtocols());
    }

    public static String[] getEnabledHttpsCipherSuites(String[] requested) {
        return keepSupported(requested, supportedParameters().getCipherSuites());
    }

    private static SSLParameters supportedParameters() {
        try {
            return SSLContext.getDefault().getSupportedSSLParameters();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No default SSL context", e);
        }
    }

    private static String[] keepSupported(String[] requested, String[] supported) {
        if (requested == null) {
            return new String[0];
        }
        Set<String> supportedSet = Arrays.stream(supported).collect(Collectors.toSet());
        return Arrays.stream(requested).filter(supportedSet::contains).toArray(String[]::new);
    }
}
