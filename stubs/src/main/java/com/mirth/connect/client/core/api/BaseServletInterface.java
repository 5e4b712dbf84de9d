// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.client.core.api;

/**
 * Marker for a plugin's REST interface.
 */
public interface BaseServletInterface {
}
