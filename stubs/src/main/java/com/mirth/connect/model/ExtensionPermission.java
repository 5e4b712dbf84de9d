// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.model;

/**
 * A permission an extension declares; only used here as an array element type.
 */
public class ExtensionPermission {
}
