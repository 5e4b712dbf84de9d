/*
 * Checks the shared model's persistence without a server: the properties blob stored by the host,
 * the server list through the host's XML serializer, and the REST JSON through the shared Jackson
 * mapper. Class registration runs once before all tests, because XML aliases depend on it.
 */
package com.dorreto.siem.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorreto.siem.shared.dto.response.ToggleResponse;
import com.dorreto.siem.shared.enums.EventType;
import com.dorreto.siem.shared.enums.PerformancePreset;
import com.dorreto.siem.shared.enums.Protocol;
import com.dorreto.siem.shared.enums.SeverityLevel;
import com.dorreto.siem.shared.model.SiemProperties;
import com.dorreto.siem.shared.model.SiemServerConfig;
import com.dorreto.siem.shared.util.JsonUtils;
import com.mirth.connect.model.converters.ObjectXMLSerializer;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The model's persistence: the XML the host stores and the JSON of the REST API. */
class SharedModelTest {

    @BeforeAll
    static void register() {
        // Without registration, the XML would carry class names instead of the alias roots checked
        // below.
        SerializationController.registerSerializableClasses();
    }

    /**
     * Sets values that differ from the defaults, so a round trip that drops a field fails in
     * assertCustomised.
     */
    private static SiemProperties customised() {
        SiemProperties props = new SiemProperties();
        props.setEnabled(true);
        props.getAlert().setEmailRecipients("soc@example.com");
        props.getPerformance().setPreset(PerformancePreset.HIGH_RELIABILITY);
        return props;
    }

    private static void assertCustomised(SiemProperties back) {
        assertTrue(back.isEnabled());
        assertEquals("soc@example.com", back.getAlert().getEmailRecipients());
        assertEquals(PerformancePreset.HIGH_RELIABILITY, back.getPerformance().getPreset());
        // 10000 is not stored; it comes from the HIGH_RELIABILITY preset, so this proves the
        // preset survived and still drives the derived values.
        assertEquals(10000, back.getPerformance().getQueueSize());
    }

    @Test
    void propertiesRoundTripAndCorruptBlobGivesDefaults() {
        Properties saved = customised().toProperties();
        // The blob under the config key uses the siemProperties alias as its root.
        assertTrue(saved.getProperty(SiemConstants.CONFIG_KEY).contains("<siemProperties>"));
        assertCustomised(SiemProperties.fromProperties(saved));

        Properties corrupt = new Properties();
        // A truncated blob falls back to defaults instead of throwing: disabled, with the
        // RECOMMENDED preset.
        corrupt.setProperty(SiemConstants.CONFIG_KEY, "<siemProperties><enabled>tr");
        SiemProperties defaults = SiemProperties.fromProperties(corrupt);
        assertFalse(defaults.isEnabled());
        assertEquals(PerformancePreset.RECOMMENDED, defaults.getPerformance().getPreset());
    }

    @Test
    void serverListSurvivesTheXmlSerializer() {
        SiemServerConfig server = new SiemServerConfig();
        server.setName("elastic");
        server.setProtocol(Protocol.HTTPS);
        // Fills a map and three sets, so that nested collections are exercised as well as plain
        // fields.
        server.getHttps().getHeaders().put("X-Tenant", "soc");
        server.getEventFilter().setFilterEnabled(true);
        server.getEventFilter().getAllowedEventTypes().addAll(List.of(EventType.AUTHENTICATION, EventType.ERROR_EVENT));
        server.getEventFilter().getSeverityLevels().add(SeverityLevel.HIGH);
        server.getEventFilter().getIncludedUsers().add("1");

        // The server list is serialized as a list, the same form stored under siem.servers.
        String xml = ObjectXMLSerializer.getInstance().serialize(new java.util.ArrayList<>(List.of(server)));
        // deserializeList is given the element type explicitly to rebuild the list.
        List<SiemServerConfig> back = ObjectXMLSerializer.getInstance().deserializeList(xml, SiemServerConfig.class);

        assertEquals(1, back.size());
        SiemServerConfig copy = back.get(0);
        assertEquals(server.getSiemServerId(), copy.getSiemServerId());
        assertEquals("soc", copy.getHttps().getHeaders().get("X-Tenant"));
        // Compared as sets, so element order does not matter.
        assertEquals(Set.of(EventType.AUTHENTICATION, EventType.ERROR_EVENT), copy.getEventFilter().getAllowedEventTypes());
        assertEquals(Set.of(SeverityLevel.HIGH), copy.getEventFilter().getSeverityLevels());
        assertEquals(Set.of("1"), copy.getEventFilter().getIncludedUsers());
    }

    @Test
    void propertiesSurviveJson() throws Exception {
        // The JSON round trip must keep the same values as the XML one.
        assertCustomised(JsonUtils.fromJson(JsonUtils.toJson(customised()), SiemProperties.class));
        // The response DTO maps the enabled key back onto its flag.
        assertTrue(JsonUtils.fromJson("{\"enabled\":true}", ToggleResponse.class).isEnabled());
    }
}
