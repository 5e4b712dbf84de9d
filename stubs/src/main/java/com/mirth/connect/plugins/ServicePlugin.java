// Stand-in for Mirth Connect: holds only what the SIEM plugin calls.
package com.mirth.connect.plugins;

import java.util.Map;
import java.util.Properties;

import com.mirth.connect.model.ExtensionPermission;

/**
 * Server plugin point for a plugin that runs a service inside the host.
 */
public interface ServicePlugin {

    String getPluginPointName();

    void init(Properties properties);

    void start();

    void stop();

    void update(Properties properties);

    Properties getDefaultProperties();

    ExtensionPermission[] getExtensionPermissions();

    Map<String, Object> getObjectsForSwaggerExamples();
}
