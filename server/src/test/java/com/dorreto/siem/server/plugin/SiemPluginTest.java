/*
 * Drives the plugin the way the host does. It checks that init is refused without a licence, that
 * the swagger example map covers every reference in the REST interface, and that an update
 * followed by a stop, re-init and start still forwards events to a file server configured earlier.
 */
package com.dorreto.siem.server.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.server.TestHost;
import com.dorreto.siem.server.controllers.SiemController;
import com.dorreto.siem.server.servlet.SiemPluginServlet;
import com.dorreto.siem.shared.interfaces.SiemServletInterface;
import com.dorreto.siem.shared.model.SiemProperties;
import com.mirth.connect.server.controllers.ExtensionController;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin's lifecycle, as the host drives it. */
class SiemPluginTest {

    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        // Stops only if the test started the plugin; the licence test never does.
        TestHost.stop();
    }

    @Test
    void initRefusesWithoutALicenceAndTheServletSaysSo() {
        SiemPlugin plugin = new SiemPlugin();
        RuntimeException refusal = assertThrows(RuntimeException.class,
                () -> plugin.init(ExtensionController.getInstance().getPluginProperties(TestHost.PLUGIN)));
        // Without a licence, init fails with a message naming the failed check, and the servlet's
        // own check agrees.
        assertTrue(refusal.getMessage().contains("failed license check"));
        assertFalse(new SiemPluginServlet(null, null).licenseCheck());
    }

    @Test
    void swaggerExamplesCoverEveryExampleTheRestInterfaceNames() {
        Map<String, Object> examples = new SiemPlugin().getObjectsForSwaggerExamples();
        for (Method method : SiemServletInterface.class.getMethods()) {
            // The annotations are flattened to text and searched for example references; a
            // reference apiexamples/name_json or apiexamples/name_xml requires the key name in the
            // plugin's example map.
            Matcher ref = Pattern.compile("apiexamples/(\\w+)_(xml|json)").matcher(Arrays.deepToString(method.getAnnotations())
                    + Arrays.deepToString(method.getParameterAnnotations()));
            while (ref.find()) {
                assertTrue(examples.containsKey(ref.group(1)), ref.group(1) + " of " + method.getName());
            }
        }
    }

    @Test
    void updateAppliesPropertiesAndARestartForwardsAgain() throws Exception {
        SiemPluginServlet servlet = TestHost.start();
        Path out = dir.resolve("events.log");
        servlet.createServer(TestHost.fileServer(out));

        SiemProperties enabled = new SiemProperties();
        enabled.setEnabled(true);
        // A fresh plugin instance applies the properties and the existing servlet sees them, so
        // the setting is held outside the plugin object.
        new SiemPlugin().update(enabled.toProperties());
        assertTrue(servlet.getSiemConfig().isEnabled());

        // The host restarts the plugin from its saved properties.
        new SiemPlugin().stop();
        SiemController.getInstance().init(ExtensionController.getInstance().getPluginProperties(TestHost.PLUGIN));
        new SiemPlugin().start();
        servlet.enableSiem();
        TestHost.dispatch(TestHost.audit("Login", 1));
        // The file server created before the restart still receives the event, so server configs
        // survive stop and re-init.
        TestHost.await("the event after the restart", () -> TestHost.events(out).size() == 1);
        assertEquals("Login", TestHost.events(out).get(0).get("name").asText());
    }
}
