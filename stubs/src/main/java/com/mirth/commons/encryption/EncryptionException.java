// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.commons.encryption;

/**
 * Checked exception thrown when a value cannot be encrypted or decrypted.
 */
public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncryptionException(Throwable cause) {
        super(cause);
    }
}
