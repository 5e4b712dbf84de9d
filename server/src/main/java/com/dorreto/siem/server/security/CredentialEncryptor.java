package com.dorreto.siem.server.security;

import com.dorreto.siem.shared.model.SiemServerConfig;
import com.mirth.commons.encryption.EncryptionException;
import com.mirth.commons.encryption.Encryptor;
import com.mirth.connect.server.controllers.ControllerFactory;

/**
 * Wraps Bridgelink's built-in configuration encryptor.
 *
 * Keys are not managed here; the encryptor is taken from the live
 * configuration controller.
 *
 * Usage:
 *   CredentialEncryptor enc = CredentialEncryptor.fromBridgeLink();
 *   String stored   = enc.encrypt("my-secret-token");
 *   String restored = enc.decrypt(stored);
 */
public class CredentialEncryptor {

    private final Encryptor encryptor;

    public CredentialEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    /**
     * Build using the encryptor of the live Configuration controller.
     */
    public static CredentialEncryptor fromBridgeLink() {
        Encryptor enc = ControllerFactory.getFactory()
                .createConfigurationController()
                .getEncryptor();
        return new CredentialEncryptor(enc);
    }

    /** Encrypt a plaintext string. Returns null if plaintext is null. */
    public String encrypt(String plaintext) {
        if (plaintext == null) return null;
        // Values starting with "{alg=" are treated as already encrypted,
        // so we don't double encrypt
        if (plaintext.startsWith("{alg=")) return plaintext;
        try {
            return encryptor.encrypt(plaintext);
        } catch (EncryptionException e) {
            // Failures are rethrown unchecked, so a caller that is persisting a config stops here
            // instead of storing the plain value.
            throw new RuntimeException("Failed to encrypt value", e);
        }
    }

    /** Decrypt a ciphertext string. Returns null if ciphertext is null. */
    public String decrypt(String ciphertext) {
        // Null passes through in both directions, so an unset credential is still null after a
        // round trip.
        if (ciphertext == null) return null;
        try {
            return encryptor.decrypt(ciphertext);
        } catch (EncryptionException e) {
            throw new RuntimeException("Failed to decrypt value", e);
        }
    }

    /**
     * Encrypt all auth credentials in a Https config in-place before
     * it is written to config. Call this on a DTO before persisting.
     */
    public void encryptInPlace(SiemServerConfig config) {
        // With no Https section the config is left unchanged.
        if (config.getHttps() != null) {
            // Only the API token and basic password are encrypted. A value that already carries
            // the "{alg=" prefix is kept as is, so running this twice on the same config does not
            // encrypt it twice.
            config.getHttps().setApiToken(encrypt(config.getHttps().getApiToken()));
            config.getHttps().setBasicPassword(encrypt(config.getHttps().getBasicPassword()));
        }
    }
}
