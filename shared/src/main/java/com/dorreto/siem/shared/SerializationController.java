/*
 * Registers the plugin's model classes with the host's XML serializer, so that their alias names
 * are used on write and resolved on read. It must run before any of these classes is serialized or
 * deserialized; a model class left out of the list is not registered.
 */
package com.dorreto.siem.shared;

import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.dorreto.siem.shared.model.config.AlertConfig;
import com.dorreto.siem.shared.model.config.EventFilterConfig;
import com.dorreto.siem.shared.model.config.FileConfig;
import com.dorreto.siem.shared.model.config.HttpsConfig;
import com.dorreto.siem.shared.model.config.PerformanceConfig;
import com.dorreto.siem.shared.model.config.SyslogConfig;
import com.mirth.connect.model.converters.ObjectXMLSerializer;

/**
 * Registers the plugin's model classes with Mirth's {@link ObjectXMLSerializer},
 * so their {@code @XStreamAlias} names are written and they are allowed back in.
 */
public class SerializationController {

    /**
     * Only a static entry point is offered.
     */
    private SerializationController() { }

    public static void registerSerializableClasses() {
        // Nested config classes are listed too, because each carries its own alias.
        ObjectXMLSerializer.getInstance().processAnnotations(
                SiemProperties.class,
                SiemServerConfig.class,
                AlertConfig.class,
                PerformanceConfig.class,
                EventFilterConfig.class,
                FileConfig.class,
                HttpsConfig.class,
                SyslogConfig.class );
    }
}
