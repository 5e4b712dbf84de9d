/*
 * Sorts Mirth server events into SIEM event categories. A static initializer builds two fixed,
 * read-only tables: one keyed by a plugin's source tag and one keyed by exact event name. resolve
 * checks the source tag first, then a literal "invoked through " phrase, then the exact-name
 * table, and finally a keyword scan of the lower-cased name. Every path returns a non-null
 * category, and SYSTEM is the default whenever nothing more specific matches. The class holds no
 * mutable state and cannot be instantiated, so calls may be made in any order.
 */
package com.dorreto.siem.server.controllers;

import com.dorreto.siem.shared.enums.EventType;
import com.dorreto.siem.shared.enums.SiemEventSource;
import com.mirth.connect.model.ServerEvent;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps Mirth ServerEvent names to SIEM EventTypes.
 * <p>
 * Lookup order: plugin-specific SOURCE_MAP → exact INDEX → keyword fallback → SYSTEM.
 */
public final class OperationEventTypeResolver {

    /**
     * Only five source tags appear here, and only ERROR maps to something other than SYSTEM. A tag
     * that parses to a valid SiemEventSource constant but has no entry still returns SYSTEM
     * through getOrDefault in resolve, and the name is not consulted.
     */
    private static final Map<SiemEventSource, EventType> SOURCE_MAP;
    /**
     * Keys are matched by exact, case-sensitive equals on the whole event name. For example,
     * "login" or "Login " with a trailing space misses this table and is settled by the keyword
     * fallback instead.
     */
    private static final Map<String, EventType> INDEX;

    static {
        // Plugin-specific sources — override name-based lookup
        Map<SiemEventSource, EventType> sourceMap = new EnumMap<>(SiemEventSource.class);
        sourceMap.put(SiemEventSource.ERROR, EventType.ERROR_EVENT);
        sourceMap.put(SiemEventSource.CHANNEL_STATE, EventType.SYSTEM);
        sourceMap.put(SiemEventSource.CONNECTION_STATUS, EventType.SYSTEM);
        sourceMap.put(SiemEventSource.ALERT, EventType.SYSTEM);
        sourceMap.put(SiemEventSource.SERVER_LIFECYCLE, EventType.SYSTEM);
        // Both tables are filled once during class initialization and only wrapped afterwards.
        // Later code only reads them, so concurrent resolve calls never observe a partially built
        // map.
        SOURCE_MAP = Collections.unmodifiableMap(sourceMap);

        // With a HashMap, a repeated put for the same name silently replaces the earlier category.
        // Each key below must therefore appear only once, or the last section to mention it wins.
        Map<String, EventType> m = new HashMap<>();

        // ── Authentication ──
        m.put("Login", EventType.AUTHENTICATION);
        m.put("Logout", EventType.AUTHENTICATION);
        m.put("Logged out due to inactivity", EventType.AUTHENTICATION);
        m.put("Login notification accepted", EventType.AUTHENTICATION);
        m.put("Check if user is logged in", EventType.AUTHENTICATION);
        // The trailing period is part of the key, so an event named without it falls through to
        // the keyword scan. There "password" still yields AUTHENTICATION.
        m.put("Check a password against requirements.", EventType.AUTHENTICATION);
        // Password changes are grouped with authentication rather than user management. The
        // keyword fallback agrees, because its "password" check runs before its "user" check.
        m.put("Update a user's password", EventType.AUTHENTICATION);

        // ── User Management ──
        m.put("Create new user", EventType.USER_MANAGEMENT);
        m.put("Get all users", EventType.USER_MANAGEMENT);
        m.put("Get current user", EventType.USER_MANAGEMENT);
        m.put("Get user", EventType.USER_MANAGEMENT);
        m.put("Update user", EventType.USER_MANAGEMENT);
        m.put("Remove user", EventType.USER_MANAGEMENT);
        // This entry is what makes the name USER_MANAGEMENT. Without it, the lower-cased name
        // contains "password", so the keyword scan would return AUTHENTICATION.
        m.put("Get password requirements", EventType.USER_MANAGEMENT);
        m.put("Get user preference", EventType.USER_MANAGEMENT);
        m.put("Get user preferences", EventType.USER_MANAGEMENT);
        m.put("Set user preference", EventType.USER_MANAGEMENT);
        m.put("Set user preferences", EventType.USER_MANAGEMENT);

        // ── Data Access ──
        m.put("Get messages by page limit", EventType.DATA_ACCESS);
        m.put("Get message content", EventType.DATA_ACCESS);
        m.put("Get search results count", EventType.DATA_ACCESS);
        m.put("Export message", EventType.DATA_ACCESS);
        m.put("Export all messages", EventType.DATA_ACCESS);
        // Several data-access names here contain none of the fallback keywords. "Get search
        // results count" is one example: it would fall to SYSTEM without its entry.
        m.put("Successfully exported messages", EventType.DATA_ACCESS);
        m.put("Import message", EventType.DATA_ACCESS);
        m.put("Import messages on the server", EventType.DATA_ACCESS);
        m.put("Remove message", EventType.DATA_ACCESS);
        m.put("Remove messages", EventType.DATA_ACCESS);
        m.put("Remove all messages", EventType.DATA_ACCESS);
        m.put("Reprocess messages", EventType.DATA_ACCESS);
        m.put("Process messages", EventType.DATA_ACCESS);
        m.put("Get attachment", EventType.DATA_ACCESS);
        m.put("Get attachments by message ID", EventType.DATA_ACCESS);
        // The capital A matters for the exact lookup. A lower-case "Export attachment" still
        // reaches DATA_ACCESS, but only through the keyword check for "export".
        m.put("Export Attachment", EventType.DATA_ACCESS);
        m.put("Get DICOM message", EventType.DATA_ACCESS);
        m.put("Get max messageId", EventType.DATA_ACCESS);
        m.put("Get all statistics", EventType.DATA_ACCESS);
        m.put("Get statistics", EventType.DATA_ACCESS);
        // Clearing statistics counts as data access here. "Reset Group Statistics" further down is
        // filed under CONFIGURATION instead.
        m.put("Clear statistics", EventType.DATA_ACCESS);
        m.put("Clear all statistics", EventType.DATA_ACCESS);
        m.put("Get events", EventType.DATA_ACCESS);
        m.put("Get event by ID", EventType.DATA_ACCESS);
        m.put("Get events results count", EventType.DATA_ACCESS);
        m.put("Get max event ID", EventType.DATA_ACCESS);
        m.put("Export all events", EventType.DATA_ACCESS);
        m.put("Accessed PHI", EventType.DATA_ACCESS);
        m.put("Queried PHI", EventType.DATA_ACCESS);
        m.put("Get channel connection logs", EventType.DATA_ACCESS);
        m.put("Batch Get Values", EventType.DATA_ACCESS);
        m.put("Advanced Search", EventType.DATA_ACCESS);
        m.put("Retrieve Lookup Value", EventType.DATA_ACCESS);
        m.put("Retrieves all values", EventType.DATA_ACCESS);
        m.put("Search values", EventType.DATA_ACCESS);
        m.put("Export Lookup Group", EventType.DATA_ACCESS);
        m.put("Export Paged Lookup Group", EventType.DATA_ACCESS);
        m.put("Get Group Statistics", EventType.DATA_ACCESS);
        m.put("Get Group Audit Entries", EventType.DATA_ACCESS);
        m.put("Search Group Audit Entries", EventType.DATA_ACCESS);
        m.put("Get channel time series statistics", EventType.DATA_ACCESS);
        m.put("Get connector time series statistics", EventType.DATA_ACCESS);
        m.put("Get server time series statistics", EventType.DATA_ACCESS);
        m.put("Get available time intervals", EventType.DATA_ACCESS);
        m.put("Get File Commit History", EventType.DATA_ACCESS);
        m.put("Get File Content At Revision", EventType.DATA_ACCESS);
        m.put("Get Files Changed in Commit", EventType.DATA_ACCESS);
        m.put("Get Repository Commit Log", EventType.DATA_ACCESS);
        m.put("Get all commit revisions of a file", EventType.DATA_ACCESS);
        m.put("Get entity content from repository at specific revision", EventType.DATA_ACCESS);
        m.put("Get file content at HEAD revision", EventType.DATA_ACCESS);
        m.put("Get file content from working tree", EventType.DATA_ACCESS);
        m.put("Get working tree changes", EventType.DATA_ACCESS);
        m.put("Get remote sync status", EventType.DATA_ACCESS);

        // ── System ──
        m.put("Start channels", EventType.SYSTEM);
        m.put("Stop channels", EventType.SYSTEM);
        m.put("Pause channels", EventType.SYSTEM);
        m.put("Resume channels", EventType.SYSTEM);
        m.put("Halt channels", EventType.SYSTEM);
        m.put("Deploy channels", EventType.SYSTEM);
        m.put("Undeploy channels", EventType.SYSTEM);
        m.put("Redeploy all channels", EventType.SYSTEM);
        m.put("Start connectors", EventType.SYSTEM);
        m.put("Stop connectors", EventType.SYSTEM);
        m.put("Cancel database task", EventType.SYSTEM);
        m.put("Run database task", EventType.SYSTEM);
        m.put("Start pruner", EventType.SYSTEM);
        m.put("Stop pruner", EventType.SYSTEM);
        // Informational "Get server …" and "Get version"-style queries carry no fallback keyword.
        // An unlisted query like these ends up as SYSTEM anyway, through the final default.
        m.put("Get server ID", EventType.SYSTEM);
        m.put("Get server time", EventType.SYSTEM);
        m.put("Get server timezone", EventType.SYSTEM);
        m.put("Get version", EventType.SYSTEM);
        m.put("Get build date", EventType.SYSTEM);
        m.put("Get about information", EventType.SYSTEM);
        m.put("Get JVM name", EventType.SYSTEM);
        m.put("Get System Information", EventType.SYSTEM);
        m.put("Get System Statistics", EventType.SYSTEM);
        m.put("Get Ports In Use", EventType.SYSTEM);
        m.put("Get GUID", EventType.SYSTEM);
        m.put("Get rhino language version", EventType.SYSTEM);
        m.put("Get available charset encodings", EventType.SYSTEM);
        m.put("Get usage data", EventType.SYSTEM);
        m.put("Get license info", EventType.SYSTEM);
        m.put("Get public server settings", EventType.SYSTEM);
        m.put("Get connector metadata", EventType.SYSTEM);
        m.put("Get connector names", EventType.SYSTEM);
        m.put("Get initial channel status list", EventType.SYSTEM);
        m.put("Get status for single channel", EventType.SYSTEM);
        m.put("Get status list for specific channels", EventType.SYSTEM);
        m.put("Get status", EventType.SYSTEM);
        m.put("Get dashboard channel state", EventType.SYSTEM);
        m.put("Get dashboard channel states", EventType.SYSTEM);
        m.put("Get dashboard connector states", EventType.SYSTEM);
        m.put("View Server Log", EventType.SYSTEM);
        m.put("Pull from remote", EventType.SYSTEM);
        m.put("Push local commits to remote", EventType.SYSTEM);

        // ── Configuration ──
        m.put("Create channel", EventType.CONFIGURATION);
        // Even read-only channel queries are classed as CONFIGURATION, not DATA_ACCESS. An event
        // carrying the CHANNEL_STATE source tag becomes SYSTEM regardless of its name, because the
        // tag is checked first.
        m.put("Get channel", EventType.CONFIGURATION);
        m.put("Get channels", EventType.CONFIGURATION);
        m.put("Update channel", EventType.CONFIGURATION);
        m.put("Remove channel", EventType.CONFIGURATION);
        m.put("Remove channels", EventType.CONFIGURATION);
        m.put("Get channel summary", EventType.CONFIGURATION);
        m.put("Get channel IDs and names", EventType.CONFIGURATION);
        m.put("Get channel metadata", EventType.CONFIGURATION);
        m.put("Set channel metadata", EventType.CONFIGURATION);
        m.put("Set channel enabled flag", EventType.CONFIGURATION);
        m.put("Set channel initial state", EventType.CONFIGURATION);
        m.put("Get channel dependencies", EventType.CONFIGURATION);
        m.put("Set channel dependencies", EventType.CONFIGURATION);
        m.put("Get channel tags", EventType.CONFIGURATION);
        m.put("Update channel tags", EventType.CONFIGURATION);
        m.put("Get channel groups", EventType.CONFIGURATION);
        m.put("Update channel groups", EventType.CONFIGURATION);
        // Alert management by name is CONFIGURATION. An event tagged with the ALERT source is
        // SYSTEM through SOURCE_MAP before this entry is ever consulted.
        m.put("Create alert", EventType.CONFIGURATION);
        m.put("Update alert", EventType.CONFIGURATION);
        m.put("Remove alert", EventType.CONFIGURATION);
        m.put("Enable alert", EventType.CONFIGURATION);
        m.put("Disable alert", EventType.CONFIGURATION);
        m.put("Get alerts", EventType.CONFIGURATION);
        m.put("Get alert info", EventType.CONFIGURATION);
        m.put("Get alert status list", EventType.CONFIGURATION);
        m.put("Get alert protocol options", EventType.CONFIGURATION);
        m.put("Install extension", EventType.CONFIGURATION);
        m.put("Uninstall extension", EventType.CONFIGURATION);
        m.put("Enable or disable an extension", EventType.CONFIGURATION);
        m.put("Check if extension is enabled", EventType.CONFIGURATION);
        m.put("Get extension metadata by name", EventType.CONFIGURATION);
        m.put("Get plugin metadata", EventType.CONFIGURATION);
        m.put("Get filtered plugin properties", EventType.CONFIGURATION);
        m.put("Set plugin properties", EventType.CONFIGURATION);
        m.put("Get property", EventType.CONFIGURATION);
        m.put("Get code templates", EventType.CONFIGURATION);
        m.put("Remove code template", EventType.CONFIGURATION);
        m.put("Update code template", EventType.CONFIGURATION);
        m.put("Update code template libraries", EventType.CONFIGURATION);
        m.put("Update code templates and libraries", EventType.CONFIGURATION);
        m.put("Get code template libraries", EventType.CONFIGURATION);
        m.put("Get code template library", EventType.CONFIGURATION);
        m.put("Get code template summary", EventType.CONFIGURATION);
        m.put("Get server configuration", EventType.CONFIGURATION);
        m.put("Set server configuration", EventType.CONFIGURATION);
        m.put("Get server settings", EventType.CONFIGURATION);
        m.put("Set server settings", EventType.CONFIGURATION);
        m.put("Get configuration map", EventType.CONFIGURATION);
        m.put("Set configuration map", EventType.CONFIGURATION);
        m.put("Get global scripts", EventType.CONFIGURATION);
        m.put("Set global scripts", EventType.CONFIGURATION);
        m.put("Get resources", EventType.CONFIGURATION);
        m.put("Set resources", EventType.CONFIGURATION);
        m.put("Reload resource", EventType.CONFIGURATION);
        m.put("Get encryption settings", EventType.CONFIGURATION);
        m.put("Regenerate keystore passwords", EventType.CONFIGURATION);
        m.put("Get protocols and cipher suites", EventType.CONFIGURATION);
        m.put("Get database drivers", EventType.CONFIGURATION);
        m.put("Update database drivers", EventType.CONFIGURATION);
        m.put("Get database task", EventType.CONFIGURATION);
        m.put("Get database tasks", EventType.CONFIGURATION);
        m.put("Send Test Email", EventType.CONFIGURATION);
        m.put("Get update settings", EventType.CONFIGURATION);
        m.put("Set update settings", EventType.CONFIGURATION);
        // The slash and the surrounding spaces are literal parts of the key, so the incoming name
        // must match character for character.
        m.put("Get global / global channel maps", EventType.CONFIGURATION);
        m.put("Get global channel map", EventType.CONFIGURATION);
        m.put("Get global map", EventType.CONFIGURATION);
        m.put("Get libraries", EventType.CONFIGURATION);
        m.put("Get JMS Template", EventType.CONFIGURATION);
        m.put("Get JMS Templates", EventType.CONFIGURATION);
        m.put("Save JMS Template", EventType.CONFIGURATION);
        m.put("Test HTTP Connection", EventType.CONFIGURATION);
        m.put("Test TCP Connection", EventType.CONFIGURATION);
        m.put("Test Web Service Connection", EventType.CONFIGURATION);
        m.put("Test Read", EventType.CONFIGURATION);
        m.put("Test Write", EventType.CONFIGURATION);
        m.put("Check if WSDL is cached", EventType.CONFIGURATION);
        m.put("Download and cache WSDL", EventType.CONFIGURATION);
        m.put("Generate WSDL operation envelope", EventType.CONFIGURATION);
        m.put("Get SOAP Action for operation", EventType.CONFIGURATION);
        m.put("Get WSDL Definition", EventType.CONFIGURATION);
        m.put("Get Tables", EventType.CONFIGURATION);
        m.put("Get Database Info", EventType.CONFIGURATION);
        m.put("Get lookup group list", EventType.CONFIGURATION);
        m.put("Get lookup group", EventType.CONFIGURATION);
        // Lookup-group changes are configuration, while reading lookup values above is data
        // access. Both depend on these exact entries, because "group" and "lookup" are not
        // fallback keywords.
        m.put("Create new group", EventType.CONFIGURATION);
        m.put("Update group", EventType.CONFIGURATION);
        m.put("Delete group", EventType.CONFIGURATION);
        m.put("Delete Lookup Value", EventType.CONFIGURATION);
        m.put("Set Lookup Value", EventType.CONFIGURATION);
        m.put("Import Lookup Group", EventType.CONFIGURATION);
        m.put("Import lookup values", EventType.CONFIGURATION);
        m.put("Clear All Caches", EventType.CONFIGURATION);
        m.put("Clear Group Cache", EventType.CONFIGURATION);
        // Without this entry the keyword scan would find nothing, since "statistics" is not a
        // keyword, and return SYSTEM.
        m.put("Reset Group Statistics", EventType.CONFIGURATION);
        m.put("Get local repository info", EventType.CONFIGURATION);
        m.put("Validate git repository settings", EventType.CONFIGURATION);
        m.put("Load channels on repo", EventType.CONFIGURATION);
        m.put("Load code templates on repo", EventType.CONFIGURATION);
        m.put("Load libraries and code template metadata", EventType.CONFIGURATION);
        m.put("Commit and push channel", EventType.CONFIGURATION);
        m.put("Commit and push code template", EventType.CONFIGURATION);
        m.put("Commit and Push Selected Files", EventType.CONFIGURATION);
        m.put("Restore files to working tree", EventType.CONFIGURATION);
        m.put("Write channel to working tree", EventType.CONFIGURATION);
        m.put("Save libraries to repository", EventType.CONFIGURATION);

        // ── Certificate Manager ──
        m.put("Create new keystore", EventType.CONFIGURATION);
        m.put("Get keystore list", EventType.CONFIGURATION);
        m.put("Get keystore", EventType.CONFIGURATION);
        m.put("Delete keystore", EventType.CONFIGURATION);
        m.put("Create certificate", EventType.CONFIGURATION);
        m.put("Get all certificates", EventType.CONFIGURATION);
        m.put("Get a certificate by alias", EventType.CONFIGURATION);
        m.put("Delete certificate", EventType.CONFIGURATION);
        m.put("Import Private Key and Certificate Chain", EventType.CONFIGURATION);
        // The whole sentence is the key. A truncated or reworded name would reach the keyword
        // scan, where "import" gives DATA_ACCESS, not CONFIGURATION.
        m.put("Import Private Key and Certificate Chain from source keystore into the destination keystore", EventType.CONFIGURATION);
        m.put("Create new truststore", EventType.CONFIGURATION);
        m.put("Get truststore list", EventType.CONFIGURATION);
        m.put("Get truststore", EventType.CONFIGURATION);
        m.put("Delete truststore", EventType.CONFIGURATION);
        m.put("Get all trusted certificates", EventType.CONFIGURATION);
        m.put("Get a trusted certificate by alias", EventType.CONFIGURATION);
        m.put("Delete trusted certificate", EventType.CONFIGURATION);
        m.put("Import Trusted Certificate from source truststore into the destination truststore", EventType.CONFIGURATION);
        m.put("Backup Certificate Manager", EventType.CONFIGURATION);
        m.put("Restore Certificate Manager", EventType.CONFIGURATION);
        m.put("Set Certificate Monitoring Config", EventType.CONFIGURATION);
        m.put("Perform Certificate Check", EventType.CONFIGURATION);

        // ── Certificate export/get → DATA_ACCESS ──
        m.put("Export certificate chain", EventType.DATA_ACCESS);
        m.put("Export certificate with private key", EventType.DATA_ACCESS);
        m.put("Export private key", EventType.DATA_ACCESS);
        m.put("Export public key", EventType.DATA_ACCESS);
        // This entry is needed for the result. Traced through the keyword scan, "get a trusted
        // certificate pem by alias" matches no keyword and would return SYSTEM.
        m.put("Get a trusted certificate PEM by alias", EventType.DATA_ACCESS);

        INDEX = Collections.unmodifiableMap(m);
    }

    /**
     * Private and empty, so the class is used only through its static resolve method.
     */
    private OperationEventTypeResolver() {
    }

    /**
     * Resolve a ServerEvent to a SIEM EventType.
     * Checks plugin-specific siemSource attribute first, then name-based lookup.
     */
    public static EventType resolve(ServerEvent event) {
        // A null event or null name returns SYSTEM before any attributes are read. An event that
        // carries a source tag but has no name therefore never reaches SOURCE_MAP.
        if (event == null || event.getName() == null) {
            return EventType.SYSTEM;
        }

        // plugin-specific siemSource takes precedence over name-based lookup
        String src = event.getAttributes() != null
                ? event.getAttributes().get(SiemEventSource.ATTRIBUTE_KEY) : null;
        // valueOf requires the exact constant name and is case-sensitive. A tag such as "error"
        // throws IllegalArgumentException and continues to the name checks, while "ERROR" returns
        // ERROR_EVENT.
        if (src != null) {
            try {
                // A recognized tag always ends resolution here, even when the event name has its
                // own entry in INDEX. For example, CONNECTION_STATUS plus the name "Login" gives
                // SYSTEM, not AUTHENTICATION.
                return SOURCE_MAP.getOrDefault(
                        SiemEventSource.valueOf(src), EventType.SYSTEM);
            } catch (IllegalArgumentException ignored) {
                // unknown source tag — fall through to name-based lookup
            }
        }

        // Non-null at this point, because of the guard at the top of the method.
        String name = event.getName();

        // Names containing "invoked through " are treated as configuration events
        if (name.contains("invoked through ")) {
            // This check runs before the exact lookup, so it overrides INDEX. It is case-sensitive
            // and needs the trailing space: "Get users invoked through X" returns CONFIGURATION,
            // while a name ending in "invoked through" without the space does not match.
            return EventType.CONFIGURATION;
        }

        // Exact match in index
        EventType exact = INDEX.get(name);
        // A hit here skips the keyword scan entirely, which is how names such as "Get password
        // requirements" escape the broader keyword rules.
        if (exact != null) {
            return exact;
        }

        // Keyword fallback
        return resolveByKeyword(name.toLowerCase(Locale.ROOT));
    }

    /**
     * The checks use substring matching, and the first group that matches wins, so their order
     * sets the result. "Export user list" becomes USER_MANAGEMENT, not DATA_ACCESS, because the
     * "user" check runs first. "Restart channel" becomes SYSTEM, because "restart" contains
     * "start" and that check precedes the "channel" check.
     */
    private static EventType resolveByKeyword(String lower) {
        // The caller lower-cases the name with Locale.ROOT, so every keyword must be written in
        // lower case to ever match.
        if (lower.contains("login") || lower.contains("logout") ||
            lower.contains("inactivity") || lower.contains("password")) {
            return EventType.AUTHENTICATION;
        }
        // "user" also matches "users" and "username", so any unindexed name mentioning users lands
        // here unless an authentication keyword came first.
        if (lower.contains("user") || lower.contains("role") || lower.contains("permission")) {
            return EventType.USER_MANAGEMENT;
        }
        // Substring matching is broad here. "import" also matches inside "important", and
        // "message" also matches "messages".
        if (lower.contains("message") || lower.contains("export") ||
            lower.contains("import") || lower.contains("attachment") || lower.contains("reprocess")) {
            return EventType.DATA_ACCESS;
        }
        // "deploy" also covers "undeploy" and "redeploy", and "stop" matches anywhere in the name.
        // All such names are classed as SYSTEM before the configuration keywords are tried.
        if (lower.contains("start") || lower.contains("stop") || lower.contains("pause") ||
            lower.contains("resume") || lower.contains("deploy") || lower.contains("halt")) {
            return EventType.SYSTEM;
        }
        // "config" covers "configuration", but "library" does not match "libraries". An unlisted
        // "Update libraries" therefore falls through to SYSTEM.
        if (lower.contains("channel") || lower.contains("alert") || lower.contains("extension") ||
            lower.contains("config") || lower.contains("resource") || lower.contains("library")) {
            return EventType.CONFIGURATION;
        }
        // Reached when no keyword appears, including when the name is empty. Every unmatched name
        // therefore defaults to SYSTEM.
        return EventType.SYSTEM;
    }
}
