// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.server.api;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

/**
 * Base class of a plugin's REST servlet; keeps the request, security context and extension name.
 */
public abstract class MirthServlet {

    protected final HttpServletRequest request;
    protected final SecurityContext sc;
    protected final String extensionName;

    public MirthServlet(HttpServletRequest request, SecurityContext sc, String extensionName) {
        this.request = request;
        this.sc = sc;
        this.extensionName = extensionName;
    }
}
