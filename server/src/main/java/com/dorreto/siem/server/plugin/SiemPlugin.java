/*
 * Connects the SIEM feature to the host's ServicePlugin lifecycle. init must pass a license check,
 * then registers serializable classes and initializes the SiemController singleton with the
 * supplied properties. start, stop and update delegate to that same singleton, so they rely on
 * init having completed. The plugin declares empty default properties and no extension
 * permissions, and supplies sample objects for the generated API documentation.
 */
package com.dorreto.siem.server.plugin;

import com.dorreto.siem.server.controllers.SiemController;
import com.dorreto.siem.server.license.LicenseCheck;
import com.dorreto.siem.shared.SerializationController;
import com.dorreto.siem.shared.SiemConstants;
import com.dorreto.siem.shared.dto.request.TestAlertRequest;
import com.dorreto.siem.shared.dto.request.TestConnectionRequest;
import com.dorreto.siem.shared.dto.response.ToggleResponse;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.model.SiemProperties;
import com.mirth.connect.model.ExtensionPermission;
import com.mirth.connect.plugins.ServicePlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiemPlugin implements ServicePlugin {

    private static final Logger logger = LogManager.getLogger(SiemPlugin.class);

    @Override
    public String getPluginPointName() {
        return SiemConstants.PLUGIN_POINT;
    }

    @Override
    public void init(Properties properties) {
        // A failed check throws here, before class registration or controller setup, which stops
        // the plugin from loading.
        if (!LicenseCheck.execute("SIEM Plugin")) {
            throw new RuntimeException(getPluginPointName() + " - Unable to start plugin because of failed license check");
        }

        // Registration runs before the controller is initialized, so controller setup happens with
        // the classes already registered.
        SerializationController.registerSerializableClasses();
        SiemController.getInstance().init(properties);
        logger.info("SiemPlugin init complete");
    }

    @Override
    public void start() {
        SiemController.getInstance().start();
        logger.info("SiemPlugin started");
    }

    @Override
    public void stop() {
        SiemController.getInstance().stop();
        logger.info("SiemPlugin stopped");
    }

    @Override
    public void update(Properties properties) {
        // Changed properties go straight to the controller with no license check; only init
        // performs one.
        SiemController.getInstance().update(properties);
    }

    @Override
    public Properties getDefaultProperties() {
        // Returns an empty set, so the host receives no default property values from this plugin.
        return new Properties();
    }

    @Override
    public ExtensionPermission[] getExtensionPermissions() {
        // A zero-length array declares no extension permissions to the host.
        return new ExtensionPermission[0];
    }

    @Override
    public Map<String, Object> getObjectsForSwaggerExamples() {
        // Each key names an example payload for the API documentation; the objects are freshly
        // built samples, not live configuration.
        Map<String, Object> examples = new HashMap<>();
        examples.put("ext_siem_properties", new SiemProperties());
        TestConnectionRequest connReq = new TestConnectionRequest();
        connReq.setProtocol(Protocol.SYSLOG);
        examples.put("ext_siem_test_connection_request", connReq);
        TestAlertRequest alertReq = new TestAlertRequest();
        alertReq.setEmailRecipients("admin@example.com");
        examples.put("ext_siem_test_alert_request", alertReq);
        // A toggle response constructed with false, shown as the sample response body.
        examples.put("ext_siem_toggle_response", new ToggleResponse(false));
        return examples;
    }
}
