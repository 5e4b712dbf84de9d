package com.dorreto.siem.shared;

/**
 * Static constants shared across the entire SIEM plugin.
 *
 * Keeping string values that appear in multiple classes here means a
 * rename only has to happen in one place rather than being hunted down
 * across every file that references them.
 */
public class SiemConstants {

    private SiemConstants() { }

    // ── Plugin identity ───────────────────────────────────────────────────────

    /** Extension point name of the plugin. */
    public static final String PLUGIN_POINT = "SIEM Plugin";

    /** URL path segment used by the client to locate the plugin's servlet. */
    public static final String PLUGIN_PATH  = "siem";

    // ── Field masking ─────────────────────────────────────────────────────────

    /**
     * Placeholder returned to the client in place of passwords, passphrases,
     * and other secrets.
     */
    public static final String MASKED_VALUE = "****";

    // ── Backup / restore ──────────────────────────────────────────────────────

    /** Version string written into backup files for compatibility checks. */
    public static final String BACKUP_VERSION = "1.0";

    /**
     * Version string for the configuration data model written into backup files.
     *
     * This is separate from BACKUP_VERSION, which tracks the backup file format.
     */
    public static final String MODEL_VERSION = "1.0";

    // ── Plugin lifecycle ──────────────────────────────────────────────────────

    /**
     * Config Map key under which the SIEM configuration is persisted.
     *
     * Using a single namespaced key means SIEM config doesn't interfere with
     * any other plugin's config.
     */
    public static final String CONFIG_KEY = "siem.config";

    /** Config Map key under which the SIEM server configurations are persisted. */
    public static final String SERVERS_CONFIG_KEY = "siem.servers";

}
