package com.dorreto.siem.server.license;

import com.mirth.connect.model.PluginMetaData;
import com.mirth.connect.server.controllers.ExtensionController;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Invokes the license manager (LicenseCheckApiProvider) via reflection and checks whether a specific
 * extension/plugin is entitled on this server.
 * <p>
 * If the license manager plugin is not installed, every check returns {@code false}.
 */
public final class LicenseCheck {

    private static final Logger logger = LogManager.getLogger(LicenseCheck.class);

    /** Name under which the license manager plugin is registered. */
    private static final String LICENSE_MANAGER_PLUGIN =
            "Innovar License Manager Plugin";

    private static final String LICENSE_CHECK_API_PROVIDER =
            "com.dorreto.licensemanager.server.export.LicenseCheckApiProvider";

    private LicenseCheck() {
    }

    /**
     * Returns {@code true} only if the license manager is deployed and valid for {@code pluginName}.
     *
     * @param pluginName The name of the extension to verify.
     */
    public static boolean execute(String pluginName) {
        try {
            Map<String, PluginMetaData> loadedPlugins =
                    ExtensionController.getInstance().getPluginMetaData();

            // Checked first so an absent manager returns false without a logged warning.
            boolean isLicenseManagerLoaded = loadedPlugins.containsKey(LICENSE_MANAGER_PLUGIN);

            if (!isLicenseManagerLoaded) {
                return false;
            }

            // Resolved by name at runtime, so this class loads without the license manager on the
            // classpath.
            Class<?> clazz = Class.forName(LICENSE_CHECK_API_PROVIDER);
            // getInstance is static, hence the null receiver.
            Object provider = clazz.getMethod("getInstance").invoke(null);

            if (provider == null) {
                return false;
            }

            Method method = clazz.getMethod("check", String.class);
            // A null or non-boolean result fails the cast or unboxing and lands in the catch as
            // false.
            boolean result = (boolean) method.invoke(provider, pluginName);
            logger.info("Server-side license check for [{}]: {}", pluginName, result);
            return result;
        } catch (Exception e) {
            logger.warn("Server-side license check failed for [{}]", pluginName, e);
            return false;
        }
    }
}
