/*
 * Checks the exact wire text that each event formatter and syslog framer produces for events with
 * a fixed timestamp, including the escaping of separators and control characters. Formatters come
 * from EventFormatterFactory and framers from SyslogFramerFactory. A framer wraps a formatted body
 * using SyslogMetadata, which carries the facility, level, time, hostname and message id.
 */
package com.dorreto.siem.server.sender;

import com.dorreto.siem.server.sender.formatter.EventFormatter;
import com.dorreto.siem.server.sender.formatter.EventFormatterFactory;
import com.dorreto.siem.server.sender.framer.Rfc5424SyslogFramer;
import com.dorreto.siem.server.sender.framer.SyslogFramer;
import com.dorreto.siem.server.sender.framer.SyslogFramerFactory;
import com.dorreto.siem.server.sender.framer.SyslogMetadata;
import com.dorreto.siem.shared.enums.EventFormat;
import com.dorreto.siem.shared.enums.SyslogFraming;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirth.connect.model.ServerEvent;

import java.time.Instant;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Wire-format tests for the event formatters (CEF, LEEF, JSON) and the syslog
 * framers (RFC 5424, RFC 3164).
 */
class FormatAndFramingTest {

    /**
     * A fixed instant with non-zero milliseconds, so each format's handling of milliseconds is
     * visible.
     */
    private static final long TIME = Instant.parse("2024-01-02T03:04:05.678Z").toEpochMilli();

    private static ServerEvent event(String name, ServerEvent.Level level) {
        ServerEvent event = new ServerEvent("srv-1", name);
        event.setLevel(level);
        event.getEventTime().setTimeInMillis(TIME);
        return event;
    }

    // ── Formatters ────────────────────────────────────────────────────────────

    @Test
    void cefEscapesHeaderAndExtensionAndCarriesSeverityAndEventType() {
        ServerEvent e = event("Login|a\\b", ServerEvent.Level.ERROR);
        e.addAttribute("detail", "x=1\\y\nz\r");
        e.addAttribute("user name", "admin");

        // In the header, the name's pipe and backslash are escaped and ERROR maps to severity 9.
        // In the extension, values escape =, backslash, newline and carriage return, and the space
        // in the key becomes an underscore.
        assertEquals("CEF:0|Innovar|SIEM Plugin|1.0|AUTHENTICATION|Login\\|a\\\\b|9|"
                        + "rt=" + TIME + " dvchost=srv-1 cat=AUTHENTICATION"
                        + " detail=x\\=1\\\\y\\nz\\r user_name=admin",
                EventFormatterFactory.create(EventFormat.CEF).format(e));
    }

    @Test
    void leefWritesHeaderAndEscapesTabsAndNewlinesInValues() {
        ServerEvent e = event("Login", ServerEvent.Level.WARNING);
        e.addAttribute("msg", "a\tb\nc\\d=e");

        // The sixth header field, x09, names tab as the attribute delimiter, and WARNING maps to
        // sev=6. Values escape tab, newline and backslash but, unlike CEF, leave = as it is.
        assertEquals("LEEF:2.0|Innovar|SIEM Plugin|1.0|AUTHENTICATION|x09|"
                        + "devTime=" + TIME + "\tsev=6\tcat=AUTHENTICATION\tname=Login\tserverId=srv-1"
                        + "\tmsg=a\\tb\\nc\\\\d=e",
                EventFormatterFactory.create(EventFormat.LEEF).format(e));
    }

    @Test
    void jsonCarriesAllFieldsAndEscapesAttributes() throws Exception {
        ServerEvent e = event("Create channel", ServerEvent.Level.INFORMATION);
        e.addAttribute("channel", "say \"hi\"\n");
        EventFormatter json = EventFormatterFactory.create(EventFormat.JSON);

        JsonNode node = new ObjectMapper().readTree(json.format(e));

        assertEquals("Create channel", node.get("name").asText());
        // The timestamp is ISO-8601 in UTC with milliseconds.
        assertEquals("2024-01-02T03:04:05.678Z", node.get("timestamp").asText());
        assertEquals("INFORMATION", node.get("severity").asText());
        assertEquals("srv-1", node.get("serverId").asText());
        assertEquals("CONFIGURATION", node.get("eventType").asText());
        assertEquals("say \"hi\"\n", node.get("attributes").get("channel").asText());
        // Formatted events are sent as a JSON array, which matches the array bodies the HTTP
        // receiver gets in the forwarding tests.
        assertTrue(json.isJsonArray());
        assertEquals("application/json", json.contentType());
    }

    // ── Framers ───────────────────────────────────────────────────────────────

    @Test
    void rfc5424HeaderLayout() {
        SyslogFramer framer = SyslogFramerFactory.create(SyslogFraming.RFC5424);

        // PRI 131 is facility 16 times 8 plus 3 for ERROR. Spaces in the hostname and message id
        // become underscores, and the process id and structured data are written as -.
        assertEquals("<131>1 2024-01-02T03:04:05.678Z mirth_01 siem-plugin - Get_channel - body",
                framer.frame("body", new SyslogMetadata(16, ServerEvent.Level.ERROR, TIME, "mirth 01", "Get channel")));
        // missing hostname / MSGID → NILVALUE
        assertEquals("<134>1 2024-01-02T03:04:05.678Z - siem-plugin - - - body",
                framer.frame("body", new SyslogMetadata(16, ServerEvent.Level.INFORMATION, TIME, null, "")));
        // MSGID is at most 32 characters
        assertTrue(framer.frame("body", new SyslogMetadata(16, ServerEvent.Level.INFORMATION, TIME, "h", "x".repeat(40)))
                .endsWith(" h siem-plugin - " + "x".repeat(32) + " - body"));
        // A null framing falls back to RFC 5424.
        assertInstanceOf(Rfc5424SyslogFramer.class, SyslogFramerFactory.create(null));
    }

    @Test
    void rfc3164PadsDayAndUsesEnglishMonthsRegardlessOfLocale() {
        SyslogFramer framer = SyslogFramerFactory.create(SyslogFraming.RFC3164);
        Locale saved = Locale.getDefault();
        // The default locale is switched to French to prove the month names stay English; the
        // finally block restores it so later tests are unaffected.
        Locale.setDefault(Locale.FRANCE);
        try {
            // PRI 132 is 16 times 8 plus 4 for WARNING. The day 2 is space-padded to two
            // characters, and the time has neither year nor milliseconds.
            assertEquals("<132>Jan  2 03:04:05 mirth_01 SIEMPlugin: body",
                    framer.frame("body", new SyslogMetadata(16, ServerEvent.Level.WARNING, TIME, "mirth 01", "Login")));
            long november = Instant.parse("2024-11-23T13:14:15Z").toEpochMilli();
            // Facility 1 with ERROR gives PRI 1 times 8 plus 3 = 11, and a null hostname is
            // written as -.
            assertEquals("<11>Nov 23 13:14:15 - SIEMPlugin: body",
                    framer.frame("body", new SyslogMetadata(1, ServerEvent.Level.ERROR, november, null, null)));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
