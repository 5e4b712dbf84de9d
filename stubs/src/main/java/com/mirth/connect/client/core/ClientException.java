// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.client.core;

/**
 * Checked exception thrown by client-side operations.
 */
public class ClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public ClientException(Throwable cause) {
        super(cause);
    }
}
