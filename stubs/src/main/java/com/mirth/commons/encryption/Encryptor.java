// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.commons.encryption;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts strings with AES/GCM. An encrypted value is {@code {alg=AES/GCM/NoPadding}} followed by
 * Base64(12-byte IV + ciphertext with its 128-bit tag).
 */
public class Encryptor {

    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final String PREFIX = "{alg=" + ALGORITHM + "}";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public Encryptor(SecretKey key) {
        this.key = key;
    }

    public String encrypt(String plaintext) throws EncryptionException {
        if (plaintext == null) {
            throw new EncryptionException("Cannot encrypt a null value", new NullPointerException("plaintext"));
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            byte[] output = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return PREFIX + Base64.getEncoder().encodeToString(output);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Encryption failed", e);
        }
    }

    public String decrypt(String ciphertext) throws EncryptionException {
        if (ciphertext == null || !ciphertext.startsWith(PREFIX)) {
            throw new EncryptionException("Value is not encrypted with " + ALGORITHM, null);
        }
        try {
            byte[] input = Base64.getDecoder().decode(ciphertext.substring(PREFIX.length()));
            if (input.length < IV_LENGTH + TAG_BITS / 8) {
                throw new EncryptionException("Encrypted value is too short", null);
            }
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, input, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new EncryptionException("Decryption failed", e);
        }
    }
}
