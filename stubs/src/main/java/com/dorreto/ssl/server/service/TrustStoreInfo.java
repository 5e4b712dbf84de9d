// Stand-in for the SSL Settings plugin: holds only what the SIEM plugin calls.
package com.dorreto.ssl.server.service;

/**
 * One truststore of the SSL Settings plugin: its uid, raw keystore bytes, type and password.
 */
public class TrustStoreInfo {

    private final String uid;
    private final byte[] data;
    private final String type;
    private final String password;

    public TrustStoreInfo(String uid, byte[] data, String type, String password) {
        this.uid = uid;
        this.data = data;
        this.type = type;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public byte[] getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public String getPassword() {
        return password;
    }
}
